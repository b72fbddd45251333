/*
 * Draws shield status bars in combat for ships that carry the GN field defense, reading all shield
 * numbers from the Moci_GNFieldDefense_Script instance found for each ship. register() adds at
 * most one instance of this plugin per combat engine and uses the engine's custom data map as the
 * marker. Each frame the player's ship gets both an overhead HUD bar and an interface bar with the
 * combined field value. Every other living non-fighter ship with a shield script then gets an
 * overhead bar colored by its side.
 */
package data.scripts;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.Moci_GNFieldDefense_Script;

import java.awt.Color;
import java.util.List;

import org.magiclib.util.MagicUI;

/**
 * GN力场防御系统UI插件
 * 显示护盾状态条
 */
public class Moci_GNFieldDefenseUI extends BaseEveryFrameCombatPlugin {

    /**
     * Key in the engine's custom data whose presence means a plugin was already added to this
     * battle, so repeated register() calls don't stack duplicate bars.
     */
    private static final String UI_KEY = "Moci_GNFieldDefenseUI";
    private static final Color ENEMY_COLOR = new Color(253, 98, 6);

    /**
     * 注册UI插件
     */
    public static void register() {
        CombatEngineAPI engine = Global.getCombatEngine();
        // Custom data belongs to one engine, so a new battle starts without the key and gets its
        // own plugin.
        if (engine != null && !engine.getCustomData().containsKey(UI_KEY)) {
            Moci_GNFieldDefenseUI plugin = new Moci_GNFieldDefenseUI();
            engine.addPlugin(plugin);
            engine.getCustomData().put(UI_KEY, plugin);
        }
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        // Nothing is drawn while the game is at the title screen.
        if (Global.getCurrentState().equals(GameState.TITLE)) {
            return;
        }

        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) {
            return;
        }

        ShipAPI playerShip = engine.getPlayerShip();
        if (playerShip != null && Moci_GNFieldDefense_Script.hasShield(playerShip)) {
            // 显示玩家护盾状态
            Moci_GNFieldDefense_Script script = Moci_GNFieldDefense_Script.getInstance(playerShip);
            if (script != null) {
                float shieldLevel = script.getShield().getShieldLevel();
                float shieldCurrent = script.getShield().getCurrent();
                float shieldExtra = script.getShield().getExtra();
                float shieldCap = script.getShield().getShieldCap();
                // Levels below 25% are shown as danger and the rest as safe, e.g. 0.2 gives "危险"
                // and 0.5 gives "安全".
                String status = shieldLevel < 0.25f ? "危险" : "安全";

                // A broken shield overrides that text: while restarting it shows the charge as a
                // whole percentage (0.42 gives "充能中 42%"), otherwise the remaining restart time to
                // one decimal.
                if (script.getShield().isShieldBroken()) {
                    if (script.getShield().isRestarting()) {
                        status = String.format("充能中 %.0f%%", shieldLevel * 100f);
                    } else {
                        status = String.format("重启中 %.1fs", script.getShield().getRestartTimeRemaining());
                    }
                }

                // Null colors leave MagicUI's defaults, and the extra-value fill is 0 here because
                // the interface bar below shows it.
                MagicUI.drawHUDStatusBar(playerShip,
                        shieldLevel,
                        null,
                        null,
                        0f,
                        "力场",
                        status,
                        false
                );

                // The second fill is the share of extra value, e.g. extra 200 and cap 800 give
                // 0.2; the number shown is current plus extra, truncated to int.
                MagicUI.drawInterfaceStatusBar(playerShip, shieldLevel, null, null, shieldExtra / (shieldExtra + shieldCap), "力场值", (int) (shieldCurrent + shieldExtra));
            }
        }

        // 显示其他拥有护盾的舰船状态
        for (ShipAPI ship : engine.getShips()) {
            // The player ship is drawn above, so it is skipped here along with fighters and dead
            // hulls.
            if (!ship.isFighter() && ship.isAlive() && ship != playerShip) {
                if (Moci_GNFieldDefense_Script.hasShield(ship)) {
                    Moci_GNFieldDefense_Script script = Moci_GNFieldDefense_Script.getInstance(ship);
                    if (script != null) {
                        float shieldLevel = script.getShield().getShieldLevel();
                        float shieldExtra = script.getShield().getExtra();
                        float shieldCap = script.getShield().getShieldCap();
                        String status = shieldLevel < 0.25f ? "危险" : "安全";

                        if (script.getShield().isShieldBroken()) {
                            status = "被击破";
                        }

                        // Owner 0 allies get the highlight color, owner 0 non-allies keep null
                        // (MagicUI default), and any other owner gets the orange enemy color.
                        Color color = null;
                        if (ship.getOwner() == 0) {
                            if (ship.isAlly()) {
                                color = Misc.getHighlightColor();
                            }
                        } else {
                            color = ENEMY_COLOR;
                        }

                        MagicUI.drawHUDStatusBar(ship,
                                shieldLevel,
                                color,
                                color,
                                shieldExtra / (shieldExtra + shieldCap),
                                "力场",
                                status,
                                false
                        );
                    }
                }
            }
        }
    }
}
