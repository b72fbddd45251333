/*
 * Gives each ship a damage-soaking field that takes incoming damage before the ship does. On ship
 * creation, a fresh script instance holding a GNField sized by hull class is stored in the ship's
 * custom data, and the field is added as a ship listener. hasShield and getInstance read that
 * stored instance back. The field's damage hook shrinks each hit by what the field can absorb. Its
 * per-frame advance refills the field, spills overflow into a capped extra pool, or runs the
 * break-then-restart cycle.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import data.scripts.Moci_GNFieldDefenseUI;
import org.lwjgl.util.vector.Vector2f;

import java.util.EnumMap;
import java.util.Map;

/**
 * GN力场防御
 * 力场先于舰船承受伤害，之后缓慢充能；充满后多余的充能存为额外力场。
 * 力场值归零即被击破，经过重启时间后重新充能，充满后恢复防御。
 */
public class Moci_GNFieldDefense_Script extends BaseHullMod {

    private static final String KEY = "Moci_GNFieldDefense_Script";
    /**
     * Field capacity per hull size; a hull size missing from this table falls back to 500 in
     * applyEffectsAfterShipCreation.
     */
    private static final Map<ShipAPI.HullSize, Float> FIELD_CAP = new EnumMap<>(ShipAPI.HullSize.class);

    static {
        FIELD_CAP.put(ShipAPI.HullSize.FIGHTER, 100f);
        FIELD_CAP.put(ShipAPI.HullSize.FRIGATE, 500f);
        FIELD_CAP.put(ShipAPI.HullSize.DESTROYER, 1000f);
        FIELD_CAP.put(ShipAPI.HullSize.CRUISER, 2000f);
        FIELD_CAP.put(ShipAPI.HullSize.CAPITAL_SHIP, 3000f);
    }

    // 每秒充能（占上限的比例）
    private static final float RECHARGE_RATE = 0.05f;
    // 重启充能（占上限的比例）
    private static final float RESTART_RECHARGE_RATE = 0.2f;
    // 额外力场上限（占上限的比例）
    private static final float EXTRA_CAP = 0.25f;
    // 击破后的重启时间
    private static final float RESTART_TIME = 10f;

    private GNField shield;

    public static boolean hasShield(ShipAPI ship) {
        return getInstance(ship) != null;
    }

    public static Moci_GNFieldDefense_Script getInstance(ShipAPI ship) {
        return (Moci_GNFieldDefense_Script) ship.getCustomData().get(KEY);
    }

    public GNField getShield() {
        return shield;
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // A new instance is made for each ship so each ship keeps its own GNField; callers reach
        // it through getInstance rather than through the hullmod object the game calls.
        Moci_GNFieldDefense_Script script = new Moci_GNFieldDefense_Script();
        Float cap = FIELD_CAP.get(ship.getHullSize());
        script.shield = new GNField(cap == null ? 500f : cap);
        ship.setCustomData(KEY, script);
        ship.addListener(script.shield);
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // Runs every combat frame for every ship carrying the hullmod.
        Moci_GNFieldDefenseUI.register();
    }

    /**
     * 力场本体：先承受伤害，再充能
     */
    public static class GNField implements DamageTakenModifier, AdvanceableListener {
        private final float cap;
        private float current;
        private float extra = 0f;
        private boolean broken = false;
        private boolean restarting = false;
        /**
         * Counts down the RESTART_TIME delay after a break and reads 0 once restarting begins.
         */
        private float restartTimer = 0f;

        public GNField(float cap) {
            this.cap = cap;
            this.current = cap;
        }

        /**
         * cap is a positive table value or 500, so this never divides by zero; the extra pool is
         * not included in the level.
         */
        public float getShieldLevel() { return current / cap; }
        public float getCurrent() { return current; }
        public float getExtra() { return extra; }
        public float getShieldCap() { return cap; }
        public boolean isShieldBroken() { return broken; }
        public boolean isRestarting() { return restarting; }
        public float getRestartTimeRemaining() { return restartTimer; }

        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            // A broken field absorbs nothing until it is full again, and that includes a field
            // that is refilling during restart.
            if (broken) return null;
            // incoming already includes the multipliers on the damage modifier, so absorption is
            // measured against the damage that would actually land.
            float incoming = damage.getDamage() * damage.getModifier().getModifiedValue();
            if (incoming <= 0) return null;
            // 先扣额外力场，再扣力场值
            float absorbed = Math.min(incoming, extra + current);
            // Example: with extra 100, current 400 and incoming 300, absorbed is 300 and fromExtra
            // is 100, leaving extra 0 and current 200, and the multiplier below is 0. With
            // incoming 1000, the same pools give absorbed 500, the field breaks and the hit is
            // scaled by 0.5.
            float fromExtra = Math.min(extra, absorbed);
            extra -= fromExtra;
            current -= absorbed - fromExtra;
            // current only reaches 0 when a hit used up both pools, so extra is also 0 when the
            // field breaks.
            if (current <= 0f) {
                current = 0f;
                broken = true;
                restartTimer = RESTART_TIME;
            }
            // Scales the rest of the hit by the unabsorbed fraction; returning KEY names the
            // modification.
            damage.getModifier().modifyMult(KEY, 1f - absorbed / incoming);
            return KEY;
        }

        @Override
        public void advance(float amount) {
            // While the field is broken and not yet restarting, only the delay counts down and no
            // charge is gained.
            if (broken && !restarting) {
                restartTimer -= amount;
                if (restartTimer <= 0f) {
                    restartTimer = 0f;
                    restarting = true;
                }
                return;
            }
            // Example for a frigate (cap 500): normal recharge is 25 per second and restart
            // recharge is 100 per second, so after the 10 second delay a broken field refills from
            // 0 in 5 seconds.
            float gain = cap * (restarting ? RESTART_RECHARGE_RATE : RECHARGE_RATE) * amount;
            float toField = Math.min(gain, cap - current);
            current += toField;
            // During restart, overflow is dropped and extra is not raised; the field returns to
            // service only on the frame current reaches cap.
            if (restarting) {
                if (current >= cap) {
                    restarting = false;
                    broken = false;
                }
                return;
            }
            // Charge beyond cap tops up extra, capped at a quarter of cap (125 for a frigate);
            // while current is below cap, toField equals gain and extra is unchanged.
            extra = Math.min(cap * EXTRA_CAP, extra + gain - toField);
        }
    }
}
