// Stand-in for Starsector's PersonalityAPI: an officer's personality.
package com.fs.starfarer.api.characters;

public interface PersonalityAPI {
    String getId();
}
