// Stand-in for the game's launch bay: holds one wing; launches it, rebuilds lost fighters over the refit time, with fast replacements and extra deployments.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.WingSpec;

import java.util.ArrayList;
import java.util.List;

public class LaunchBay implements FighterLaunchBayAPI {
    public final Ship carrier;
    public final Wing wing;
    public int fastReplacements, extraDeploymentLimit, extraDeployments;
    public float extraDuration, refitRemaining;

    public class Wing implements FighterWingAPI {
        public final WingSpec spec;
        public final List<ShipAPI> members = new ArrayList<>();

        Wing(WingSpec spec) { this.spec = spec; }

        public FighterWingSpecAPI getSpec() { return spec; }
        public List<ShipAPI> getWingMembers() { return members; }
        public ShipAPI getSourceShip() { return carrier; }
    }

    public LaunchBay(Ship carrier, WingSpec spec) {
        this.carrier = carrier;
        this.wing = spec == null ? null : new Wing(spec);
    }

    public FighterWingAPI getWing() { return wing; }
    public void setFastReplacements(int n) { fastReplacements = n; }
    public int getFastReplacements() { return fastReplacements; }
    public void setExtraDeploymentLimit(int limit) { extraDeploymentLimit = limit; }
    public int getExtraDeploymentLimit() { return extraDeploymentLimit; }
    public void setExtraDeployments(int n) { extraDeployments = n; }
    public int getExtraDeployments() { return extraDeployments; }
    /**
     * This stub only stores the duration, unlike the game, where extra deployed fighters leave the
     * battle after it.
     */
    public void setExtraDuration(float d) { extraDuration = d; }

    /** One frame after launch: missing fighters come back at once by fast replacement, else one per refit time. */
    public void advance(float amount, com.fs.starfarer.combat.CombatEngine engine) {
        if (wing == null) return;
        if (wing.members.size() >= wanted()) {
            refitRemaining = refitTime();
            return;
        }
        if (fastReplacements > 0) {
            fastReplacements--;
            engine.spawnFighter(this);
            return;
        }
        refitRemaining -= amount;
        if (refitRemaining <= 0) {
            engine.spawnFighter(this);
            refitRemaining = refitTime();
        }
    }

    /** The wing's refit time with the carrier's fighter refit time mult. */
    public float refitTime() {
        return wing.spec.getRefitTime() * carrier.stats.getFighterRefitTimeMult().getModifiedValue();
    }

    /** How many fighters the bay keeps out: the wing's size, plus extra deployments. */
    public int wanted() {
        // The extra deployment limit is not applied here, unlike the game, where it caps the extra
        // deployments.
        return wing == null ? 0 : wing.spec.getNumFighters() + extraDeployments;
    }
}
