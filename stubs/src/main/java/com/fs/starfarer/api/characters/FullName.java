// Stand-in for Starsector's FullName: a person's first and last name and gender.
package com.fs.starfarer.api.characters;

public class FullName {
    public enum Gender { MALE, FEMALE, ANY }

    private String first, last;
    private Gender gender;

    public FullName(String first, String last, Gender gender) {
        this.first = first;
        this.last = last;
        this.gender = gender;
    }

    public String getFirst() { return first; }
    public String getLast() { return last; }
    public Gender getGender() { return gender; }

    public String getFullName() {
        if (last == null || last.isEmpty()) return first == null ? "" : first;
        if (first == null || first.isEmpty()) return last;
        return first + " " + last;
    }
}
