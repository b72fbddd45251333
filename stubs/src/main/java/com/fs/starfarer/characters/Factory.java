// Stand-in for the game's factory: makes people.
package com.fs.starfarer.characters;

import com.fs.starfarer.api.FactoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;

public class Factory implements FactoryAPI {
    public PersonAPI createPerson() {
        return new Person();
    }
}
