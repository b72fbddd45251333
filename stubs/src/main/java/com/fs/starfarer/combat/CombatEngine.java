// Stand-in for the game's combat engine: the frame loop, the damage pipeline and a count of what would be drawn.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.*;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.combat.listeners.HullDamageAboutToBeTakenListener;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.combat.entities.Beam;
import com.fs.starfarer.combat.entities.Entity;
import com.fs.starfarer.combat.entities.Explosion;
import com.fs.starfarer.combat.entities.Missile;
import com.fs.starfarer.combat.entities.Projectile;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.ai.BasicShipAI;
import com.fs.starfarer.combat.systems.ArmorGrid;
import com.fs.starfarer.combat.systems.LaunchBay;
import com.fs.starfarer.loading.Variant;
import com.fs.starfarer.combat.systems.Weapon;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ships, shots, beams and queued blasts sit in public lists that advance, applyDamage, destroy and
 * removeEntity read and change. advance copies the projectile list before anything moves, so a
 * shot spawned during a frame first moves in the next one. spawnDamagingExplosion only queues a
 * blast: queued blasts go off after the projectiles have moved, or at once when destroy runs
 * outside a frame. Blast damage can destroy more ships and queue more blasts, and the drain loop
 * keeps going until the queue is empty. Fleet managers are made on first request for an owner and
 * kept in owner order.
 */
public class CombatEngine implements CombatEngineAPI {
    public final List<ShipAPI> ships = new ArrayList<>();
    public final List<Projectile> projectiles = new ArrayList<>();
    public final List<Beam> beams = new ArrayList<>();
    /** blasts waiting to go off at the end of the frame */
    public final List<Explosion> explosions = new ArrayList<>();
    public final Map<Integer, FleetManager> fleetManagers = new TreeMap<>();
    public final List<EveryFrameCombatPlugin> plugins = new ArrayList<>();
    public final List<CombatLayeredRenderingPlugin> layered = new ArrayList<>();
    public final List<String> floatingTexts = new ArrayList<>();
    public final Map<String, Object> customData = new LinkedHashMap<>();
    public final Map<Object, String> playerStatus = new LinkedHashMap<>();
    /** calls that would draw, by kind */
    public final Map<String, Integer> draws = new TreeMap<>();
    /** where the sprites drawn for a single frame (MagicRender) were placed in the last frame */
    public final List<Vector2f> singleFrameSprites = new ArrayList<>();
    public ShipAPI playerShip;
    public boolean paused;
    public float elapsed, frameAmount = 1f / 60f, mapWidth = 20000f, mapHeight = 20000f;
    /** the whole battle's time mult: below 1 the battle runs slower */
    public final MutableStat timeMult = new MutableStat(1f);

    public void draw(String kind) {
        draws.merge(kind, 1, Integer::sum);
    }

    /** A ship joins the battle with its modules. */
    public void addShip(Ship ship) {
        ships.add(ship);
        ((FleetManager) getFleetManager(ship.owner)).deployed.add(ship);
        for (ShipAPI m : ship.modules) addShip((Ship) m);
    }

    /**
     * One frame, in the game's order: combat plugins; each ship's hullmods and listeners, system, weapons,
     * flux, CR and AI; then the projectiles that were flying when the frame began; then blasts; then layered
     * render plugins.
     */
    private boolean inFrame;

    public void advance(float amount) {
        inFrame = true;
        try {
            frame(amount);
        } finally {
            inFrame = false;
        }
    }

