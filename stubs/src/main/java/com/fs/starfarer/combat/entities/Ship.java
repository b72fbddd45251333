// Stand-in for the game's ship: built from a variant, its values read from its stats.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.*;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.combat.systems.ArmorGrid;
import com.fs.starfarer.combat.systems.FluxTracker;
import com.fs.starfarer.combat.systems.Shield;
import com.fs.starfarer.combat.systems.ShipSystem;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.fleet.ShipStats;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.HullModSpec;
import com.fs.starfarer.loading.HullSpec;
import com.fs.starfarer.loading.SystemSpec;
import com.fs.starfarer.loading.Variant;
import com.fs.starfarer.loading.WeaponSlot;
import com.fs.starfarer.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Ship extends Entity implements ShipAPI {
    private static int nextId = 1;

    public final String id = "ship_" + nextId++;
    public final Variant variant;
    public final HullSpec hull;
    public final ShipStats stats;
    public PersonAPI captain = new Person("default", true);
    public float cr = 0.7f, alphaMult = 1f;
    public boolean hulk, systemDisabled;
    public ArmorGrid armor;
    public FluxTracker flux;
    public Shield shield;
    public ShipSystem system;
    public ShipAIPlugin ai;
    public ShipAPI shipTarget;
    public final List<WeaponAPI> weapons = new ArrayList<>();
    public final List<Object> listeners = new ArrayList<>();
    public final Sprite sprite;
    public final Sprite[] covers = new Sprite[6];

    /**
     * Makes a ship as the game does: the hullmods' applyEffectsBeforeShipCreation on its stats,
     * then the ship's values from those stats, then applyEffectsAfterShipCreation.
     */
    public static Ship create(Variant variant, int owner) {
        Ship ship = new Ship(variant, owner);
        for (String modId : new ArrayList<>(variant.hullMods)) {
            HullModSpec mod = ship.settings().getHullModSpec(modId);
            if (mod != null) mod.getEffect().applyEffectsBeforeShipCreation(variant.getHullSize(), ship.stats, modId);
        }
        ship.build();
        for (String modId : new ArrayList<>(variant.hullMods)) {
            HullModSpec mod = ship.settings().getHullModSpec(modId);
            if (mod != null) mod.getEffect().applyEffectsAfterShipCreation(ship, modId);
        }
        return ship;
    }

    private Ship(Variant variant, int owner) {
        this.variant = variant;
        this.hull = variant.hullSpec;
        this.owner = owner;
        this.facing = 90f;
        this.collisionClass = CollisionClass.SHIP;
        this.collisionRadius = hull.getBaseStat("collisionRadius", 50);
        this.stats = new ShipStats(variant);
        stats.entity = this;
        float w = hull.getBaseStat("width", 2 * collisionRadius), h = hull.getBaseStat("height", w);
        sprite = new Sprite(hull.hullId, w, h);
        for (int i = 0; i < covers.length; i++) covers[i] = new Sprite("cover", 16f * (1 + i / 2), 16f * (1 + i / 2));
    }

    private Settings settings() { return (Settings) Global.getSettings(); }

    private void build() {
        maxHitpoints = hitpoints = hull.getBaseStat("hitpoints", 1000);
        armor = new ArmorGrid(stats.getArmorBonus().computeEffective(hull.getBaseStat("armorRating", 100)), sprite.width, sprite.height);
        flux = new FluxTracker(stats);
        String shieldType = hull.json.optString("shieldType", "NONE");
        if (!"NONE".equals(shieldType)) {
            shield = new Shield(ShieldAPI.ShieldType.valueOf(shieldType), hull.getBaseStat("shieldArc", 360), hull.getBaseStat("shieldEfficiency", 1));
        }
        SystemSpec sys = hull.systemId == null ? null : settings().getSystemSpec(hull.systemId);
        if (sys != null) system = new ShipSystem(this, sys);
        for (Map.Entry<String, String> e : variant.weapons.entrySet()) {
            WeaponSlot slot = hull.getSlot(e.getKey());
            if (slot != null) weapons.add(new Weapon(this, slot, settings().getWeaponSpec(e.getValue())));
        }
    }

    public List<HullModEffect> getHullModEffects() {
        List<HullModEffect> out = new ArrayList<>();
        for (String modId : variant.hullMods) {
            HullModSpec mod = settings().getHullModSpec(modId);
            if (mod != null) out.add(mod.getEffect());
        }
        return out;
    }

    public ShieldAPI getShield() { return shield; }

    // ShipAPI
    public String getId() { return id; }
    public HullSize getHullSize() { return hull.hullSize; }
    public ShipHullSpecAPI getHullSpec() { return variant.getHullSpec(); }
    public ShipVariantAPI getVariant() { return variant; }
    public MutableShipStatsAPI getMutableStats() { return stats; }
    public PersonAPI getCaptain() { return captain; }
    public boolean isAlive() { return !hulk; }
    public boolean isHulk() { return hulk; }
    public float getHullLevel() { return maxHitpoints <= 0 ? 0 : hitpoints / maxHitpoints; }
    public float getCurrentCR() { return cr; }
    public void setCurrentCR(float cr) { this.cr = cr; }
    public ArmorGridAPI getArmorGrid() { return armor; }
    /** The game redraws armour damage here; nothing is drawn. */
    public void syncWithArmorGridState() {}
    public FluxTrackerAPI getFluxTracker() { return flux; }
    public ShipSystemAPI getSystem() { return system; }
    public void setShipSystemDisabled(boolean disabled) { systemDisabled = disabled; }
    public boolean isShipSystemDisabled() { return systemDisabled; }
    public ShipAIPlugin getShipAI() { return ai; }
    public void setShipAI(ShipAIPlugin ai) { this.ai = ai; }
    public ShipAPI getShipTarget() { return shipTarget; }
    public void setShipTarget(ShipAPI target) { shipTarget = target; }
    public void useSystem() { if (system != null) system.order(); }
    public List<WeaponAPI> getAllWeapons() { return weapons; }
    public SpriteAPI getSpriteAPI() { return sprite; }
    public SpriteAPI getSmallTurretCover() { return covers[0]; }
    public SpriteAPI getSmallHardpointCover() { return covers[1]; }
    public SpriteAPI getMediumTurretCover() { return covers[2]; }
    public SpriteAPI getMediumHardpointCover() { return covers[3]; }
    public SpriteAPI getLargeTurretCover() { return covers[4]; }
    public SpriteAPI getLargeHardpointCover() { return covers[5]; }

    public void addListener(Object listener) { listeners.add(listener); }
    public void removeListener(Object listener) { listeners.remove(listener); }
    public boolean hasListener(Object listener) { return listeners.contains(listener); }
    public boolean hasListenerOfClass(Class<?> c) {
        for (Object l : listeners) if (c.isInstance(l)) return true;
        return false;
    }
    public <T> List<T> getListeners(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Object l : new ArrayList<>(listeners)) if (c.isInstance(l)) out.add(c.cast(l));
        return out;
    }
}
