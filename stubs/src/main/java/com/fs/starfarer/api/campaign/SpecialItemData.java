// Stand-in for Starsector's SpecialItemData: a special item's id and the data that makes one item differ from another.
package com.fs.starfarer.api.campaign;

import java.util.Objects;

public class SpecialItemData {
    private final String id, data;

    public SpecialItemData(String id, String data) {
        this.id = id;
        this.data = data;
    }

    public String getId() { return id; }
    public String getData() { return data; }

    public boolean equals(Object o) {
        return o instanceof SpecialItemData && id.equals(((SpecialItemData) o).id) && Objects.equals(data, ((SpecialItemData) o).data);
    }

    public int hashCode() { return Objects.hash(id, data); }
    public String toString() { return data == null ? id : id + "(" + data + ")"; }
}
