// Stand-in for Starsector's ModPlugin: what the game calls on a mod's plugin.
package com.fs.starfarer.api;

public interface ModPlugin {
    void onApplicationLoad() throws Exception;
    void onNewGame();
    void onGameLoad(boolean newGame);
}
