// Stand-in for Starsector's WeaponAPI: a weapon fitted to a ship.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import com.fs.starfarer.api.graphics.SpriteAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.List;

public interface WeaponAPI {
    enum WeaponType { BALLISTIC, ENERGY, MISSILE, LAUNCH_BAY, UNIVERSAL, HYBRID, SYNERGY, COMPOSITE, BUILT_IN, DECORATIVE, SYSTEM, STATION_MODULE }
    enum WeaponSize { SMALL, MEDIUM, LARGE }
    enum AIHints { PD, PD_ONLY, PD_ALSO, STRIKE, SYSTEM, USE_VS_FRIGATES, GUIDED_POOR, DO_NOT_AIM, ANTI_FTR }

    String getId();
    WeaponSpecAPI getSpec();
    WeaponSlotAPI getSlot();
    WeaponType getType();
    WeaponSize getSize();
    ShipAPI getShip();
    List<MissileRenderDataAPI> getMissileRenderData();
    void ensureClonedSpec();
    boolean hasAIHint(AIHints hint);
    float getCurrAngle();
    void setCurrAngle(float angle);
    boolean isFiring();
    float getChargeLevel();
    void setForceFireOneFrame(boolean forceFire);
    boolean isDisabled();
    boolean isDecorative();
    Vector2f getLocation();
    boolean usesAmmo();
    int getAmmo();
    void setAmmo(int ammo);
    int getMaxAmmo();
    void resetAmmo();
    SpriteAPI getSprite();
    SpriteAPI getBarrelSpriteAPI();
    SpriteAPI getGlowSpriteAPI();
    SpriteAPI getUnderSpriteAPI();
    float getRange();
    float getCooldown();
    void setRemainingCooldownTo(float cooldown);
    float getAmmoPerSecond();
    DamageAPI getDamage();
    DamageType getDamageType();
    void setForceNoFireOneFrame(boolean noFire);
    boolean isBurstBeam();
    float getCooldownRemaining();
    boolean isPermanentlyDisabled();
    AnimationAPI getAnimation();
    EveryFrameWeaponEffectPlugin getEffectPlugin();
    Vector2f getFirePoint(int barrel);
    boolean isInBurst();
    boolean isBeam();
    void setSuspendAutomaticTurning(boolean suspend);
    float getArc();
    DerivedWeaponStatsAPI getDerivedStats();
    float getFluxCostToFire();
    void setGlowAmount(float glow, java.awt.Color color);
    float getArcFacing();
    void setFacing(float facing);
}
