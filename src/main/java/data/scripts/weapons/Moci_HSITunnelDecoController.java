/*
 * Per-frame weapon plugin whose advance only returns early while the combat engine is paused; it
 * changes no weapon or engine state either way.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

/**
 * Tunnel Decoration 制御スクリプト
 * 武器側での制御は行わないため、スクリプトは空実装。
 */
public class Moci_HSITunnelDecoController implements EveryFrameWeaponEffectPlugin {

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if(engine.isPaused()){
        	return;
        }
	}

}