    private void frame(float amount) {
        List<Projectile> flying = new ArrayList<>(projectiles);
        amount *= timeMult.getModifiedValue();
        elapsed += amount;
        frameAmount = amount;
        singleFrameSprites.clear();
        // Each plugin gets a new, empty list of input events, so no key or mouse input ever
        // reaches a plugin here, unlike the game, which passes that frame's input events.
        for (EveryFrameCombatPlugin p : new ArrayList<>(plugins)) p.advance(amount, new ArrayList<>());
        for (ShipAPI s : new ArrayList<>(ships)) {
            Ship ship = (Ship) s;
            if (!ships.contains(ship)) continue;
            float a = amount * ship.stats.getTimeMult().getModifiedValue();
            if (!ship.hulk && ship.hitpoints <= 0) destroy(ship);
            for (HullModEffect mod : ship.getHullModEffects()) mod.advanceInCombat(ship, a);
            for (AdvanceableListener l : ship.getListeners(AdvanceableListener.class)) l.advance(a);
            if (ship.isHulk()) {
                move(ship, a);
                continue;
            }
            ship.aiFlags.advance(a);
            if (ship.system != null) ship.system.advance(a);
            if (ship.phaseCloak != null) ship.phaseCloak.advance(a);
            boolean holdFire = ship.holdFire || ship.holdFireOneFrame || ship.blocked.contains(ShipCommand.FIRE);
            for (WeaponAPI w : new ArrayList<>(ship.weapons)) {
                WeaponGroupAPI g = ship.getWeaponGroupFor(w);
                ((Weapon) w).advance(a, this, ship != playerShip && g != null && g.isAutofiring() && !holdFire);
                if (((Weapon) w).effect != null) ((Weapon) w).effect.advance(a, this, w);
            }
            if (ship.launched) for (LaunchBay bay : ship.bays) bay.advance(a, this);
            ship.flux.advance(a, ship.shield != null && ship.shield.isOn());
            ship.timeDeployed += a;
            if (ship.timeDeployed > ship.stats.getPeakCRDuration().getModifiedValue()) {
                float loss = ship.stats.getCRLossPerSecondPercent().computeEffective(ship.hull.getBaseStat("crLossPerSecond", 0.25f));
                ship.cr = Math.max(0f, ship.cr - loss / 100f * a);
            }
            if (ship.ai != null && ship != playerShip) ship.ai.advance(a);
            if (ship != playerShip && ship.system != null) ship.system.advanceAI(a, this);
            ship.engines.advance(a);
            move(ship, a);
            ship.blocked.clear();
            ship.holdFireOneFrame = false;
            for (ShipAPI m : ship.modules) {
                Ship module = (Ship) m;
                Vector2f at = module.stationSlot == null ? new Vector2f() : module.stationSlot.location;
                module.location.set(ship.toWorld(at.x, at.y));
                module.facing = ship.facing + (module.stationSlot == null ? 0f : module.stationSlot.angle);
            }
        }
        collideShips();
        for (Projectile p : flying) if (projectiles.contains(p)) step(p, amount);
        detonateExplosions();
        for (CombatLayeredRenderingPlugin p : new ArrayList<>(layered)) {
            p.advance(amount);
            if (p.isExpired()) {
                layered.remove(p);
                continue;
            }
            for (CombatEngineLayers layer : p.getActiveLayers()) {
                draw("layered render plugins");
                try {
                    p.render(layer, getViewport());
                } catch (LinkageError noDisplay) {
                    // a render that calls OpenGL itself needs a display, which the stand-in does not have
                }
            }
        }
    }

    /**
     * Ships of collision class SHIP whose outlines overlap are pushed apart, the lighter one more, and their
     * closing speed along the line between them is taken away by mass (half of it bouncing back). A ship's outline
     * lies inside its collision circle: here a circle of OUTLINE times its radius, so ships in contact overlap
     * their collision circles.
     */
    private static final float OUTLINE = 0.8f;

    private void collideShips() {
        List<ShipAPI> list = new ArrayList<>(ships);
        for (int i = 0; i < list.size(); i++) {
            for (int k = i + 1; k < list.size(); k++) {
                Ship a = (Ship) list.get(i), b = (Ship) list.get(k);
                if (a.collisionClass != CollisionClass.SHIP || b.collisionClass != CollisionClass.SHIP || a.phased || b.phased
                        || a.parentStation == b || b.parentStation == a || a.parentStation != null && a.parentStation == b.parentStation) continue;
                Vector2f n = Vector2f.sub(b.location, a.location, null);
                float d = n.length(), overlap = OUTLINE * (a.collisionRadius + b.collisionRadius) - d;
                if (overlap <= 0 || d == 0) continue;
                n.scale(1f / d);
                float ma = Math.max(1f, a.mass), mb = Math.max(1f, b.mass);
                a.location.translate(-n.x * overlap * mb / (ma + mb), -n.y * overlap * mb / (ma + mb));
                b.location.translate(n.x * overlap * ma / (ma + mb), n.y * overlap * ma / (ma + mb));
                float closing = (b.velocity.x - a.velocity.x) * n.x + (b.velocity.y - a.velocity.y) * n.y;
                if (closing >= 0) continue;
                float impulse = -1.5f * closing / (1f / ma + 1f / mb);
                a.velocity.translate(-n.x * impulse / ma, -n.y * impulse / ma);
                b.velocity.translate(n.x * impulse / mb, n.y * impulse / mb);
            }
        }
    }

