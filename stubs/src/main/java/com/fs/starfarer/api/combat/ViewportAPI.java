// Stand-in for Starsector's ViewportAPI: the part of the battle on screen.
package com.fs.starfarer.api.combat;

public interface ViewportAPI {
}
