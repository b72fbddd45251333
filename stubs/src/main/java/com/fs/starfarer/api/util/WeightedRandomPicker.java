// Stand-in for Starsector's WeightedRandomPicker: picks items at random in proportion to their weights.
package com.fs.starfarer.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WeightedRandomPicker<T> {
    private final List<T> items = new ArrayList<>();
    private final List<Float> weights = new ArrayList<>();
    private float total = 0f;
    private Random random = new Random();

    public void add(T item) { add(item, 1f); }

    public void add(T item, float weight) {
        items.add(item);
        weights.add(weight);
        total += weight;
    }

    public T pick() {
        if (items.isEmpty()) return null;
        float r = random.nextFloat() * total;
        for (int i = 0; i < items.size(); i++) {
            r -= weights.get(i);
            if (r <= 0) return items.get(i);
        }
        return items.get(items.size() - 1);
    }

    public boolean isEmpty() { return items.isEmpty(); }

    public void clear() {
        items.clear();
        weights.clear();
        total = 0f;
    }

    public void addAll(java.util.Collection<T> items) { for (T t : items) add(t); }
    public List<T> getItems() { return items; }

    public float getWeight(T item) {
        int i = items.indexOf(item);
        return i < 0 ? 0f : weights.get(i);
    }

    /** Takes the item (each time it was added) out of the picker. */
    public void remove(T item) {
        int i;
        while ((i = items.indexOf(item)) >= 0) {
            total -= weights.get(i);
            items.remove(i);
            weights.remove(i);
        }
    }
}