    private static void move(Ship ship, float amount) {
        Vector2f.add(ship.location, (Vector2f) new Vector2f(ship.velocity).scale(amount), ship.location);
        ship.facing = ((ship.facing + ship.angularVelocity * amount) % 360f + 360f) % 360f;
    }

    /**
     * A projectile moves; past its range it is gone; reaching an enemy ship it hits it, and its on-hit script runs
     * with the result. A mine does not hit: it is primed when an enemy comes within its explosion range (or by a
     * script), and goes off when its timer runs out or its flight ends.
     */
    private void step(Projectile p, float amount) {
        Vector2f.add(p.location, (Vector2f) new Vector2f(p.velocity).scale(amount), p.location);
        p.travelled += p.speed * amount;
        if (p instanceof Missile && ((Missile) p).mine) {
            Missile m = (Missile) p;
            if (!m.minePrimed && nearestEnemyTo(m.location, m.owner, m.mineExplosionRange) != null) m.minePrimed = true;
            if (m.minePrimed) m.untilMineExplosion -= amount;
            m.flightTime += amount;
            if ((m.minePrimed && m.untilMineExplosion <= 0) || m.flightTime >= m.getMaxFlightTime()) {
                projectiles.remove(m);
                m.expired = true;
                org.json.JSONObject blast = m.spec.json.optJSONObject("behaviorSpec") == null ? null : m.spec.json.getJSONObject("behaviorSpec").optJSONObject("explosionSpec");
                float radius = blast == null ? m.mineExplosionRange : (float) blast.optDouble("radius", m.mineExplosionRange);
                float core = blast == null ? radius / 2f : (float) blast.optDouble("coreRadius", radius / 2f);
                System.out.printf("[combat] mine %s goes off at (%.0f, %.0f): radius %.0f, damage %.0f%n", m.spec.id, m.location.x, m.location.y, radius, m.dealt());
                spawnDamagingExplosion(new DamagingExplosionSpec(0.1f, radius, core, m.dealt(), m.dealt() / 2f, CollisionClass.MISSILE_NO_FF,
                        CollisionClass.MISSILE_NO_FF, 0, 0, 0, 0, null, null), m.source, new Vector2f(m.location), false);
            }
            return;
        }
        for (ShipAPI s : new ArrayList<>(ships)) {
            if (s.getOwner() == p.owner || !s.isAlive() || s.getCollisionClass() == CollisionClass.NONE || ((Ship) s).phased
                    || p.damagedAlready.contains(s)) continue;
            if (Misc.getDistance(s.getLocation(), p.location) <= s.getCollisionRadius()) {
                projectiles.remove(p);
                p.expired = p.didDamage = true;
                Result r = applyDamage(p, s, new Vector2f(p.location), p.dealt(), p.damageType, p.spec.get("emp", 0), false, false, p.getSource());
                OnHitEffectPlugin onHit = p.onHit();
                if (onHit != null) onHit.onHit(p, s, new Vector2f(p.location), r.shieldHit, r, this);
                return;
            }
        }
        if (p.travelled > p.range) {
            projectiles.remove(p);
            p.expired = true;
        }
    }

