// Stand-in for the game's ship: built from a fleet member's variant, its values read from its stats.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.launcher.Game;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.*;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.combat.systems.ArmorGrid;
import com.fs.starfarer.combat.systems.EngineController;
import com.fs.starfarer.combat.systems.FluxTracker;
import com.fs.starfarer.combat.systems.G;
import com.fs.starfarer.combat.systems.LaunchBay;
import com.fs.starfarer.combat.systems.Shield;
import com.fs.starfarer.combat.systems.ShipSystem;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.fleet.ShipStats;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.HullModSpec;
import com.fs.starfarer.loading.HullSpec;
import com.fs.starfarer.loading.SystemSpec;
import com.fs.starfarer.loading.Variant;
import com.fs.starfarer.loading.WeaponSlot;
import com.fs.starfarer.loading.WeaponSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.settings.Settings;
import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class Ship extends Entity implements ShipAPI {
    private static int nextId = 1;

    public final String id = "ship_" + nextId++;
    public final FleetMember member;
    public Variant variant;
    public HullSpec hull;
    public final ShipStats stats;
    public PersonAPI captain, originalCaptain;
    public float cr = 0.7f, crAtDeployment = 0.7f, alphaMult = 1f, timeDeployed;
    public boolean hulk, systemDisabled, launched, phased, controlsLocked, defenseDisabled, holdFire, holdFireOneFrame;
    /** commands blocked for this frame */
    public final EnumSet<ShipCommand> blocked = EnumSet.noneOf(ShipCommand.class);
    public final ShipwideAIFlags aiFlags = new ShipwideAIFlags();
    /** the ship this one is landing on */
    public ShipAPI landingOn;
    public ArmorGrid armor;
    public FluxTracker flux;
    public Shield shield;
    public ShipSystem system;
    public ShipAIPlugin ai;
    public ShipAPI shipTarget, parentStation;
    public final List<ShipAPI> modules = new ArrayList<>();
    public final List<WeaponAPI> weapons = new ArrayList<>();
    public final List<G> groups = new ArrayList<>();
    public int selectedGroup, originalOwner;
    public WeaponSlot stationSlot;
    public final List<Object> listeners = new ArrayList<>();
    public final Sprite sprite;
    public final Sprite[] covers = new Sprite[6];
    public EngineController engines;
    public final List<LaunchBay> bays = new ArrayList<>();
    /** the wing a fighter belongs to */
    public LaunchBay.Wing wing;

    /**
     * Makes a ship as the game does: the hullmods' applyEffectsBeforeShipCreation on its stats,
     * then the ship's values from those stats, then applyEffectsAfterShipCreation.
     */
    public static Ship create(FleetMember member, int owner) {
        Ship ship = new Ship(member, owner);
        for (String modId : new ArrayList<>(ship.variant.hullMods)) {
            HullModSpec mod = settings().getHullModSpec(modId);
            if (mod != null) mod.getEffect().applyEffectsBeforeShipCreation(ship.variant.getHullSize(), ship.stats, modId);
        }
        ship.build();
        if (Game.plugin != null) {
            for (WeaponAPI w : ship.weapons) {
                PluginPick<AutofireAIPlugin> pick = Game.plugin.pickWeaponAutofireAI(w);
                if (pick != null) ((Weapon) w).autofireAI = pick.plugin;
            }
        }
        JSONObject modules = ship.variant.json == null ? null : ship.variant.json.optJSONObject("modules");
        if (modules != null) {
            for (String slotId : modules.keySet()) {
                Ship module = create(new FleetMember(settings().getVariant(modules.getString(slotId))), owner);
                module.parentStation = ship;
                module.stationSlot = ship.hull.getSlot(slotId);
                ship.modules.add(module);
            }
        }
        for (String modId : new ArrayList<>(ship.variant.hullMods)) {
            HullModSpec mod = settings().getHullModSpec(modId);
            if (mod != null) mod.getEffect().applyEffectsAfterShipCreation(ship, modId);
        }
        return ship;
    }

    public static Ship create(Variant variant, int owner) {
        return create(new FleetMember(variant), owner);
    }

    private Ship(FleetMember member, int owner) {
        this.member = member;
        this.variant = member.variant;
        this.hull = variant.hullSpec;
        this.captain = this.originalCaptain = member.captain;
        this.cr = this.crAtDeployment = member.cr;
        this.owner = owner;
        this.originalOwner = owner;
        this.facing = 90f;
        this.collisionClass = hull.hullSize == HullSize.FIGHTER ? CollisionClass.FIGHTER : CollisionClass.SHIP;
        this.collisionRadius = hull.getBaseStat("collisionRadius", 50);
        this.mass = hull.getBaseStat("mass", 10 * collisionRadius);
        this.stats = new ShipStats(variant);
        stats.entity = this;
        stats.member = member;
        float w = hull.getBaseStat("width", 2 * collisionRadius), h = hull.getBaseStat("height", w);
        sprite = new Sprite(hull.hullId, w, h);
        // Every hull gets the same six cover sprites here, sized 16, 32 and 48 in turret and
        // hardpoint pairs (i / 2 gives 0, 0, 1, 1, 2, 2), where the game uses the hull's own
        // covers.
        for (int i = 0; i < covers.length; i++) covers[i] = new Sprite("cover", 16f * (1 + i / 2), 16f * (1 + i / 2));
    }

    private static Settings settings() { return (Settings) Global.getSettings(); }

    private void build() {
        hull = variant.hullSpec;
        maxHitpoints = hitpoints = hull.getBaseStat("hitpoints", 1000);
        armor = new ArmorGrid(stats.getArmorBonus().computeEffective(hull.getBaseStat("armorRating", 100)), sprite.width, sprite.height);
        flux = new FluxTracker(stats);
        engines = new EngineController(this);
        String shieldType = hull.json.optString("shieldType", "NONE");
        if (!"NONE".equals(shieldType)) {
            shield = new Shield(ShieldAPI.ShieldType.valueOf(shieldType), hull.getBaseStat("shieldArc", 360), hull.getBaseStat("shieldEfficiency", 1));
            shield.ship = this;
        }
        SystemSpec sys = hull.systemId == null ? null : settings().getSystemSpec(hull.systemId);
        if (sys != null) system = ShipSystem.of(this, sys);
        if (hull.json.has("phaseCloak")) phaseCloak = ShipSystem.of(this, settings().getSystemSpec(hull.json.getString("phaseCloak")));
        for (Map.Entry<String, String> e : variant.weapons.entrySet()) {
            WeaponSlot slot = hull.getSlot(e.getKey());
            WeaponSpec spec = settings().getWeaponSpec(e.getValue());
            if (slot == null || spec == null) System.out.println("[game] " + hull.hullId + ": no slot " + e.getKey() + " or weapon " + e.getValue());
            else weapons.add(new Weapon(this, slot, spec));
        }
        int numBays = Math.round(stats.getNumFighterBays().getModifiedValue());
        for (int i = 0; i < numBays; i++) {
            bays.add(new LaunchBay(this, i < variant.wings.size() ? settings().getFighterWingSpec(variant.wings.get(i)) : null));
        }
        JSONArray groupJson = variant.json == null ? null : variant.json.optJSONArray("weaponGroups");
        for (int i = 0; groupJson != null && i < groupJson.length(); i++) {
            JSONObject gj = groupJson.getJSONObject(i);
            G g = new G();
            g.autofire = gj.optBoolean("autofire", false);
            JSONArray slots = gj.getJSONArray("weapons");
            for (int k = 0; k < slots.length(); k++) {
                for (WeaponAPI w : weapons) if (w.getSlot().getId().equals(slots.getString(k))) g.addWeaponAPI(w);
            }
            groups.add(g);
        }
        if (groupJson == null) {
            for (WeaponAPI w : weapons) {
                if (w.isDecorative() || w.getSlot().isDecorative()) continue;
                G g = null;
                for (G other : groups) if (other.weapons.get(0).getType() == w.getType()) g = other;
                if (g == null) {
                    g = new G();
                    g.autofire = true;
                    groups.add(g);
                }
                g.addWeaponAPI(w);
            }
        }
    }

    /** A point given in the hull's frame (x across, y forward), in the world, turned with the ship. */
    public Vector2f toWorld(float x, float y) {
        double r = Math.toRadians(facing - 90f);
        return new Vector2f(location.x + (float) (x * Math.cos(r) - y * Math.sin(r)), location.y + (float) (x * Math.sin(r) + y * Math.cos(r)));
    }

    /** The weapon in a slot, or null. */
    public Weapon weapon(String slotId) {
        for (WeaponAPI w : weapons) if (w.getSlot().getId().equals(slotId)) return (Weapon) w;
        return null;
    }

    public List<HullModEffect> getHullModEffects() { return variant.hullModEffects(); }

    public ShieldAPI getShield() { return shield; }

    // ShipAPI
    public String getId() { return id; }
    public HullSize getHullSize() { return sizeOverride != null ? sizeOverride : hull.hullSize; }
    public ShipHullSpecAPI getHullSpec() { return variant.getHullSpec(); }
    public ShipVariantAPI getVariant() { return variant; }
    public MutableShipStatsAPI getMutableStats() { return stats; }
    public FleetMemberAPI getFleetMember() { return member; }
    public PersonAPI getCaptain() { return captain; }
    public void setCaptain(PersonAPI captain) { this.captain = captain; }
    public boolean isAlive() { return !hulk; }
    public boolean isHulk() { return hulk; }
    public boolean isFighter() { return hull.hullSize == HullSize.FIGHTER; }
    public boolean isDrone() { return drone || hull.tags.contains("drone"); }
    public float getHullLevel() { return maxHitpoints <= 0 ? 0 : hitpoints / maxHitpoints; }
    public float getCurrentCR() { return cr; }
    public void setCurrentCR(float cr) { this.cr = cr; }
    public float getTimeDeployedForCRReduction() { return timeDeployed; }
    public void setTimeDeployed(float timeDeployed) { this.timeDeployed = timeDeployed; }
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
    public ShipEngineControllerAPI getEngineController() { return engines; }
    public List<ShipAPI> getChildModulesCopy() { return new ArrayList<>(modules); }
    public void setParentStation(ShipAPI station) { parentStation = station; }
    public ShipAPI getParentStation() { return parentStation; }
    public WeaponSlotAPI getStationSlot() { return stationSlot; }
    /** The module gets its own copy of its station slot, so that turning it leaves the parent's hull spec alone. */
    public void ensureClonedStationSlotSpec() {
        if (stationSlot != null && parentStation != null && ((Ship) parentStation).hull.slots.contains(stationSlot)) stationSlot = stationSlot.copy();
    }
    public int getOriginalOwner() { return originalOwner; }
    public String getFleetMemberId() { return member.id; }
    /**
     * Always false here; the game answers true for the escape shuttle pod hull.
     */
    public boolean isShuttlePod() { return false; }
    public String getName() { return member.shipName; }

    public List<FighterLaunchBayAPI> getLaunchBaysCopy() { return new ArrayList<>(bays); }
    public FighterWingAPI getWing() { return wing; }
    public List<WeaponAPI> getAllWeapons() { return weapons; }
    public List<WeaponAPI> getUsableWeapons() {
        List<WeaponAPI> out = new ArrayList<>();
        for (WeaponAPI w : weapons) if (!w.isDisabled() && !w.isDecorative()) out.add(w);
        return out;
    }
    public List<WeaponGroupAPI> getWeaponGroupsCopy() { return new ArrayList<>(groups); }
    public WeaponGroupAPI getWeaponGroupFor(WeaponAPI weapon) {
        for (G g : groups) if (g.weapons.contains(weapon)) return g;
        return null;
    }
    public void removeWeaponFromGroups(WeaponAPI weapon) {
        for (G g : groups) g.weapons.remove(weapon);
    }
    public void addGroup(G group) { groups.add(group); }

    /** Toggles a group's autofire, selects a group, uses the system or vents; the launcher's orders come this way too. */
    public void giveCommand(ShipCommand command, Object param, int groupNumber) {
        if (blocked.contains(command) || (controlsLocked && command != ShipCommand.SELECT_GROUP && command != ShipCommand.TOGGLE_AUTOFIRE)) return;
        switch (command) {
            case TOGGLE_AUTOFIRE: groups.get(groupNumber).autofire = !groups.get(groupNumber).autofire; break;
            case SELECT_GROUP: selectedGroup = groupNumber; break;
            case USE_SYSTEM: useSystem(); break;
            case TOGGLE_SHIELD_OR_PHASE_CLOAK:
                if (phaseCloak != null) phaseCloak.order();
                else engines.command(command);
                break;
            case VENT_FLUX: flux.ventFlux(); break;
            default: engines.command(command);
        }
    }

    public SpriteAPI getSpriteAPI() { return sprite; }
    public SpriteAPI getSmallTurretCover() { return covers[0]; }
    public SpriteAPI getSmallHardpointCover() { return covers[1]; }
    public SpriteAPI getMediumTurretCover() { return covers[2]; }
    public SpriteAPI getMediumHardpointCover() { return covers[3]; }
    public SpriteAPI getLargeTurretCover() { return covers[4]; }
    public SpriteAPI getLargeHardpointCover() { return covers[5]; }

    public void addListener(Object listener) { listeners.add(listener); }
    public void removeListener(Object listener) { listeners.remove(listener); }
    public boolean hasListenerOfClass(Class<?> c) {
        for (Object l : listeners) if (c.isInstance(l)) return true;
        return false;
    }
    public void removeListenerOfClass(Class<?> c) { listeners.removeIf(c::isInstance); }
    public <T> List<T> getListeners(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Object l : new ArrayList<>(listeners)) if (c.isInstance(l)) out.add(c.cast(l));
        return out;
    }

    /**
     * The upkeep argument is ignored here, unlike the game, which gives the new shield that flux
     * upkeep.
     */
    public void setShield(ShieldAPI.ShieldType type, float shieldUpkeep, float shieldEfficiency, float arc) {
        shield = type == ShieldAPI.ShieldType.NONE ? null : new Shield(type, arc, shieldEfficiency);
        if (shield != null) shield.ship = this;
    }
    public float getMassWithModules() {
        float m = mass;
        for (ShipAPI module : modules) m += module.getMass();
        return m;
    }
    public void setJitter(Object source, Color color, float intensity, int copies, float range) { setJitter(source, color, intensity, copies, 0f, range); }
    /**
     * Only counts a jitter draw when intensity is positive, here and in setJitterUnder below;
     * colour, copies and ranges are ignored, while the game draws jittering copies of the ship's
     * sprite.
     */
    public void setJitter(Object source, Color color, float intensity, int copies, float minRange, float range) {
        if (intensity > 0) draw("jitter");
    }
    public void setJitterUnder(Object source, Color color, float intensity, int copies, float minRange, float range) {
        if (intensity > 0) draw("jitter");
    }
    public void setJitterUnder(Object source, Color color, float intensity, int copies, float range) { setJitterUnder(source, color, intensity, copies, 0f, range); }
    private static void draw(String kind) {
        if (Global.getCombatEngine() instanceof com.fs.starfarer.combat.CombatEngine) ((com.fs.starfarer.combat.CombatEngine) Global.getCombatEngine()).draw(kind);
    }
    public ShipwideAIFlags getAIFlags() { return aiFlags; }
    /**
     * Installs the simple turn-and-close AI here rather than the game's full default combat AI.
     */
    public void resetDefaultAI() { ai = new com.fs.starfarer.combat.ai.BasicShipAI(this); }
    /**
     * Only records the carrier here; nothing lands, whereas the game plays the landing and takes
     * the fighter out of combat.
     */
    public void beginLandingAnimation(ShipAPI target) { landingOn = target; }
    public void setPhased(boolean phased) { this.phased = phased; }
    public void setControlsLocked(boolean controlsLocked) { this.controlsLocked = controlsLocked; }
    public void setDefenseDisabled(boolean defenseDisabled) {
        this.defenseDisabled = defenseDisabled;
        if (defenseDisabled && shield != null) shield.toggleOff();
    }
    public void blockCommandForOneFrame(ShipCommand command) { blocked.add(command); }
    public void setHoldFire(boolean holdFire) { this.holdFire = holdFire; }
    public void setHoldFireOneFrame(boolean holdFire) { holdFireOneFrame = holdFire; }
    public float getCRAtDeployment() { return crAtDeployment; }
    public float getMaxFlux() { return flux.getMaxFlux(); }
    public float getFluxLevel() { return flux.getFluxLevel(); }
    public float getMaxSpeedWithoutBoost() { return stats.getMaxSpeed().getModifiedValue(); }
    /** the hull's phase cloak (its .ship file's phaseCloak system), or null */
    public ShipSystem phaseCloak;
    public ShipSystemAPI getPhaseCloak() { return phaseCloak; }
    /**
     * The ship's location and collision radius are returned here, where the game gives the hull's
     * own shield centre and shield radius, even for a hull without a shield.
     */
    public Vector2f getShieldCenterEvenIfNoShield() { return new Vector2f(location); }
    public float getShieldRadiusEvenIfNoShield() { return collisionRadius; }
    public boolean isStationModule() { return parentStation != null; }
    public void setAlphaMult(float alphaMult) { this.alphaMult = alphaMult; }
    /** a second alpha, that a weapon script sets */
    public float extraAlphaMult = 1f;
    public void setExtraAlphaMult2(float alphaMult) { extraAlphaMult = alphaMult; }
    /** the alpha a system script sets */
    public float systemAlphaMult = 1f;
    public void setExtraAlphaMult(float alphaMult) { systemAlphaMult = alphaMult; }
    /** where the player's mouse points; the launcher's mouse command sets it */
    public final Vector2f mouseTarget = new Vector2f();
    public Vector2f getMouseTarget() { return mouseTarget; }
    /** the colour the ship glows in while overloaded; null for the usual one */
    public Color overloadColor;
    public void setOverloadColor(Color color) { overloadColor = color; }
    public void resetOverloadColor() { overloadColor = null; }
    public final java.util.Set<String> tags = new java.util.LinkedHashSet<>();
    public void addTag(String tag) { tags.add(tag); }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public java.util.Set<String> getTags() { return tags; }
    public WeaponGroupAPI getSelectedGroupAPI() { return selectedGroup < groups.size() ? groups.get(selectedGroup) : null; }
    /**
     * Ignored here; the game then applies the extra alpha to the engine flames too.
     */
    public void setApplyExtraAlphaToEngines(boolean apply) {}
    public boolean isPhased() { return phased; }
    public boolean ally, drone;
    public CombatEngineLayers layer;
    public boolean isAlly() { return ally; }
    public void setAlly(boolean ally) { this.ally = ally; }
    public void setDrone(boolean drone) { this.drone = drone; }
    /** a size this ship is given apart from its hull's */
    public HullSize sizeOverride;
    public void setHullSize(HullSize size) { sizeOverride = size; }
    public void setLayer(CombatEngineLayers layer) { this.layer = layer; }
    public boolean isStation() { return hull.tags.contains("station"); }
    public boolean isShipWithModules() { return !modules.isEmpty(); }
    /** The skill bonus to energy damage at high flux; the stand-in's people have no such skill. */
    public float getFluxBasedEnergyWeaponDamageMultiplier() { return 1f; }
    /** The ship's outline: its collision circle as 16 segments, in the world. */
    public BoundsAPI getExactBounds() {
        List<BoundsAPI.SegmentAPI> segments = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            Vector2f p = com.fs.starfarer.api.util.Misc.getUnitVectorAtDegreeAngle(i * 22.5f);
            Vector2f at = new Vector2f(location.x + p.x * collisionRadius, location.y + p.y * collisionRadius);
            segments.add(() -> at);
        }
        return () -> segments;
    }
    public float getMaxSpeed() { return stats.getMaxSpeed().getModifiedValue(); }
    /** A hulk breaks into pieces; the stand-in keeps it whole. */
    public void splitShip() {}
    /** The game redraws weapon decals; nothing is drawn. */
    public void syncWeaponDecalsWithArmorDamage() {}
    public PersonAPI getOriginalCaptain() { return originalCaptain; }
    /** The ship gets its own copy of its variant. */
    public void cloneVariant() { variant = variant.copy(); }
    public void setName(String name) { member.shipName = name; }
}
