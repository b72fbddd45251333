// Stand-in for Starsector's FactoryAPI: makes people and other game objects.
package com.fs.starfarer.api;

import com.fs.starfarer.api.characters.PersonAPI;

public interface FactoryAPI {
    PersonAPI createPerson();
}
