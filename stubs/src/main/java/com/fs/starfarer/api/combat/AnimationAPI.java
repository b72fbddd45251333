// Stand-in for Starsector's AnimationAPI: a weapon's animation frames.
package com.fs.starfarer.api.combat;

public interface AnimationAPI {
    int getFrame();
    void setFrame(int frame);
    float getFrameRate();
    int getNumFrames();
    void play();
    void pause();
}
