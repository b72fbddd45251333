// Stand-in for the game's weapon: a spec in a slot, with ammo, cooldown, facing and range from the ship's stats; it fires projectiles, missiles and beams and runs its scripts.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.AnimationAPI;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponBaseRangeModifier;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.combat.entities.Beam;
import com.fs.starfarer.combat.entities.Projectile;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.WeaponSlot;
import com.fs.starfarer.loading.WeaponSpec;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class Weapon implements WeaponAPI {
    public final Ship ship;
    public final WeaponSlot slot;
    public WeaponSpec spec;
    public float currAngle, shipFacing, cooldownRemaining, fireTime, ammoRegen, chargeLevel, burstRemaining;
    public boolean firing, forceFire, noFire, suspendTurning, animationPlaying;
    private float frameTimer;
    public int forcedFires, heldFrames;
    /** the beam while a beam weapon fires */
    public Beam beam;
    public int ammo;
    public boolean disabled;
    public int frame;
    public final List<MissileRenderDataAPI> missileRenderData = new ArrayList<>();
    public final Sprite sprite, barrel, glow, under;
    /** the scripts the .wpn file names, and the autofire AI the mod plugin picked */
    public final EveryFrameWeaponEffectPlugin effect;
    public final OnFireEffectPlugin onFire;
    public final com.fs.starfarer.api.combat.OnHitEffectPlugin onHit;
    public final com.fs.starfarer.api.combat.BeamEffectPlugin beamEffect;
    public AutofireAIPlugin autofireAI;
    private final AnimationAPI animation;

    public Weapon(Ship ship, WeaponSlot slot, WeaponSpec spec) {
        this.ship = ship;
        this.slot = slot;
        this.spec = spec;
        currAngle = ship.getFacing() + slot.angle;
        shipFacing = ship.getFacing();
        ammo = getMaxAmmo();
        if (spec.type == WeaponType.MISSILE) {
            for (int i = 0; i < (int) spec.get("barrels", 1); i++) {
                final Sprite s = new Sprite(spec.id + "_missile", 8f, 24f);
                missileRenderData.add(() -> s);
            }
        }
        float size = 16f * (1 + spec.size.ordinal() / 2f);
        sprite = new Sprite(spec.id, size, size);
        barrel = new Sprite(spec.id + "_barrel", size / 2, size);
        glow = new Sprite(spec.id + "_glow", size, size);
        java.util.Map<String, Object> scripts = new java.util.LinkedHashMap<>();
        for (String role : new String[]{"everyFrameEffect", "onFireEffect", "onHitEffect", "beamEffect"}) {
            if (spec.json.has(role)) scripts.computeIfAbsent(spec.json.getString(role), ShipSystem::make);
        }
        effect = script(scripts, "everyFrameEffect", EveryFrameWeaponEffectPlugin.class);
        onFire = script(scripts, "onFireEffect", OnFireEffectPlugin.class);
        onHit = script(scripts, "onHitEffect", com.fs.starfarer.api.combat.OnHitEffectPlugin.class);
        beamEffect = script(scripts, "beamEffect", com.fs.starfarer.api.combat.BeamEffectPlugin.class);
        animation = spec.get("numFrames", 0) <= 0 ? null : new AnimationAPI() {
            public int getFrame() { return frame; }
            public void setFrame(int f) { frame = f; }
            public float getFrameRate() { return spec.get("frameRate", 15); }
            public int getNumFrames() { return (int) spec.get("numFrames", 0); }
            public void play() { animationPlaying = true; }
            public void pause() { animationPlaying = false; }
        };
        under = new Sprite(spec.id + "_under", size, size);
    }

    /**
     * The script the .wpn names for a role; without one, a script it names for another role that also plays this
     * one. One instance per script class, whatever roles it plays.
     */
    private <T> T script(java.util.Map<String, Object> scripts, String role, Class<T> type) {
        if (spec.json.has(role)) return type.cast(scripts.get(spec.json.getString(role)));
        for (Object s : scripts.values()) if (type.isInstance(s)) return type.cast(s);
        return null;
    }

    public String getId() { return spec.id; }
    public WeaponSpecAPI getSpec() { return spec; }
    public WeaponSlotAPI getSlot() { return slot; }
    public WeaponType getType() { return spec.type; }
    public WeaponSize getSize() { return spec.size; }
    public ShipAPI getShip() { return ship; }
    public List<MissileRenderDataAPI> getMissileRenderData() { return missileRenderData; }
    public boolean hasAIHint(AIHints hint) { return spec.hints.contains(hint); }
    public boolean isDecorative() { return spec.type == WeaponType.DECORATIVE; }
    public float getCurrAngle() { return currAngle; }
    public void setCurrAngle(float angle) { currAngle = angle; }
    public boolean isFiring() { return firing; }
    public float getChargeLevel() { return chargeLevel; }
    /** The weapon fires (a decorative one plays its firing) on the next frame. */
    public void setForceFireOneFrame(boolean forceFire) { this.forceFire = forceFire; }
    public boolean isDisabled() { return disabled; }
    /** The stand-in's weapons are never destroyed for good. */
    public boolean isPermanentlyDisabled() { return false; }
    /** null for a weapon whose spec has no frames */
    public AnimationAPI getAnimation() { return animation; }
    public EveryFrameWeaponEffectPlugin getEffectPlugin() { return effect; }
    /** Where shots leave the barrel: the spec's fire offset for the mount (x forward, y left), turned with the weapon. */
    public Vector2f getFirePoint(int barrel) {
        List<Vector2f> offsets = slot.isHardpoint() ? spec.hardpointFireOffsets : slot.isHidden() ? spec.hiddenFireOffsets : spec.turretFireOffsets;
        Vector2f o = offsets.get(Math.min(barrel, offsets.size() - 1));
        double a = Math.toRadians(currAngle);
        Vector2f l = getLocation();
        return new Vector2f(l.x + o.x * (float) Math.cos(a) - o.y * (float) Math.sin(a), l.y + o.x * (float) Math.sin(a) + o.y * (float) Math.cos(a));
    }
    public boolean isInBurst() { return burstRemaining > 0; }
    public float getArc() { return slot.arc; }
    public void setSuspendAutomaticTurning(boolean suspend) { suspendTurning = suspend; }
    public SpriteAPI getSprite() { return sprite; }
    public SpriteAPI getBarrelSpriteAPI() { return barrel; }
    public SpriteAPI getGlowSpriteAPI() { return glow; }
    public SpriteAPI getUnderSpriteAPI() { return under; }

    /** The slot's place, turned with the ship. */
    public Vector2f getLocation() {
        return ship.toWorld(slot.location.x, slot.location.y);
    }

    /** Gives this weapon a copy of its spec, so that changes to it stay with this weapon. */
    public void ensureClonedSpec() {
        spec = WeaponSpec.read(new JSONObject(spec.json.toString()));
    }

    public float getCooldown() { return spec.get("cooldown", 1); }
    /** per second: a beam's damage and flux, or a shot's over its cooldown */
    public com.fs.starfarer.api.combat.DerivedWeaponStatsAPI getDerivedStats() {
        return new com.fs.starfarer.api.combat.DerivedWeaponStatsAPI() {
            public float getDps() { return isBeam() ? spec.get("damage", 0) : perShotOverCooldown("damage"); }
            public float getFluxPerSecond() { return isBeam() ? spec.get("fluxPerSecond", 0) : perShotOverCooldown("fluxPerShot"); }
        };
    }
    private float perShotOverCooldown(String key) { return spec.get(key, 0) / Math.max(0.05f, getCooldown()); }
    public float getFluxCostToFire() {
        MutableShipStatsAPI s = ship.stats;
        return byType(s.getBallisticWeaponFluxCostMod(), s.getEnergyWeaponFluxCostMod(), s.getMissileWeaponFluxCostMod()).computeEffective(spec.get("fluxPerShot", 0));
    }
    /** The glow sprite shows at the amount given, in the colour given (its own when null). */
    public void setGlowAmount(float glow, java.awt.Color color) {
        this.glow.setAlphaMult(glow);
        if (color != null) this.glow.setColor(color);
    }
    public float getArcFacing() { return slot.angle; }
    public void setFacing(float facing) { currAngle = facing; }
    public float getCooldownRemaining() { return cooldownRemaining; }
    public boolean isBurstBeam() { return isBeam() && spec.getBurstDuration() > 0; }
    public void setRemainingCooldownTo(float cooldown) { cooldownRemaining = cooldown; }
    public float getAmmoPerSecond() { return spec.get("ammoPerSecond", 0); }
    /** The spec's damage per shot, or per second for a beam. */
    public DamageAPI getDamage() { return new CombatEngine.Damage(spec.get("damage", 0), getDamageType()); }
    public DamageType getDamageType() { return DamageType.valueOf(spec.json.optString("damageType", "ENERGY")); }
    public void setForceNoFireOneFrame(boolean noFire) { this.noFire = noFire; }
    public boolean isBeam() { return "beam".equals(spec.json.optString("specClass")); }

    public boolean usesAmmo() { return spec.get("ammo", 0) > 0; }
    public int getAmmo() { return ammo; }
    public void setAmmo(int ammo) { this.ammo = ammo; }
    public void resetAmmo() { ammo = getMaxAmmo(); }

    /** The spec's ammo with the stats' ammo bonus for the weapon's type; 0 for a weapon without ammo. */
    public int getMaxAmmo() {
        if (!usesAmmo()) return Integer.MAX_VALUE;
        return Math.round(byType(ship.stats.getBallisticAmmoBonus(), ship.stats.getEnergyAmmoBonus(), ship.stats.getMissileAmmoBonus())
                .computeEffective(spec.get("ammo", 0)));
    }

    private <T> T byType(T ballistic, T energy, T missile) {
        return spec.type == WeaponType.MISSILE ? missile : spec.type == WeaponType.ENERGY ? energy : ballistic;
    }

    /** The spec's range with the ship's WeaponBaseRangeModifiers, then the stats' range bonus for the weapon's type. */
    public float getRange() {
        float flat = 0f, percent = 0f, mult = 1f;
        for (WeaponBaseRangeModifier m : ship.getListeners(WeaponBaseRangeModifier.class)) {
            flat += m.getWeaponBaseRangeFlatMod(ship, this);
            percent += m.getWeaponBaseRangePercentMod(ship, this);
            mult *= m.getWeaponBaseRangeMultMod(ship, this);
        }
        float base = (spec.get("range", 0) + flat) * (1f + percent / 100f) * mult;
        MutableShipStatsAPI s = ship.stats;
        return byType(s.getBallisticWeaponRangeBonus(), s.getEnergyWeaponRangeBonus(), s.getMissileWeaponRangeBonus()).computeEffective(base);
    }

    public float getTurnRate() {
        return ship.stats.getWeaponTurnRateBonus().computeEffective(spec.get("turnRate", 60));
    }

    /** One frame: cooldown at the stats' rate of fire, ammo regen, aiming, then firing when ordered or by autofire. */
    public void advance(float amount, CombatEngine engine, boolean autofire) {
        currAngle += ship.facing - shipFacing;
        shipFacing = ship.facing;
        MutableShipStatsAPI s = ship.stats;
        MutableStat rof = byType(s.getBallisticRoFMult(), s.getEnergyRoFMult(), s.getMissileRoFMult());
        cooldownRemaining = Math.max(0f, cooldownRemaining - amount * rof.getModifiedValue());
        if (usesAmmo() && ammo < getMaxAmmo() && spec.get("ammoPerSecond", 0) > 0) {
            ammoRegen += amount * spec.get("ammoPerSecond", 0)
                    * byType(s.getBallisticAmmoRegenMult(), s.getEnergyAmmoRegenMult(), s.getMissileAmmoRegenMult()).getModifiedValue();
            while (ammoRegen >= 1f && ammo < getMaxAmmo()) {
                ammo++;
                ammoRegen -= 1f;
            }
        }
        boolean aiSays = false;
        if (autofire && autofireAI != null) {
            autofireAI.advance(amount);
            aiSays = autofireAI.shouldFire();
        }
        ShipAPI target = ship.shipTarget;
        if (target == null && autofire) target = engine.nearestEnemy(ship, getRange());
        if (target != null && !suspendTurning && !isDecorative()) aimAt(target.getLocation(), amount);
        if (animation != null && animationPlaying) {
            frameTimer += amount * animation.getFrameRate();
            while (frameTimer >= 1f) {
                frameTimer -= 1f;
                frame = (frame + 1) % animation.getNumFrames();
            }
        }
        firing = fireTime > 0 || forceFire;
        if (forceFire) forcedFires++;
        forceFire = false;
        fireTime = Math.max(0f, fireTime - amount);
        if (!firing && autofire && autofireAI != null) {
            firing = aiSays;
        } else if (!firing && autofire && target != null && target.isAlive()
                && com.fs.starfarer.api.util.Misc.getDistance(getLocation(), target.getLocation()) <= getRange() + target.getCollisionRadius()) {
            firing = true;
        }
        if (noFire) heldFrames++;
        if (isBeam()) advanceBeam(amount, engine);
        else advanceShots(amount, engine);
        noFire = false;
    }

    /**
     * A gun charges up over the spec's chargeupTime while it fires (down again if it stops), shoots in the
     * frame after it reaches full charge, and its charge then falls with its cooldown.
     */
    private void advanceShots(float amount, CombatEngine engine) {
        float chargeup = spec.get("chargeupTime", 0);
        if (cooldownRemaining > 0) {
            chargeLevel = Math.min(chargeLevel, cooldownRemaining / Math.max(1e-6f, getCooldown()));
            return;
        }
        if (!firing || !canFire() || (usesAmmo() && ammo <= 0)) {
            chargeLevel = chargeup <= 0 ? 0f : Math.max(0f, chargeLevel - amount / chargeup);
            return;
        }
        if (chargeup <= 0 || chargeLevel >= 1f) {
            chargeLevel = 1f;
            fire(engine);
        } else {
            chargeLevel = Math.min(1f, chargeLevel + amount / chargeup);
        }
    }

    private boolean canFire() {
        return !disabled && !noFire && !isDecorative() && !ship.flux.isOverloadedOrVenting() && ship.isAlive();
    }

    private float damageWithMult() {
        MutableShipStatsAPI s = ship.stats;
        return spec.get("damage", 0) * byType(s.getBallisticWeaponDamageMult(), s.getEnergyWeaponDamageMult(), s.getMissileWeaponDamageMult()).getModifiedValue();
    }

    /**
     * A beam charges up over the spec's beamChargeupTime while the weapon fires and its flux per second fits, and
     * down over beamChargedownTime after; the beam lasts while it has any charge, its brightness, and has a last frame
     * at none. A burst beam, once
     * started, fires for its burst duration and then cools down.
     */
    private void advanceBeam(float amount, CombatEngine engine) {
        MutableShipStatsAPI s = ship.stats;
        float flux = byType(s.getBallisticWeaponFluxCostMod(), s.getEnergyWeaponFluxCostMod(), s.getMissileWeaponFluxCostMod())
                .computeEffective(spec.get("fluxPerSecond", 0)) * amount;
        boolean can = canFire() && ship.flux.getCurrFlux() + flux <= ship.flux.getMaxFlux();
        if (isBurstBeam()) {
            if (burstRemaining <= 0 && firing && cooldownRemaining <= 0 && can) burstRemaining = spec.getBurstDuration();
            firing = burstRemaining > 0 && can;
            if (burstRemaining > 0) {
                burstRemaining = can ? burstRemaining - amount : 0f;
                if (burstRemaining <= 0) cooldownRemaining = getCooldown();
            }
        } else {
            firing = firing && can;
        }
        float up = spec.get("beamChargeupTime", 0), down = spec.get("beamChargedownTime", 0);
        chargeLevel = firing ? (up <= 0 ? 1f : Math.min(1f, chargeLevel + amount / up)) : (down <= 0 ? 0f : Math.max(0f, chargeLevel - amount / down));
        if (chargeLevel > 0 && beam == null) {
            beam = new Beam(this, damageWithMult());
            engine.beams.add(beam);
        }
        if (beam == null) return;
        if (firing) ship.flux.increaseFlux(flux, false);
        beam.advance(amount, engine);
        if (chargeLevel <= 0) {
            engine.beams.remove(beam);
            beam = null;
        }
    }

    private void aimAt(Vector2f loc, float amount) {
        Vector2f from = getLocation();
        float want = (float) Math.toDegrees(Math.atan2(loc.y - from.y, loc.x - from.x));
        float diff = ((want - currAngle) % 360 + 540) % 360 - 180;
        float turn = getTurnRate() * amount;
        currAngle = ((currAngle + Math.max(-turn, Math.min(turn, diff))) % 360f + 360f) % 360f;
    }

    public void fire(CombatEngine engine) {
        if (!canFire() || cooldownRemaining > 0 || (usesAmmo() && ammo <= 0)) return;
        MutableShipStatsAPI s = ship.stats;
        float flux = getFluxCostToFire();
        if (ship.flux.getCurrFlux() + flux > ship.flux.getMaxFlux()) return;
        ship.flux.increaseFlux(flux, true);
        if (usesAmmo()) ammo--;
        cooldownRemaining = spec.get("cooldown", 1);
        float damage = damageWithMult();
        MutableStat typeSpeed = byType(s.getBallisticProjectileSpeedMult(), s.getEnergyProjectileSpeedMult(), null);
        float speed = spec.get("projectileSpeed", 800) * s.getProjectileSpeedMult().getModifiedValue()
                * (typeSpeed == null ? 1f : typeSpeed.getModifiedValue());
        Projectile p = Projectile.of(ship, this, spec, getFirePoint(0), currAngle, damage, speed, getRange());
        engine.spawn(p);
        if (onFire != null) onFire.onFire(p, this, engine);
    }
}
