/*
 * Adds no behavior to the wingman escort AI; it only binds a wingman to its mothership under its
 * own class.
 */
package data.scripts;

import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.weapons.Moci_WingmanDroneAI;

/**
 * 作战小队僚机AI：沿用僚机护卫AI，跟随并护卫母舰
 * Moci_CombatSquadPilotIntegration 按类名识别僚机
 */
public class Moci_CombatSquadAIV2 extends Moci_WingmanDroneAI {

    public Moci_CombatSquadAIV2(ShipAPI wingman, ShipAPI mothership) {
        super(wingman, mothership);
    }
}
