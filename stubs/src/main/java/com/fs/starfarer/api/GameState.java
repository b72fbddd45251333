// Stand-in for Starsector's GameState: where the game is.
package com.fs.starfarer.api;

public enum GameState { TITLE, CAMPAIGN, COMBAT }
