// Stand-in for Starsector's Script: something to run once.
package com.fs.starfarer.api;

public interface Script {
    void run();
}
