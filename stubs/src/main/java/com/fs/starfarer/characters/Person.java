// Stand-in for the game's person: an officer, or the default captain of a ship with none.
package com.fs.starfarer.characters;

import com.fs.starfarer.api.characters.PersonAPI;

public class Person implements PersonAPI {
    public String id;
    public boolean isDefault;

    public Person(String id, boolean isDefault) {
        this.id = id;
        this.isDefault = isDefault;
    }

    public String getId() { return id; }
    public boolean isDefault() { return isDefault; }
}
