/*
 * Gives a ship a bundle of stat changes and a damage listener, and describes them in a custom
 * tooltip. Before the ship is built, it sets multipliers on sensor profile, venting, hard-flux
 * dissipation, weapon, engine and EMP damage taken, and sight radius. A ship with no captain or a
 * default captain also gets a combat-readiness cut and a crew increase. After the ship is built, a
 * listener is attached that halves damage it reads as ship explosion or collision. During combat,
 * every frame shrinks the weapon cover sprites to zero size. All tooltip figures are computed from
 * the same constants.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class Moci_MobileArmour extends BaseLogisticsHullMod {

    // 增益 - 传感器信号降低
    public static final float SENSOR_PROFILE_MULT = 0.5f;

    // 惩罚 - 强制排幅速度降低
    public static final float VENT_RATE_MULT = 0.75f;

    // 增益 - 护盾展开时耗散硬幅能
    public static final float HARD_FLUX_DISSIPATION = 25f;

    // 增益 - 武器和发动机受到的损伤降低
    public static final float WEAPON_ENGINE_DAMAGE_REDUCTION = 0.25f;

    // 增益 - EMP伤害降低
    public static final float EMP_DAMAGE_REDUCTION = 0.25f;

    // 增益 - 视野半径提高
    public static final float SIGHT_RANGE_BONUS = 100f;

    // 军官惩罚 - 最大CR降低
    public static final float NO_OFFICER_CR_PENALTY = 0.15f;

    // 军官惩罚 - 船员要求增加
    public static final float NO_OFFICER_CREW_PENALTY = 30f;

    private static final String NO_OFFICER_KEY = "moci_mobile_armor_no_officer";

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 传感器信号和强制排幅速度
        stats.getSensorProfile().modifyMult(id, SENSOR_PROFILE_MULT);
        // A multiplier of 0.75 makes active venting 25% slower; the tooltip derives that 25 as (1
        // - 0.75) * 100.
        stats.getVentRateMult().modifyMult(id, VENT_RATE_MULT);

        // 增益 - 硬幅能
        stats.getHardFluxDissipationFraction().modifyFlat(id, HARD_FLUX_DISSIPATION * 0.01f);

        // 增益 - 伤害降低
        stats.getWeaponDamageTakenMult().modifyMult(id, 1f - WEAPON_ENGINE_DAMAGE_REDUCTION);
        // Each damage-taken multiplier is 1 minus its reduction, so 0.25 gives 0.75: a 100-point
        // hit on a weapon or engine becomes 75.
        stats.getEngineDamageTakenMult().modifyMult(id, 1f - WEAPON_ENGINE_DAMAGE_REDUCTION);
        // EMP uses its own constant, which can be changed separately from the weapon and engine
        // reduction.
        stats.getEmpDamageTakenMult().modifyMult(id, 1f - EMP_DAMAGE_REDUCTION);

        // 增益 - 视野
        stats.getSightRadiusMod().modifyPercent(id, SIGHT_RANGE_BONUS);

        // 军官惩罚 - 无官员时
        if (stats.getEntity() instanceof ShipAPI) {
            // When the stats belong to a live ship, the captain is read from the ship; otherwise
            // the fleet-member branch below does the same check.
            ShipAPI ship = (ShipAPI) stats.getEntity();
            // A default captain counts as having no officer. The suffixed ids keep both penalties
            // under their own modifier keys, apart from the bonuses above, which use the plain id.
            if (ship.getCaptain() == null || ship.getCaptain().isDefault()) {
                // This is a flat -0.15 to max combat readiness and +30% to minimum crew, both
                // applied only when the officer check passes.
                stats.getMaxCombatReadiness().modifyFlat(id + "_no_officer", -NO_OFFICER_CR_PENALTY);
                stats.getMinCrewMod().modifyPercent(id + "_no_officer_crew", NO_OFFICER_CREW_PENALTY);
            }
        } else if (stats.getFleetMember() != null) {
            // This is the same officer test for stats that have only a fleet member and no ship
            // entity.
            if (stats.getFleetMember().getCaptain() == null || stats.getFleetMember().getCaptain().isDefault()) {
                stats.getMaxCombatReadiness().modifyFlat(id + "_no_officer", -NO_OFFICER_CR_PENALTY);
                stats.getMinCrewMod().modifyPercent(id + "_no_officer_crew", NO_OFFICER_CREW_PENALTY);
            }
        }
    }

    /**
     * 隐藏所有武器覆盖层
     */
    private void hideWeaponCovers(ShipAPI ship) {
        // Each of the six cover sprites (large, medium and small, hardpoint and turret) is checked
        // for null before its size is set to 0 by 0.
        if (ship.getLargeHardpointCover() != null) {
            ship.getLargeHardpointCover().setSize(0, 0);
        }
        if (ship.getMediumHardpointCover() != null) {
            ship.getMediumHardpointCover().setSize(0, 0);
        }
        if (ship.getSmallHardpointCover() != null) {
            ship.getSmallHardpointCover().setSize(0, 0);
        }
        if (ship.getLargeTurretCover() != null) {
            ship.getLargeTurretCover().setSize(0, 0);
        }
        if (ship.getMediumTurretCover() != null) {
            ship.getMediumTurretCover().setSize(0, 0);
        }
        if (ship.getSmallTurretCover() != null) {
            ship.getSmallTurretCover().setSize(0, 0);
        }

        // Null weapons are skipped, and only weapons in turret or hardpoint slots get
        // ensureClonedSpec.
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon != null && (weapon.getSlot().isTurret() || weapon.getSlot().isHardpoint())) {
                weapon.ensureClonedSpec();
            }
        }
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // The class check stops a second listener from being added if this runs again for the same
        // ship.
        if (!ship.hasListenerOfClass(MobileArmorDamageListener.class)) {
            ship.addListener(new MobileArmorDamageListener());
        }
    }

    /**
     * 伤害监听器 - 减少殉爆和碰撞伤害
     */
    public static class MobileArmorDamageListener implements DamageTakenModifier {
        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            // Damage to anything other than a ship is left unmodified.
            if (!(target instanceof ShipAPI)) return null;

            // 检查是否是殉爆伤害（使用DamagingProjectileAPI）
            if (param instanceof DamagingProjectileAPI) {
                DamagingProjectileAPI projectile = (DamagingProjectileAPI) param;
                ShipAPI source = projectile.getSource();
                if (source != null) {
                    // A projectile counts as explosion damage only when its collision radius
                    // exactly equals the explosion radius of its source ship.
                    float explosionRadius = DamagingExplosionSpec.getShipExplosionRadius(source);
                    // 如果投射物半径与舰船爆炸半径相同，认为是殉爆伤害
                    if (projectile.getCollisionRadius() - explosionRadius == 0) {
                        // The multiplier is keyed by the listener class name, and 0.5 halves the
                        // hit, so 800 becomes 400. The returned text names the modification.
                        damage.getModifier().modifyMult(this.getClass().getName(), 0.5f); // 减少50%殉爆伤害
                        return "机动装甲殉爆防护";
                    }
                }
            }

            // 检查是否是碰撞伤害（通常param为null）
            if (param == null && damage.getType() == DamageType.KINETIC) {
                // Damage with no param and of kinetic type is treated as collision and halved the
                // same way.
                damage.getModifier().modifyMult(this.getClass().getName(), 0.5f); // 减少50%碰撞伤害
                return "机动装甲碰撞防护";
            }

            // All other damage passes through unchanged.
            return null;
        }
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // Without a ship there are no covers to hide.
        if (ship == null) return;

        // 每次都确保武器覆盖层为0
        hideWeaponCovers(ship);
    }

    @Override
    public boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
        // Returning false drops the default description, so the tooltip text comes only from
        // addPostDescriptionSection.
        return false;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize,
                                          ShipAPI ship, float width, boolean isForModSpec) {
        // Every paragraph and heading uses the same 3-pixel pad. Neutral, good and bad values get
        // distinct highlight colors.
        final float pad = 3f;
        final Color highlight = Misc.getHighlightColor();
        final Color good = Misc.getPositiveHighlightColor();
        final Color bad = Misc.getNegativeHighlightColor();

        // Each %s is filled in order from the string array and drawn in the given color.
        tooltip.addPara("这种舰船作为一种独特的设计类型， %s"+" 的战斗表现与通常的舰船有所不同。", pad, highlight,
                new String[]{"机动装甲(MA)"});

        // 防护相关
        tooltip.addSectionHeading("全面防护", Alignment.MID, pad);
        tooltip.addPara("大幅降低受到的 %s 和 %s 伤害。", pad, highlight,
                new String[]{"殉爆", "碰撞"});
        tooltip.addPara("武器和引擎受到的伤害减少 %s 。", pad, good,
                new String[]{Math.round(WEAPON_ENGINE_DAMAGE_REDUCTION * 100f )+ "%"});
        tooltip.addPara("受到的EMP伤害减少 %s 。", pad, good,
                new String[]{Math.round(EMP_DAMAGE_REDUCTION * 100f )+ "%"});

        // 幅能系统相关
        tooltip.addSectionHeading("幅能系统", Alignment.MID, pad);
        // The color array pairs with the strings by position: the 25% shows in the good color and
        // the flux term in the highlight color.
        tooltip.addPara("获得 %s 的在展开护盾时耗散 %s 能力。", pad, new Color[]{good, highlight},
                new String[]{Math.round(HARD_FLUX_DISSIPATION) + "%", "硬幅能"});
        // Multipliers are shown as reductions: (1 - 0.75) * 100 = 25% here, and (1 - 0.5) * 100 =
        // 50% for the sensor profile.
        tooltip.addPara("舰船的强制排幅速度降低 %s 。", pad, bad,
                new String[]{Math.round((1f - VENT_RATE_MULT) * 100f )+ "%"});

        // 感知影响
        tooltip.addSectionHeading("感知系统", Alignment.MID, pad);
        tooltip.addPara("传感器信号降低 %s 。", pad, good,
                new String[]{Math.round((1f - SENSOR_PROFILE_MULT) * 100f )+ "%"});
        tooltip.addPara("战场视野提高 %s 。", pad, good,
                new String[]{Math.round(SIGHT_RANGE_BONUS) + "%"});

        tooltip.addSectionHeading("舰船特性", Alignment.MID, pad);
        // The readiness penalty is a fraction, so it is scaled to 15%. The crew penalty on the
        // next line is already a percent and is only rounded.
        tooltip.addPara("无军官驾驶时最大战备值减少 %s 。", pad, bad,
                new String[]{Math.round(NO_OFFICER_CR_PENALTY * 100f )+ "%"});
        tooltip.addPara("无军官驾驶时舰船所需船员数量提升 %s 。", pad, bad,
                new String[]{Math.round(NO_OFFICER_CREW_PENALTY) + "%"});
    }

}