    /** The nearest live ship of another side within the range of a point, or null. */
    private ShipAPI nearestEnemyTo(Vector2f at, int owner, float range) {
        ShipAPI best = null;
        float bestDist = Float.MAX_VALUE;
        for (ShipAPI s : ships) {
            if (s.getOwner() == owner || !s.isAlive()) continue;
            float d = Misc.getDistance(s.getLocation(), at) - s.getCollisionRadius();
            if (d <= range && d < bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }

    /** The carrier launches every wing: the fighters are made, and the carrier's hullmods treat each one. */
    public void launch(Ship carrier) {
        carrier.launched = true;
        for (LaunchBay bay : carrier.bays) {
            while (bay.wing != null && bay.wing.members.size() < bay.wanted()) spawnFighter(bay);
            if (bay.wing != null) bay.refitRemaining = bay.refitTime();
        }
    }

    public Ship spawnFighter(LaunchBay bay) {
        Ship carrier = bay.carrier;
        Ship fighter = Ship.create((Variant) bay.wing.spec.getVariant(), carrier.owner);
        fighter.wing = bay.wing;
        fighter.location.set(carrier.location.x, carrier.location.y + carrier.getCollisionRadius());
        fighter.facing = carrier.facing;
        fighter.setShipAI(new BasicShipAI(fighter));
        bay.wing.members.add(fighter);
        addShip(fighter);
        for (String modId : new ArrayList<>(carrier.variant.hullMods)) {
            com.fs.starfarer.loading.HullModSpec mod = ((com.fs.starfarer.settings.Settings) com.fs.starfarer.api.Global.getSettings()).getHullModSpec(modId);
            if (mod != null) mod.getEffect().applyEffectsToFighterSpawnedByShip(fighter, carrier, modId);
        }
        return fighter;
    }

    public void spawn(Projectile p) {
        projectiles.add(p);
    }

    /** The nearest live enemy ship within range of a ship, or null. */
    public ShipAPI nearestEnemy(ShipAPI of, float range) {
        ShipAPI best = null;
        float bestDist = Float.MAX_VALUE;
        for (ShipAPI s : ships) {
            if (s.getOwner() == of.getOwner() || !s.isAlive()) continue;
            float d = Misc.getDistance(s.getLocation(), of.getLocation()) - s.getCollisionRadius();
            if (d <= range && d < bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }

    // ---- damage ----

    public static class Damage implements DamageAPI {
        public float damage;
        public final DamageType type;
        public final MutableStat modifier = new MutableStat(1f);
        public boolean forceHardFlux;
        public float dpsDuration;

        public Damage(float damage, DamageType type) {
            this.damage = damage;
            this.type = type;
        }

        public float getDamage() { return damage; }
        public void setDamage(float damage) { this.damage = damage; }
        public DamageType getType() { return type; }
        public MutableStat getModifier() { return modifier; }
        public void setForceHardFlux(boolean forceHardFlux) { this.forceHardFlux = forceHardFlux; }
        public boolean isForceHardFlux() { return forceHardFlux; }
        public float getDpsDuration() { return dpsDuration; }
    }

    public static class Result implements com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI {
        public float hull, armor, shields, emp;
        public boolean shieldHit;
    }

    public void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
                            boolean bypassShields, boolean dealsSoftFlux, Object source) {
        applyDamage(null, entity, point, damageAmount, damageType, empAmount, bypassShields, dealsSoftFlux, source);
    }

    /**
     * The pipeline: the source's DamageDealtModifiers, the target's DamageTakenModifiers, then the shield,
     * or the armour and hull, with the stats' multipliers. Hull damage can be cancelled by a
     * HullDamageAboutToBeTakenListener. DamageListeners are then told.
     */
    public Result applyDamage(Object param, CombatEntityAPI entity, Vector2f point, float amount, DamageType type, float emp,
                              boolean bypassShields, boolean softFlux, Object source) {
        Result r = new Result();
        if (entity instanceof Missile) {
            ((Missile) entity).hitpoints -= amount;
            if (((Missile) entity).hitpoints <= 0) removeEntity(entity);
        }
        if (!(entity instanceof Ship) || ((Ship) entity).isHulk()) return r;
        Ship target = (Ship) entity;
        Ship from = source instanceof Ship ? (Ship) source : null;
        if (point == null) point = new Vector2f(target.location);
        boolean shieldHit = !bypassShields && target.shield != null && target.shield.isOn() && !target.flux.isOverloaded() && !target.defenseDisabled;
        r.shieldHit = shieldHit;
        Damage d = new Damage(amount, type);
        if (param instanceof Beam) d.forceHardFlux = ((Beam) param).damage.forceHardFlux;
        if (from != null) {
            for (DamageDealtModifier m : from.getListeners(DamageDealtModifier.class)) m.modifyDamageDealt(param, target, d, point, shieldHit);
            d.modifier.modifyMult("hull size", damageToSize(from.stats, target.getHullSize()));
        }
        for (DamageTakenModifier m : target.getListeners(DamageTakenModifier.class)) m.modifyDamageTaken(param, target, d, point, shieldHit);
        float dmg = d.damage * d.modifier.getModifiedValue();
        MutableShipStatsAPI st = target.stats;
        if (shieldHit) {
            float f = dmg * mult(type, 0) * st.getShieldDamageTakenMult().getModifiedValue() * target.shield.getFluxPerPointOfDamage();
            r.shields = f;
            target.flux.increaseFlux(f, !softFlux || d.forceHardFlux);
        } else {
            int[] cell = cellAt(target, point);
            float rating = target.armor.getArmorRating();
            float effArmor = Math.max(target.armor.getLocalArmor(cell[0], cell[1]), rating * st.getMinArmorFraction().getModifiedValue());
            float hit = dmg * mult(type, 1);
            float factor = Math.max(0.15f, hit / (hit + effArmor));
            float toArmor = hit * factor * st.getArmorDamageTakenMult().getModifiedValue();
            float taken = target.armor.damage(cell[0], cell[1], toArmor);
            r.armor = taken;
            if (toArmor > 0 && taken < toArmor - 0.0001f) {
                float hullDmg = dmg * (1f - taken / toArmor) * factor * mult(type, 2) * st.getHullDamageTakenMult().getModifiedValue();
                boolean cancel = false;
                for (HullDamageAboutToBeTakenListener l : target.getListeners(HullDamageAboutToBeTakenListener.class)) {
                    cancel |= l.notifyAboutToTakeHullDamage(param, target, point, hullDmg);
                }
                if (!cancel) {
                    r.hull = Math.min(hullDmg, target.hitpoints);
                    target.hitpoints -= hullDmg;
                }
            }
            r.emp = emp * st.getEmpDamageTakenMult().getModifiedValue();
        }
        for (DamageListener l : target.getListeners(DamageListener.class)) l.reportDamageApplied(source, target, r);
        if (target.hitpoints <= 0 && !target.hulk) destroy(target);
        return r;
    }

    /** What a damage type does to shields (0), armour (1) and hull (2). */
    static float mult(DamageType type, int against) {
        switch (type) {
            case KINETIC: return new float[]{2f, 0.5f, 1f}[against];
            case HIGH_EXPLOSIVE: return new float[]{0.5f, 2f, 1f}[against];
            case FRAGMENTATION: return new float[]{0.25f, 0.25f, 1f}[against];
            default: return 1f;
        }
    }

    private static float damageToSize(MutableShipStatsAPI s, ShipAPI.HullSize size) {
        switch (size) {
            case DESTROYER: return s.getDamageToDestroyers().getModifiedValue();
            case CRUISER: return s.getDamageToCruisers().getModifiedValue();
            case CAPITAL_SHIP: return s.getDamageToCapital().getModifiedValue();
            default: return 1f;
        }
    }

    /** The armour cell under a point, in the ship's frame. */
    private static int[] cellAt(Ship ship, Vector2f point) {
        float[][] g = ship.armor.getGrid();
        double r = Math.toRadians(-(ship.facing - 90f));
        float dx = point.x - ship.location.x, dy = point.y - ship.location.y;
        float x = (float) (dx * Math.cos(r) - dy * Math.sin(r)), y = (float) (dx * Math.sin(r) + dy * Math.cos(r));
        int cx = Math.round(g.length / 2f - 0.5f + x / ArmorGrid.CELL_SIZE), cy = Math.round(g[0].length / 2f - 0.5f + y / ArmorGrid.CELL_SIZE);
        return new int[]{Math.max(0, Math.min(g.length - 1, cx)), Math.max(0, Math.min(g[0].length - 1, cy))};
    }

    /** The ship becomes a hulk and explodes: 25% of its max hull as HE damage, both scaled by its explosion stats. */
    public void destroy(Ship ship) {
        ship.hulk = true;
        ship.hitpoints = 0f;
        if (ship.wing != null) ship.wing.members.remove(ship);
        DamagingExplosionSpec spec = DamagingExplosionSpec.explosionSpecForShip(ship);
        System.out.printf("[combat] %s (%s) destroyed: explosion radius %.0f, damage %.0f%n", ship.id, ship.hull.hullId, spec.radius, spec.maxDamage);
        spawnDamagingExplosion(spec, ship, new Vector2f(ship.location), false);
        if (!inFrame) detonateExplosions();
    }

    public DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location) {
        return spawnDamagingExplosion(spec, source, location, false);
    }

    /**
     * A blast: every ship within its radius (and the ship's collision radius) takes the spec's damage, full within the core
     * radius and falling to the minimum at the edge. A *_NO_FF blast spares the source's side; the source is spared unless asked.
     */
    public DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location, boolean canDamageSource) {
        draw("explosions");
        Explosion e = new Explosion(source, spec, canDamageSource);
        e.location.set(location);
        explosions.add(e);
        return e;
    }

    /** The blasts spawned this frame go off, and those they set off in turn. */
    private void detonateExplosions() {
        while (!explosions.isEmpty()) {
            for (Explosion e : new ArrayList<>(explosions)) {
                explosions.remove(e);
                detonate(e);
            }
        }
    }

    /**
     * Every ship within the blast's radius (and its own collision radius) takes the spec's damage, full within the core
     * radius and falling to the minimum at the edge. A *_NO_FF blast spares the source's side; the source is spared
     * unless asked, and so is what was marked as damaged already.
     */
    private void detonate(Explosion e) {
        DamagingExplosionSpec spec = e.spec;
        ShipAPI source = e.getSource();
        boolean friendlyFire = spec.collisionClass != CollisionClass.PROJECTILE_NO_FF && spec.collisionClass != CollisionClass.MISSILE_NO_FF;
        for (ShipAPI other : new ArrayList<>(ships)) {
            if (other.isHulk() || ((Ship) other).phased || other.getCollisionClass() == CollisionClass.NONE || e.damagedAlready.contains(other)) continue;
            if ((other == source && !e.canDamageSource) || (!friendlyFire && source != null && other.getOwner() == source.getOwner())) continue;
            float d = Math.max(0f, Misc.getDistance(other.getLocation(), e.location) - other.getCollisionRadius());
            if (d > spec.radius) continue;
            float f = d <= spec.coreRadius || spec.radius <= spec.coreRadius ? 0f : (d - spec.coreRadius) / (spec.radius - spec.coreRadius);
            applyDamage(e, other, new Vector2f(other.getLocation()), spec.maxDamage + (spec.minDamage - spec.maxDamage) * f, spec.damageType, 0f, false, false, source);
        }
        e.done = true;
    }

    // ---- CombatEngineAPI ----

    public boolean isPaused() { return paused; }
    /**
     * The argument is ignored: the same scaled total comes back either way, unlike the game, where
     * false leaves out time spent paused.
     */
    public float getTotalElapsedTime(boolean includePaused) { return elapsed; }
    public float getElapsedInLastFrame() { return frameAmount; }
    public Map<String, Object> getCustomData() { return customData; }
    public ShipAPI getPlayerShip() { return playerShip; }
    public List<ShipAPI> getShips() { return ships; }

    public void addPlugin(EveryFrameCombatPlugin plugin) {
        plugins.add(plugin);
        plugin.init(this);
    }

    public void removePlugin(EveryFrameCombatPlugin plugin) { plugins.remove(plugin); }

    public CombatEntityAPI addLayeredRenderingPlugin(CombatLayeredRenderingPlugin plugin) {
        Entity e = new Entity();
        plugin.init(e);
        layered.add(plugin);
        return e;
    }

    public CombatFleetManagerAPI getFleetManager(int owner) {
        return fleetManagers.computeIfAbsent(owner, o -> new FleetManager(this, o));
    }

    /** The entity leaves the battle: a ship with its modules, or a projectile. */
    public void removeEntity(CombatEntityAPI entity) {
        if (ships.remove(entity)) {
            Ship ship = (Ship) entity;
            System.out.printf("[combat] %s (%s) removed from the battle%n", ship.id, ship.hull.hullId);
            for (ShipAPI m : ship.modules) removeEntity(m);
        }
        projectiles.remove(entity);
    }

    public CombatEntityAPI spawnProjectile(ShipAPI ship, WeaponAPI weapon, String weaponId, Vector2f point, float angle, Vector2f shipVelocity) {
        com.fs.starfarer.loading.WeaponSpec spec = ((com.fs.starfarer.settings.Settings) com.fs.starfarer.api.Global.getSettings()).getWeaponSpec(weaponId);
        Projectile p = Projectile.of((Ship) ship, (Weapon) weapon, spec, point, angle, spec.get("damage", 0), spec.get("projectileSpeed", 800),
                spec.get("range", 1000));
        if (shipVelocity != null) Vector2f.add(p.velocity, shipVelocity, p.velocity);
        spawn(p);
        return p;
    }

    /**
     * The playSound flag is ignored and no sound is played, unlike the game, which plays the hit
     * sound when it is true; the damage itself goes through the same pipeline as the other
     * overloads.
     */
    public void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
                            boolean bypassShields, boolean dealsSoftFlux, Object source, boolean playSound) {
        applyDamage(null, entity, point, damageAmount, damageType, empAmount, bypassShields, dealsSoftFlux, source);
    }

