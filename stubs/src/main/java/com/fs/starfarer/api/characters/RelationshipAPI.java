// Stand-in for Starsector's RelationshipAPI: one relationship's value, from -1 to 1.
package com.fs.starfarer.api.characters;

public interface RelationshipAPI {
    float getRel();
    void setRel(float rel);
}
