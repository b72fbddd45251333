// Stand-in for Starsector's CombatEngineAPI: the battle.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public interface CombatEngineAPI {
    boolean isPaused();
    float getTotalElapsedTime(boolean includePaused);
    Map<String, Object> getCustomData();
    ShipAPI getPlayerShip();
    List<ShipAPI> getShips();
    void addPlugin(EveryFrameCombatPlugin plugin);
    void removePlugin(EveryFrameCombatPlugin plugin);
    CombatEntityAPI addLayeredRenderingPlugin(CombatLayeredRenderingPlugin plugin);
    boolean isEntityInPlay(CombatEntityAPI entity);
    void addFloatingText(Vector2f loc, String text, float size, Color color, CombatEntityAPI attachedTo, float flashFrequency, float flashDuration);
    CollisionGridAPI getShipGrid();
    void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff);
    void addSmoothParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color);
    void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
                     boolean bypassShields, boolean dealsSoftFlux, Object source);
    void addFloatingTextAlways(Vector2f loc, String text, float size, Color color, CombatEntityAPI attachedTo, float flashFrequency,
                               float flashDuration, float durInPlace, float durFloatingUp, float durFadingOut, float baseAlpha);
    void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color);
    void addNebulaParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction, float fullBrightnessFraction,
                           float totalDuration, Color color);
    void spawnExplosion(Vector2f loc, Vector2f vel, Color color, float size, float maxDuration);
    EmpArcEntityAPI spawnEmpArcVisual(Vector2f from, CombatEntityAPI fromAnchor, Vector2f to, CombatEntityAPI toAnchor, float thickness, Color fringe, Color core);
    CollisionGridAPI getAiGridShips();
    void removeEntity(CombatEntityAPI entity);
    CombatFleetManagerAPI getFleetManager(int owner);
    CombatEntityAPI spawnProjectile(ShipAPI ship, WeaponAPI weapon, String weaponId, Vector2f point, float angle, Vector2f shipVelocity);
    DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location);
    DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location, boolean canDamageSource);
    void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
                     boolean bypassShields, boolean dealsSoftFlux, Object source, boolean playSound);
    List<DamagingProjectileAPI> getProjectiles();
    List<BeamAPI> getBeams();
    float getElapsedInContactWithEnemy();
    void headInDirectionWithoutTurning(ShipAPI ship, float direction, float maxSpeed);
    void addSmokeParticle(Vector2f loc, Vector2f vel, float size, float opacity, float duration, Color color);
    void addNebulaSmokeParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction, float fullBrightnessFraction,
                                float totalDuration, Color color);
    CollisionGridAPI getAllObjectGrid();
    ViewportAPI getViewport();
    float getElapsedInLastFrame();
    void applyDamageModifiersToSpawnedProjectileWithNullWeapon(ShipAPI source, WeaponAPI.WeaponType type, boolean beam, DamageAPI damage);
    List<MissileAPI> getMissiles();
    void addNegativeParticle(Vector2f loc, Vector2f vel, float size, float rampUpFraction, float totalDuration, Color color);
    ShipAPI createFXDrone(ShipVariantAPI variant);
    void addEntity(CombatEntityAPI entity);
    MutableStat getTimeMult();
    CollisionGridAPI getMissileGrid();
    EmpArcEntityAPI spawnEmpArc(ShipAPI damageSource, Vector2f from, CombatEntityAPI fromAnchor, CombatEntityAPI target, DamageType type,
                                float damage, float emp, float maxRange, String impactSound, float thickness, Color fringe, Color core);
    float getMapWidth();
    float getMapHeight();
}