    public void addFloatingTextAlways(Vector2f loc, String text, float size, Color color, CombatEntityAPI attachedTo, float flashFrequency,
                                      float flashDuration, float durInPlace, float durFloatingUp, float durFadingOut, float baseAlpha) {
        // The timing, flash and alpha arguments are dropped: only the text is kept and one draw is
        // counted, while the game shows the text for the given durations.
        addFloatingText(loc, text, size, color, attachedTo, flashFrequency, flashDuration);
    }

    /**
     * This call, like the particle, smoke, explosion-visual and arc-visual calls further down,
     * only adds one to the draw count for its kind and uses none of its arguments, whereas the
     * game would show the effect.
     */
    public void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color) {
        draw("particles");
    }

    public void addNebulaParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction, float fullBrightnessFraction,
                                  float totalDuration, Color color) {
        draw("particles");
    }

    /** A shot spawned without a weapon takes the source ship's damage bonus for the weapon type (and for beams). */
    public void applyDamageModifiersToSpawnedProjectileWithNullWeapon(ShipAPI source, WeaponAPI.WeaponType type, boolean beam, DamageAPI damage) {
        MutableShipStatsAPI s = source.getMutableStats();
        MutableStat mult = type == WeaponAPI.WeaponType.MISSILE ? s.getMissileWeaponDamageMult()
                : type == WeaponAPI.WeaponType.ENERGY ? s.getEnergyWeaponDamageMult() : s.getBallisticWeaponDamageMult();
        float m = mult.getModifiedValue() * (beam ? s.getBeamWeaponDamageMult().getModifiedValue() : 1f);
        damage.setDamage(damage.getDamage() * m);
    }

    public void addNebulaSmokeParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction, float fullBrightnessFraction,
                                       float totalDuration, Color color) {
        draw("smoke");
    }

    /** The stand-in's view takes in the whole battle, at zoom 1. */
    public ViewportAPI getViewport() {
        // The viewport calls every point near the view and reports a view mult and alpha of 1,
        // unlike the game, whose viewport follows the camera and its zoom.
        return new ViewportAPI() {
            public boolean isNearViewport(Vector2f loc, float nearDistance) { return true; }
            public float getViewMult() { return 1f; }
            public float getAlphaMult() { return 1f; }
        };
    }

    public MutableStat getTimeMult() { return timeMult; }
    public float getMapWidth() { return mapWidth; }
    public float getMapHeight() { return mapHeight; }

    /** Missiles in an area. */
    public CollisionGridAPI getMissileGrid() { return grid(this::getMissiles); }

    /** The entities, taken when asked, whose centres lie in the area. */
    private static CollisionGridAPI grid(java.util.function.Supplier<List<? extends CombatEntityAPI>> entities) {
        return (loc, w, h) -> {
            List<Object> out = new ArrayList<>();
            for (CombatEntityAPI e : entities.get()) {
                if (Math.abs(e.getLocation().x - loc.x) <= w / 2 && Math.abs(e.getLocation().y - loc.y) <= h / 2) out.add(e);
            }
            return out.iterator();
        };
    }

    /** An arc that strikes the target, if it is within range, with its damage and EMP. */
    public EmpArcEntityAPI spawnEmpArc(ShipAPI damageSource, Vector2f from, CombatEntityAPI fromAnchor, CombatEntityAPI target, DamageType type,
                                       float damage, float emp, float maxRange, String impactSound, float thickness, Color fringe, Color core) {
        if (Misc.getDistance(from, target.getLocation()) <= maxRange) {
            applyDamage(null, target, new Vector2f(target.getLocation()), damage, type, emp, false, false, damageSource);
        }
        return spawnEmpArcVisual(from, fromAnchor, target.getLocation(), target, thickness, fringe, core);
    }

    /** Ships and projectiles in an area. */
    public CollisionGridAPI getAllObjectGrid() {
        return grid(() -> {
            List<CombatEntityAPI> all = new ArrayList<>(ships);
            all.addAll(projectiles);
            return all;
        });
    }

    public void addSmokeParticle(Vector2f loc, Vector2f vel, float size, float opacity, float duration, Color color) {
        draw("particles");
    }

    public void spawnExplosion(Vector2f loc, Vector2f vel, Color color, float size, float maxDuration) {
        draw("explosions");
    }

    public EmpArcEntityAPI spawnEmpArcVisual(Vector2f from, CombatEntityAPI fromAnchor, Vector2f to, CombatEntityAPI toAnchor, float thickness, Color fringe, Color core) {
        draw("arcs");
        return new com.fs.starfarer.combat.entities.EmpArc(from);
    }

    public CollisionGridAPI getAiGridShips() { return getShipGrid(); }
    public List<MissileAPI> getMissiles() {
        List<MissileAPI> out = new ArrayList<>();
        for (Projectile p : projectiles) if (p instanceof MissileAPI) out.add((MissileAPI) p);
        return out;
    }

    public void addNegativeParticle(Vector2f loc, Vector2f vel, float size, float rampUpFraction, float totalDuration, Color color) {
        draw("particles");
    }

    /** A ship for show only, made from the variant; it is not in the battle until added. */
    public ShipAPI createFXDrone(ShipVariantAPI variant) {
        Ship drone = Ship.create((Variant) variant, 100);
        drone.collisionClass = CollisionClass.NONE;
        return drone;
    }

    /** An entity made by a script joins the battle: a ship among the ships, a shot among the shots. */
    public void addEntity(CombatEntityAPI entity) {
        if (entity instanceof Ship) addShip((Ship) entity);
        else if (entity instanceof Projectile) projectiles.add((Projectile) entity);
    }
    public List<DamagingProjectileAPI> getProjectiles() { return new ArrayList<>(projectiles); }
    public List<BeamAPI> getBeams() { return new ArrayList<>(beams); }
    /**
     * This returns the whole battle's elapsed time, unlike the game, which counts only the time
     * spent in contact with the enemy.
     */
    public float getElapsedInContactWithEnemy() { return elapsed; }

    /** The ship's velocity turns toward the direction at its acceleration, up to the lower of the speed given and its own. */
    public void headInDirectionWithoutTurning(ShipAPI ship, float direction, float maxSpeed) {
        Ship s = (Ship) ship;
        float speed = Math.min(maxSpeed, s.stats.getMaxSpeed().getModifiedValue());
        Vector2f want = (Vector2f) Misc.getUnitVectorAtDegreeAngle(direction).scale(speed);
        Vector2f diff = Vector2f.sub(want, s.velocity, null);
        float step = s.stats.getAcceleration().getModifiedValue() * frameAmount;
        if (diff.length() > step) diff.scale(step / diff.length());
        Vector2f.add(s.velocity, diff, s.velocity);
    }

    public boolean isEntityInPlay(CombatEntityAPI entity) {
        return ships.contains(entity) || projectiles.contains(entity);
    }

    public void addFloatingText(Vector2f loc, String text, float size, Color color, CombatEntityAPI attachedTo, float flashFrequency, float flashDuration) {
        floatingTexts.add(text);
        draw("floating text");
    }

    public CollisionGridAPI getShipGrid() { return grid(() -> ships); }

    public void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff) {
        // The sprite name is ignored and the status is kept as "title: data" text under its key,
        // replacing any earlier entry for that key, while the game shows the icon and text in the
        // player's status display.
        playerStatus.put(key, title + ": " + data + (isDebuff ? " (debuff)" : ""));
        draw("status");
    }

    public void addSmoothParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color) {
        draw("particles");
    }
}
