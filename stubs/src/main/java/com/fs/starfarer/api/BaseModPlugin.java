// Stand-in for Starsector's BaseModPlugin: a mod plugin that does nothing until the mod overrides it.
package com.fs.starfarer.api;

import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

public class BaseModPlugin implements ModPlugin {
    public void onApplicationLoad() throws Exception {}
    public void onNewGame() {}
    public void onGameLoad(boolean newGame) {}
    public PluginPick<AutofireAIPlugin> pickWeaponAutofireAI(WeaponAPI weapon) { return null; }
}
