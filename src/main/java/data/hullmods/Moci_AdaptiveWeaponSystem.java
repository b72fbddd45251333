/*
 * Applies a fixed large-energy OP reduction to every ship, and only when the variant also carries
 * safetyoverrides adds 150 to the weapon range threshold and scales CR loss per second by 1.5.
 * During combat the same hull mod check drives the AI. The ship's personality override is saved
 * once into custom data under ORIGINAL_PERSONALITY_KEY, then forced to reckless each frame. When
 * the check fails, the saved value is written back and the key removed. The tooltip reads the same
 * static fields, so editing them changes both the effect and its text.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_AdaptiveWeaponSystem extends BaseHullMod {
	
	// 修改配置参数
	public static float SAFETY_OVERRIDES_RANGE_BOOST = 150f;   // 安全协议超驰时射程阈值提升值 (原450+150=600)
	/**
	 * Percent, turned into a multiplier in applyEffectsBeforeShipCreation: 50 becomes 1 + 50 *
	 * 0.01 = 1.5.
	 */
	public static float CR_DEGRADATION_PENALTY = 50f; 		// CR衰减增加百分比 (单位: %)
	public static float LARGE_ENERGY_OP_REDUCTION = 10f;      // 大型能量武器OP减少值
	
	// 用于存储原始决策风格的键值
	private static final String ORIGINAL_PERSONALITY_KEY = "moci_adaptive_original_personality";
	
	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		// 效果1: 永久减少大型能量武器的OP需求
		stats.getDynamic().getMod("large_energy_mod").modifyFlat(id, -LARGE_ENERGY_OP_REDUCTION);
		
		// 效果2和3: 仅当装备安全协议超驰时生效
		if (stats.getVariant().hasHullMod("safetyoverrides")) {
			// 效果2: 增加安全协议超驰时武器的射程阈值
			stats.getWeaponRangeThreshold().modifyFlat(id, SAFETY_OVERRIDES_RANGE_BOOST);
			
			// 效果3: 增加CR衰减速率
			stats.getCRLossPerSecondPercent().modifyMult(id, 1f + CR_DEGRADATION_PENALTY * 0.01f);
		}
	}
	
	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {
		// Dead or null ships return before any check, so a ship that dies keeps its reckless
		// override and its saved key.
		if (ship == null || !ship.isAlive()) return;
		
		// 检查是否存在安全协议超驰
		boolean hasSafetyOverrides = ship.getVariant().hasHullMod("safetyoverrides");
		
		if (hasSafetyOverrides) {
			ShipAIConfig config = (ship.getShipAI() != null) ? ship.getShipAI().getConfig() : null;
			if (config != null) {
				// 1. 保存原始 Personality (如果尚未保存)
				if (!ship.getCustomData().containsKey(ORIGINAL_PERSONALITY_KEY)) {
					// Saved only while the key is absent, so the value from before the first
					// reckless write is kept and later frames cannot replace it with reckless.
					ship.setCustomData(ORIGINAL_PERSONALITY_KEY, config.personalityOverride);
				}
				
				// 2. 强制设置为 Reckless
				config.personalityOverride = "reckless";
			}
		} else {
			// 如果没有安全协议超驰，恢复原始决策风格
			if (ship.getCustomData().containsKey(ORIGINAL_PERSONALITY_KEY)) {
				ShipAIConfig config = (ship.getShipAI() != null) ? ship.getShipAI().getConfig() : null;
				if (config != null) {
					String originalPersonality = (String)ship.getCustomData().get(ORIGINAL_PERSONALITY_KEY);
					config.personalityOverride = originalPersonality;
				}
				// The key is removed even when no AI config is available, so each saved value is
				// restored at most once.
				ship.removeCustomData(ORIGINAL_PERSONALITY_KEY);
			}
		}
	}
	
	@Override
	public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
		float pad = 3f;
		Color h = Misc.getHighlightColor();
		Color good = Misc.getPositiveHighlightColor();
		Color bad = Misc.getNegativeHighlightColor();
		
		// 效果1介绍
		tooltip.addPara("大型能量武器的OP需求减少 %s 点。", 
		pad, good, new String[]{(int)LARGE_ENERGY_OP_REDUCTION+""});
		
		// 效果2介绍
		tooltip.addPara("当舰船安装了 %s 时，武器射程阈值从 %s 提升至 %s 。", 
		pad, 
		new Color[]{h, good, h},
		new String[]{"安全协议超驰", "450", (int)(450f + SAFETY_OVERRIDES_RANGE_BOOST)+""});
		
		// 效果3介绍
		tooltip.addPara("但是，高强度的火控运算会消耗额外的舰船资源，导致超过峰值时间后CR衰减速率增加 %s 。并且，决策系统会在战斗中变得更加 %s 。", 
		pad, 
		new Color[]{bad, h},
		new String[]{(int)CR_DEGRADATION_PENALTY+"%", "鲁莽"});
		
		tooltip.addPara("注意：射程阈值提升和额外效果仅在装备 %s 时生效。", 
		pad, h, new String[]{"安全协议超驰"});
	}
	
	@Override
	public boolean affectsOPCosts() {
		return true;
	}
}
