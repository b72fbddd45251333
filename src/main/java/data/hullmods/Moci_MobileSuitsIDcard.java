/*
 * Hull mod that gives mobile-suit hulls engine, repair, overload and sensor-profile bonuses, and
 * applies extra rules to frigates. Ship stats are set before ship creation; after creation, flags
 * in the ship's custom data record which frigate rule set applies. The per-frame combat hook and a
 * damage listener then read those flags. The per-frame hook also handles collision class, the
 * speed bonus while engine boost is active, weapon covers and one-time engine renderer creation.
 * Hulls carrying a hull mod from DISABLE_ALL_HULLMODS skip every effect, and the tooltip explains
 * this instead of listing the bonuses.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.weapons.render.Moci_Kratogen_EngineSimulator;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicIncompatibleHullmods;

public class Moci_MobileSuitsIDcard extends BaseLogisticsHullMod {
	public static float PROFILE_MULT = 0.1f;
	public static float HEALTH_BONUS = 200f;
	public static float REPAIR_BONUS = 50f;
	public static float OVERLOAD_BONUS = 50f;
	/**
	 * Multiplies the frigate's per-second CR loss, so 1.5 makes CR drain 50% faster.
	 */
	public static float FRIGATE_CR_DECAY_MULT = 1.5f;  // 护卫舰战备衰减速度的倍率
	public static float FRIGATE_PD_DAMAGE_MULT = 1.5f;  // 护卫舰在受到点防御炮火、拥有点防专训等军官时受到的伤害
	/**
	 * Flat amount taken from max combat readiness, so a max CR of 0.70 drops to 0.55; the tooltip
	 * shows it as 15%.
	 */
	public static float FRIGATE_NO_OFFICER_CR_PENALTY = 0.15f;  // 无军官驾驶护卫舰时的战备惩罚
	public static float ANTI_MISSILE_FIGHTER_DAMAGE_MULT = 1.5f;
	public static boolean ENABLE_AGGRESSIVE_AI = true;
	private static final Set<String> FRIGATE_RULE_DISABLE_HULLMODS = new HashSet<>();
	private static final Set<String> COLLISION_ONLY_HULLMODS = new HashSet<>();

	/**
	 * Any hull mod in this set turns off every effect of this mod, including the listener's damage
	 * rules and the tooltip bonus lines.
	 */
	private static final Set<String> DISABLE_ALL_HULLMODS = new HashSet<>();
	static {
		DISABLE_ALL_HULLMODS.add("strikeCraft");
		DISABLE_ALL_HULLMODS.add("armaa_strikeCraftFrig");
	}
	static {
		FRIGATE_RULE_DISABLE_HULLMODS.add("Moci_EinstWeapon");
		FRIGATE_RULE_DISABLE_HULLMODS.add("Moci_SuperAlloyArmor");
	}
	/**
	 * Custom-data keys shared between the creation hook, the per-frame hook and the damage
	 * listener; a non-null value means the flag is set.
	 */
	private static final String ENGINE_COLOR_KEY = "moci_ms_idcard_engine_color";
	private static final String FRIGATE_RULES_KEY = "moci_frigate_rules_active";
	private static final String COLLISION_ONLY_KEY = "moci_collision_only_active";
	private static final String COLLISION_APPLIED_KEY = "moci_collision_applied";

	private boolean shouldDisableAllEffects(MutableShipStatsAPI stats) {
		for (String hullmodId : DISABLE_ALL_HULLMODS) {
			if (stats.getVariant().hasHullMod(hullmodId)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * A frigate gets the full rule set only if it has no hull mod from the disable set or the
	 * collision-only set, so this and shouldApplyCollisionOnly never both return true.
	 */
	private boolean shouldApplyFrigateRules(MutableShipStatsAPI stats) {
		if (stats.getVariant().getHullSize() != HullSize.FRIGATE) return false;

		for (String hullmodId : FRIGATE_RULE_DISABLE_HULLMODS) {
			if (stats.getVariant().hasHullMod(hullmodId)) {
				return false;
			}
		}
		for (String hullmodId : COLLISION_ONLY_HULLMODS) {
			if (stats.getVariant().hasHullMod(hullmodId)) {
				return false;
			}
		}

		return true;
	}
	private boolean shouldApplyCollisionOnly(MutableShipStatsAPI stats) {
		if (stats.getVariant().getHullSize() != HullSize.FRIGATE) return false;

		for (String hullmodId : COLLISION_ONLY_HULLMODS) {
			if (stats.getVariant().hasHullMod(hullmodId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
		// Returning before any modifier is added leaves the stats untouched, which matches the
		// tooltip's disabled message.
		if (shouldDisableAllEffects(stats)) return;
		boolean sMod = isSMod(stats);

		// A percent modifier of 200 adds 200% to the base, so engine health becomes three times
		// the base.
		stats.getEngineHealthBonus().modifyPercent(id, HEALTH_BONUS);
		stats.getSensorProfile().modifyMult(id, PROFILE_MULT);

		// With REPAIR_BONUS at 50, the repair-time multiplier is 1 - 0.5 = 0.5, halving repair
		// time.
		stats.getCombatEngineRepairTimeMult().modifyMult(id, (1 - REPAIR_BONUS * 0.01f));
		stats.getCombatWeaponRepairTimeMult().modifyMult(id, (1 - REPAIR_BONUS * 0.01f));

		stats.getOverloadTimeMod().modifyMult(id, (1 - OVERLOAD_BONUS * 0.01f));

		boolean applyFrigateRules = shouldApplyFrigateRules(stats);
		if (applyFrigateRules) {
			// The suffixed id keeps this modifier separate from the shared-id modifiers above, so
			// each can be removed or replaced on its own.
			stats.getCRLossPerSecondPercent().modifyMult(id + "_frigate", FRIGATE_CR_DECAY_MULT);

			// In combat the stats belong to a ship, so its captain is read directly; in the refit
			// screen the fleet member's captain is used instead. A null or default captain counts
			// as no officer.
			if (stats.getEntity() instanceof ShipAPI) {
				ShipAPI ship = (ShipAPI) stats.getEntity();
				if (ship.getCaptain() == null || ship.getCaptain().isDefault()) {
					stats.getMaxCombatReadiness().modifyFlat(id + "_no_officer", -FRIGATE_NO_OFFICER_CR_PENALTY);
				}
			} else if (stats.getFleetMember() != null) {
				if (stats.getFleetMember().getCaptain() == null || stats.getFleetMember().getCaptain().isDefault()) {
					stats.getMaxCombatReadiness().modifyFlat(id + "_no_officer", -FRIGATE_NO_OFFICER_CR_PENALTY);
				}
			}
		}

		// Each incompatible hull mod found on the variant is removed with a warning naming this
		// mod's spec id.
		for (String tmp : UNAPPLICABLE) {
			if (stats.getVariant().hasHullMod(tmp)) {
				MagicIncompatibleHullmods.removeHullmodWithWarning(
						stats.getVariant(), tmp,
						spec.getId()
				);
			}
		}
	}

	@Override
	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
		if (shouldDisableAllEffects(ship.getMutableStats())) return;

		// Both checks use the same mutable stats, so the flags written here agree with the stat
		// changes made before creation.
		boolean shouldApplyRules = shouldApplyFrigateRules(ship.getMutableStats());
		boolean shouldApplyCollisionOnly = shouldApplyCollisionOnly(ship.getMutableStats());

		if (shouldApplyRules) {
			ship.setCustomData(FRIGATE_RULES_KEY, true);
		} else if (shouldApplyCollisionOnly) {
			ship.setCustomData(COLLISION_ONLY_KEY, true);
		}

		// The guard stops a second listener from being attached if this hook runs again for the
		// same ship.
		if (!ship.hasListenerOfClass(ExplosionDamageListener.class)) {
			ship.addListener(new ExplosionDamageListener());
		}
	}

	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {
		if (shouldDisableAllEffects(ship.getMutableStats())) return;

		if (ship.getEngineController() == null) return;

		if (ENABLE_AGGRESSIVE_AI && ship.getHullSize() == HullSize.FRIGATE) {
			CombatEngineAPI engine = Global.getCombatEngine();
			if (engine != null && !ship.isHulk() && engine.isEntityInPlay(ship)) {
				ShipwideAIFlags flags = ship.getAIFlags();
				if (flags != null) {
					// The flag lasts half a second and is set again every frame, so it stays on
					// while the frigate is alive and in play.
					flags.setFlag(ShipwideAIFlags.AIFlags.DO_NOT_BACK_OFF, 0.5f);
				}
			}
		}

		if (ship.getCustomData().get(FRIGATE_RULES_KEY) != null ||
				ship.getCustomData().get(COLLISION_ONLY_KEY) != null) {
			// COLLISION_APPLIED_KEY limits the switch to the first frame, so later collision-class
			// changes made elsewhere are not overwritten. A ship whose class is NONE keeps it.
			if (ship.getCustomData().get(COLLISION_APPLIED_KEY) == null) {
				if (ship.getCollisionClass() != CollisionClass.NONE) {
					ship.setCollisionClass(CollisionClass.FIGHTER);
				}
				ship.setCustomData(COLLISION_APPLIED_KEY, true);
			}
		}

		ship.syncWeaponDecalsWithArmorDamage();

		hideWeaponCovers(ship);

		// The speed modifier is added while zero-flux boost is active and removed otherwise, so
		// the bonus never outlives the boost. The bonus map has entries for frigates through
		// capital ships.
		if (ship.getFluxTracker().isEngineBoostActive() && !ship.getVariant().hasHullMod("safetyoverrides")) {
			ship.getMutableStats().getMaxSpeed().modifyFlat(
				"Moci_MobileSuitsIDcard", SPEED_BONUSES.get(ship.getHullSize())
			);
		} else {
			ship.getMutableStats().getMaxSpeed().unmodify("Moci_MobileSuitsIDcard");
		}
		
		// The flag in custom data makes sure the renderers are built once per ship, with one
		// simulator per engine.
		if (ship.getCustomData().get("Moci_EngineRenderersCreated") == null) {
			for (ShipEngineControllerAPI.ShipEngineAPI engine : ship.getEngineController().getShipEngines()) {
				SpriteAPI glowSprite = Global.getSettings().getSprite("fx", "MBSlowSprite");
				SpriteAPI flameSprite = Global.getSettings().getSprite("fx", "MBSglowOutline");
				SpriteAPI cricleSprite = Global.getSettings().getSprite("fx", "MBSEengineGlowSmoke");

				Moci_Kratogen_EngineSimulator simulator = new Moci_Kratogen_EngineSimulator(
						ship,
						engine,
						null,
						glowSprite,
						flameSprite,
						cricleSprite
				);

				// The default colour is stored in custom data on first use, so every engine of the
				// ship shares one stored instance.
				Color engineColor = (Color) ship.getCustomData().get(ENGINE_COLOR_KEY);
				if (engineColor == null) {
					engineColor = new Color(43, 149, 255, 210);
					ship.setCustomData(ENGINE_COLOR_KEY, engineColor);
				}

				Color engineColorToUse = engineColor;
				// An engine with its own colour keeps that colour's RGB but takes the alpha of the
				// stored colour, 210 by default.
				if (engine.getEngineColor() != null) {
					engineColorToUse = new Color(
						engine.getEngineColor().getRed(),
						engine.getEngineColor().getGreen(),
						engine.getEngineColor().getBlue(),
						engineColor.getAlpha()
					);
				}

				simulator.setColorOverride(engineColorToUse);
				simulator.setLengthMult(ENGINE_LENGTH_MULT);
				simulator.setWidthMult(ENGINE_WIDTH_MULT);
				simulator.setGlowSizeMult(GLOW_SIZE_MULT);

				Global.getCombatEngine().addLayeredRenderingPlugin(simulator);
			}

			ship.setCustomData("Moci_EngineRenderersCreated", true);
		}
	}
	/**
	 * Length, width and glow scale factors passed to each engine simulator when it is created.
	 */
	public static float ENGINE_LENGTH_MULT = 3.0f;
	public static float ENGINE_WIDTH_MULT = 2.5f;
	public static float GLOW_SIZE_MULT = 1.2f;

	/**
	 * Runs every frame from advanceInCombat. It shrinks each hardpoint cover sprite to zero size
	 * and makes every turret or hardpoint weapon use its own cloned spec.
	 */
	private void hideWeaponCovers(ShipAPI ship) {
		if (ship.getLargeHardpointCover() != null) {
			ship.getLargeHardpointCover().setSize(0f, 0f);
		}
		if (ship.getMediumHardpointCover() != null) {
			ship.getMediumHardpointCover().setSize(0f, 0f);
		}
		if (ship.getSmallHardpointCover() != null) {
			ship.getSmallHardpointCover().setSize(0f, 0f);
		}

		for (WeaponAPI weapon : ship.getAllWeapons()) {
			if (weapon.getSlot().isTurret() || weapon.getSlot().isHardpoint()) {
				if (weapon.getSprite() != null) {

				}
				weapon.ensureClonedSpec();
			}
		}
	}

	/**
	 * Hull mods that cannot share a ship with this one; applyEffectsBeforeShipCreation strips them
	 * from the variant.
	 */
	private static final Set<String> UNAPPLICABLE = new HashSet<>();
	static {
		UNAPPLICABLE.add("converted_hangar");
		UNAPPLICABLE.add("pointdefenseai");
		UNAPPLICABLE.add("surveying_equipment");
	}

	/**
	 * Flat max-speed bonus added while engine boost is active, smaller for larger hulls.
	 */
	private static final Map<HullSize, Float> SPEED_BONUSES = new HashMap<>();
	static {
		SPEED_BONUSES.put(HullSize.FRIGATE, 50f);
		SPEED_BONUSES.put(HullSize.DESTROYER, 30f);
		SPEED_BONUSES.put(HullSize.CRUISER, 20f);
		SPEED_BONUSES.put(HullSize.CAPITAL_SHIP, 10f);
	}

	/**
	 * Attached once per ship after creation. It raises damage the ship deals to missiles and
	 * fighters, and changes damage the ship takes according to the frigate flag and the damage
	 * source.
	 */
	public static class ExplosionDamageListener implements DamageTakenModifier, DamageDealtModifier {
		@Override
		public String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
			if (target instanceof MissileAPI) {
				// The modifier id is fixed per class and case, so repeated hits replace the 1.5x
				// multiplier instead of stacking it.
				damage.getModifier().modifyMult(this.getClass().getName() + "_anti_missile", ANTI_MISSILE_FIGHTER_DAMAGE_MULT);
				return "机动兵器对导弹增伤";
			}

			if (target instanceof ShipAPI) {
				ShipAPI targetShip = (ShipAPI) target;
				if (targetShip.isFighter()) {
					damage.getModifier().modifyMult(this.getClass().getName() + "_anti_fighter", ANTI_MISSILE_FIGHTER_DAMAGE_MULT);
					return "机动兵器对战机增伤";
				}
			}
			return null;
		}

		@Override
		public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
			if (!(target instanceof ShipAPI)) return null;

			ShipAPI targetShip = (ShipAPI) target;

			boolean shouldDisable = false;
			// This nested class is static and has no outer instance, so it repeats the disable
			// check itself instead of calling shouldDisableAllEffects.
			for (String hullmodId : DISABLE_ALL_HULLMODS) {
				if (targetShip.getVariant().hasHullMod(hullmodId)) {
					shouldDisable = true;
					break;
				}
			}
			if (shouldDisable) return null;

			// Reads the flag set in applyEffectsAfterShipCreation; only frigates under the full
			// rule set take the extra point-defence damage.
			boolean hasFrigateRules = targetShip.getCustomData().get(FRIGATE_RULES_KEY) != null;

			if (hasFrigateRules) {
				if (param instanceof DamagingProjectileAPI) {
					DamagingProjectileAPI projectile = (DamagingProjectileAPI) param;
					WeaponAPI weapon = projectile.getWeapon();

					boolean isPDAttack = false;
					// An attack counts as point defence if the firing weapon carries the PD AI
					// hint, or if the source ship's captain has any level in the point_defense
					// skill.
					if (weapon != null && weapon.hasAIHint(WeaponAPI.AIHints.PD)) {
						isPDAttack = true;
					}

					if (projectile.getSource() != null && projectile.getSource().getCaptain() != null) {
						PersonAPI captain = projectile.getSource().getCaptain();
						if (captain.getStats().getSkillLevel("point_defense") > 0) {
							isPDAttack = true;
						}
					}

					if (isPDAttack) {
						damage.getModifier().modifyMult(this.getClass().getName() + "_pd", FRIGATE_PD_DAMAGE_MULT);
						return "护卫舰受到点防攻击";
					}
				}

				if (targetShip.getCaptain() != null && targetShip.getCaptain().isDefault()) {
				}
			}

			// 半径与来源舰船殉爆半径一致的弹丸视为殉爆伤害，完全免疫
			if (param instanceof DamagingProjectileAPI) {
				DamagingProjectileAPI projectile = (DamagingProjectileAPI) param;
				ShipAPI source = projectile.getSource();
				if (source != null) {
					// A projectile whose collision radius equals the source ship's explosion
					// radius is treated as that ship's death explosion, and its damage is
					// multiplied by zero.
					float explosionRadius = DamagingExplosionSpec.getShipExplosionRadius(source);
					if (projectile.getCollisionRadius() - explosionRadius == 0) {
						damage.getModifier().modifyMult(this.getClass().getName(), 0);
					}
				}
			}

			// 无来源的动能伤害视为撞击伤害，完全免疫
			if (param == null && damage.getType() == DamageType.KINETIC) {
				damage.getModifier().modifyMult(this.getClass().getName(), 0);
			}

			return null;
		}
	}

	@Override
	public boolean shouldAddDescriptionToTooltip(HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
		return false;
	}

	@Override
	public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
		float pad = 3f;
		float opad = 10f;
		Color h = Misc.getHighlightColor();
		Color good = Misc.getPositiveHighlightColor();
		Color bad = Misc.getNegativeHighlightColor();

		// The tooltip replaces the default description, since shouldAddDescriptionToTooltip
		// returns false.
		tooltip.addPara("这种舰船作为一种独特的设计类型， %s 不受大多数的殉爆和撞击伤害。无法安装 %s 。",
				pad,
				h,
				"机动兵器(MS)",
				"改装机库、整合点防御 AI、勘探设备"
		);
		// With a multiplier of 1.5, the shown bonus is (int)(0.5 * 100) = 50%.
		tooltip.addPara("对 %s 和 %s 造成额外 %s 伤害。",
				pad,
				good,
				"导弹",
				"战机",
				(int)((ANTI_MISSILE_FIGHTER_DAMAGE_MULT - 1) * 100) + "%"
		);

		// When the mod is disabled, the tooltip stops after the general lines, so neither the
		// bonuses nor the frigate section are listed.
		if (ship != null && shouldDisableAllEffects(ship.getMutableStats())) {
			tooltip.addPara("当前舰船已经安装了 %s 的 %s 系列插件，因此当前船插不再生效。",
					pad,
					bad,
					"骤雨军事公司",
					"重战机"
			);
			return;
		}

		// With PROFILE_MULT at 0.1, the shown reduction is round(0.9 * 100) = 90%.
		tooltip.addPara("信号半径减少 %s 。",
				pad, good,
				Math.round((1 - PROFILE_MULT) * 100) + "%"
		);
		tooltip.addPara("引擎耐久度提高 %s ，过载时间减少 %s 。",
				pad,
				good,
				(int)HEALTH_BONUS + "%",
				(int)OVERLOAD_BONUS + "%"
		);
		tooltip.addPara("引擎和武器维修速度提高 %s 。",
						pad, good,
						(int)REPAIR_BONUS + "%"
		);
		tooltip.addPara("在零幅能加速时获得 %s 的航速加成，但在安装了 %s 时无效。",
				pad,
				new Color[]{ good, bad },
				"双倍",
				"安全协议超驰"
		);

		// The frigate section uses the hullSize argument and scans the variant only when a ship is
		// given, so a spec-only tooltip falls through to the full rule list.
		if (hullSize == HullSize.FRIGATE) {
			tooltip.addSectionHeading("特殊规则", Alignment.MID, pad);

			boolean hasDisableHullmod = false;
			boolean hasCollisionOnlyHullmod = false;
			if (ship != null && ship.getVariant() != null) {
				for (String hullmodId : FRIGATE_RULE_DISABLE_HULLMODS) {
					if (ship.getVariant().hasHullMod(hullmodId)) {
						hasDisableHullmod = true;
						break;
					}
				}
				for (String hullmodId : COLLISION_ONLY_HULLMODS) {
					if (ship.getVariant().hasHullMod(hullmodId)) {
						hasCollisionOnlyHullmod = true;
						break;
					}
				}
			}

			// These branches follow the same order as shouldApplyFrigateRules and
			// shouldApplyCollisionOnly: a disabling hull mod wins, then the collision-only hull
			// mods, and otherwise the full rules apply.
			if (hasDisableHullmod) {
				tooltip.addPara("该效果对于拥有 %s %s 等特殊改装的机体禁用。",
						pad,
						new Color[]{h, h},
						"原生种兵器",
						"超合金装甲"
				);
			} else if (hasCollisionOnlyHullmod) {
				tooltip.addPara("安装了 %s 的护卫舰享受特殊待遇：",
						pad,
						h,
						"赛克缪系统"
				);

				tooltip.addPara("- 碰撞类型变为战机( %s )",
						pad,
						good,
						"可穿越陨石、舰船、残骸"
				);
				tooltip.addPara("- %s 不受到护卫舰的数值惩罚",
						pad, good,
						"但是"
				);
			} else {
				tooltip.addPara("当护卫舰未安装特定高级船插时，将被视为 %s ：",
						pad,
						h,
						"轻型机动兵器"
				);
				tooltip.addPara("- 碰撞类型变为战机( %s )",
						pad, good,
						"可穿越陨石、舰船、残骸"
				);
				// A CR decay multiplier of 1.5 is shown as (int)(0.5 * 100) = 50%.
				tooltip.addPara("- 战备衰减速率增加 %s",
						pad, bad,
						(int)((FRIGATE_CR_DECAY_MULT - 1) * 100) + "%"
				);
				tooltip.addPara("- 受到点防武器攻击时伤害增加 %s",
						pad, bad,
						(int)((FRIGATE_PD_DAMAGE_MULT - 1) * 100) + "%"
				);
				tooltip.addPara("- 受到有点防专精军官攻击时伤害增加 %s",
						pad, bad,
						(int)((FRIGATE_PD_DAMAGE_MULT - 1) * 100) + "%"
				);
				// The flat 0.15 CR penalty is shown as (int)(0.15 * 100) = 15%.
				tooltip.addPara("- 无军官驾驶时最大战备值减少 %s",
						pad, bad,
						(int)(FRIGATE_NO_OFFICER_CR_PENALTY * 100) + "%"
				);
			}
		}
	}
}
