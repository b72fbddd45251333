// Stand-in for Starsector's ModPlugin: what the game calls on a mod's plugin.
package com.fs.starfarer.api;

import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

public interface ModPlugin {
    void onApplicationLoad() throws Exception;
    void onNewGame();
    void onGameLoad(boolean newGame);
    /** The autofire AI for a weapon, or null for the game's own. */
    PluginPick<AutofireAIPlugin> pickWeaponAutofireAI(WeaponAPI weapon);
}
