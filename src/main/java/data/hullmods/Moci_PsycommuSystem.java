/*
 * Hullmod that acts while the ship's system is active. Capital ships get speed and turning buffs,
 * and other hulls get cheaper, faster ballistic and energy fire plus a FIGHTER collision override.
 * Both show a green jitter and particle bursts. Each frame it reapplies these under one id, or,
 * with the system off, removes all of them and the override held in the shared
 * Moci_CollisionStateManager. The tooltip replaces the standard description.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.Moci_CollisionStateManager;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class Moci_PsycommuSystem extends BaseHullMod {

	// 碰撞箱配置
	private static final String COLLISION_MODIFIER_ID = "Moci_PsycommuSystem";
	private static final int COLLISION_PRIORITY = 200; // 高优先级，但低于捕食系统
	private Moci_CollisionStateManager collisionManager = Moci_CollisionStateManager.getInstance();

	// 外观
	private static final Color JITTER_COLOR = new Color(0, 255, 0, 100);
	private static final Color PARTICLE_EDGE_COLOR = new Color(80, 255, 0, 197);
	private static final float PARTICLE_INTERVAL = 0.1f;
	/**
	 * The timer lives in each ship's custom data, so every ship keeps its own particle timing.
	 */
	private static final String PARTICLE_TIMER_KEY = "moci_psycommu_particle_timer";

	// 巨舰强化
	private static final float CAPITAL_SPEED_BONUS = 50f;
	private static final float CAPITAL_TURN_BONUS = 50f;
	private static final Color CAPITAL_ENGINE_COLOR = new Color(80, 255, 0, 255);

	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {
		// Ships with no ship system are skipped entirely.
		if (ship == null || ship.getSystem() == null) {
			return;
		}

		// 初始化碰撞管理器（如果还没有的话）
		collisionManager.initializeDefaultCollision(ship);

		boolean systemActive = ship.getSystem().isActive();
		boolean isCapitalShip = ship.getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP;
		if (systemActive) {
			MutableShipStatsAPI stats = ship.getMutableStats();
			// 基础效果
			if (isCapitalShip) {// 巨舰强化
				// Reapplying under the same source id replaces the earlier values rather than
				// stacking. The result is acceleration and deceleration +100%, turn acceleration
				// +50 flat and +150%, and max turn rate +15 flat and +50%.
				stats.getMaxSpeed().modifyFlat(COLLISION_MODIFIER_ID, CAPITAL_SPEED_BONUS);
				stats.getAcceleration().modifyPercent(COLLISION_MODIFIER_ID, CAPITAL_SPEED_BONUS * 2f);
				stats.getDeceleration().modifyPercent(COLLISION_MODIFIER_ID, CAPITAL_SPEED_BONUS * 2f);
				stats.getTurnAcceleration().modifyFlat(COLLISION_MODIFIER_ID, CAPITAL_TURN_BONUS);
				stats.getTurnAcceleration().modifyPercent(COLLISION_MODIFIER_ID, CAPITAL_TURN_BONUS * 3f);
				stats.getMaxTurnRate().modifyFlat(COLLISION_MODIFIER_ID, 15f);
				stats.getMaxTurnRate().modifyPercent(COLLISION_MODIFIER_ID, CAPITAL_TURN_BONUS);

				// 引擎更改
				ship.getEngineController().fadeToOtherColor(this, CAPITAL_ENGINE_COLOR, new Color(0, 0, 0, 0), 1f,
						0.67f);
				ship.getEngineController().extendFlame(this, 2f, 1.5f, 1.5f);
			} else {
				// Flux cost is halved while fire rate rises 1.5×, so a shot costing 100 flux costs
				// 50.
				stats.getEnergyWeaponFluxCostMod().modifyMult(COLLISION_MODIFIER_ID, 0.5f);
				stats.getBallisticWeaponFluxCostMod().modifyMult(COLLISION_MODIFIER_ID, 0.5f);
				stats.getEnergyRoFMult().modifyMult(COLLISION_MODIFIER_ID, 1.5f);
				stats.getBallisticRoFMult().modifyMult(COLLISION_MODIFIER_ID, 1.5f);

				// 碰撞箱魔法开始
				CollisionClass defaultCollision = collisionManager.getDefaultCollision(ship);
				// The override is skipped when the stored default collision is NONE or null, so
				// ships without collision do not gain any.
				if (defaultCollision != null && defaultCollision != CollisionClass.NONE) {
					collisionManager.setCollisionModifier(ship, COLLISION_MODIFIER_ID, COLLISION_PRIORITY,
							CollisionClass.FIGHTER);
				}
			}

			ship.setJitterUnder(ship, JITTER_COLOR, 0.8f, 30, 0f, 10f);
			IntervalUtil particleInterval = (IntervalUtil) ship.getCustomData().get(PARTICLE_TIMER_KEY);
			if (particleInterval == null) {
				particleInterval = new IntervalUtil(PARTICLE_INTERVAL, PARTICLE_INTERVAL);
				ship.setCustomData(PARTICLE_TIMER_KEY, particleInterval);
			}
			particleInterval.advance(amount);
			// At 0.1-second intervals with 20 particles per burst, this yields about 200 particles
			// a second while the system is active.
			if (particleInterval.intervalElapsed()) {
				spawnParticles(ship);
			}

		} else {
			// 系统停止，移除状态
			collisionManager.removeCollisionModifier(ship, COLLISION_MODIFIER_ID);

			MutableShipStatsAPI stats = ship.getMutableStats();
			stats.getEnergyWeaponFluxCostMod().unmodify(COLLISION_MODIFIER_ID);
			stats.getBallisticWeaponFluxCostMod().unmodify(COLLISION_MODIFIER_ID);
			stats.getEnergyRoFMult().unmodify(COLLISION_MODIFIER_ID);
			stats.getBallisticRoFMult().unmodify(COLLISION_MODIFIER_ID);
			stats.getMaxSpeed().unmodify(COLLISION_MODIFIER_ID);
			stats.getAcceleration().unmodify(COLLISION_MODIFIER_ID);
			stats.getDeceleration().unmodify(COLLISION_MODIFIER_ID);
			stats.getTurnAcceleration().unmodify(COLLISION_MODIFIER_ID);
			stats.getMaxTurnRate().unmodify(COLLISION_MODIFIER_ID);
		}
	}

	private void spawnParticles(ShipAPI ship) {
		CombatEngineAPI engine = Global.getCombatEngine();
		if (engine == null)
			return;

		Vector2f shipLocation = ship.getLocation();
		Vector2f shipVelocity = ship.getVelocity();

		for (int i = 0; i < 20; i++) {
			// Random points on a 50-unit ring, each sent outward at 150 plus the ship's velocity
			// so the burst moves with the ship.
			float angle = (float) (Math.random() * 360);
			Vector2f offset = new Vector2f((float) Math.cos(Math.toRadians(angle)) * 50f,
					(float) Math.sin(Math.toRadians(angle)) * 50f);
			Vector2f loc = Vector2f.add(shipLocation, offset, null);
			Vector2f vel = new Vector2f(offset.x, offset.y);
			vel.normalise();
			vel.scale(150f);
			Vector2f.add(vel, shipVelocity, vel);
			engine.addHitParticle(loc, vel, 5f, 2f, 0.75f, PARTICLE_EDGE_COLOR);
		}
	}

	@Override
	public boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
		// 钩子表示我们要完全接管描述添加逻辑
		return false;
	}

	@Override
	public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width,
			boolean isForModSpec) {
		float pad = 3f;
		float opad = 10f;
		Color h = Misc.getHighlightColor();
		Color good = Misc.getPositiveHighlightColor();

		// === 1. 基础描述 ===
		tooltip.addPara("通过增幅脑电波来让舰船的操作更加得心应手，使得驾驶员可以做出原本难以想象的动作。", opad);

		// === 2. 战术系统描述 ===
		tooltip.addSectionHeading("战术系统启动时激活以下效果", new Color(151, 255, 0, 255), new Color(160, 255, 0, 50),
				Alignment.MID, opad);

		// 检查是否为巨舰
		boolean isCapitalShip = (hullSize == ShipAPI.HullSize.CAPITAL_SHIP);

		if (isCapitalShip) {
			// The "50" here is written out separately from CAPITAL_SPEED_BONUS.
			tooltip.addPara("- 舰船的最大速度提高 %s 点", pad, good, "50");
			tooltip.addPara("- 舰船的 %s 大幅提升", pad, good, "机动性");
		} else {
			tooltip.addPara("- 武器射速提高 %s ", pad, good, "50%");
			tooltip.addPara("- 武器幅能消耗降低 %s ", pad, good, "50%");

			// 检查护卫舰是否拥有MobileSuitsIDcard
			boolean isFrigateWithIDCard = (hullSize == ShipAPI.HullSize.FRIGATE) &&
					(ship != null) &&
					(ship.getVariant() != null) &&
					ship.getVariant().hasHullMod("Moci_MobileSuitsIDcard");

			// Frigates fitted with Moci_MobileSuitsIDcard omit the pass-through line; a null ship
			// or variant still shows it.
			if (!isFrigateWithIDCard) {
				tooltip.addPara("- 获得穿越 %s 和 %s 的能力", pad, h, "舰船", "障碍物");
			}
		}
	}
}
