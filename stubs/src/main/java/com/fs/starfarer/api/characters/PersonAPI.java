// Stand-in for Starsector's PersonAPI: an officer, captain or other person.
package com.fs.starfarer.api.characters;

public interface PersonAPI {
    String getId();
    boolean isDefault();
}
