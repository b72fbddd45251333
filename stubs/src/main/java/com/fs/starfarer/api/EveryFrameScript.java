// Stand-in for Starsector's EveryFrameScript: a script the campaign advances every frame.
package com.fs.starfarer.api;

public interface EveryFrameScript {
    boolean isDone();
    boolean runWhilePaused();
    void advance(float amount);
}
