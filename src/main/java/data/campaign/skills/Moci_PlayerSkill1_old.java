/*
 * Provides a three-level piloted-ship skill: level 1 tags the ship, level 2 raises ECCM chance,
 * and level 3 puts a listener on the ship's stats that grants a 1.2× time boost. Each level 3
 * apply adds a new listener with its own generated id. unapply runs each listener's cleanup and
 * then removes them all. A listener alternates between idle scanning, 3 seconds of boost and 15
 * seconds of cooldown, counted in frame amounts.
 */
package data.campaign.skills;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.LevelBasedEffect.ScopeDescription;
import com.fs.starfarer.api.characters.ShipSkillEffect;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.util.Misc;

import java.util.Iterator;

public class Moci_PlayerSkill1_old {
    
    public static class Level1 implements ShipSkillEffect {

        public void apply(MutableShipStatsAPI stats, HullSize hullSize, String id, float level) {
            // Stats with no ShipAPI entity get no tag, and unapply removes the same tag string.
            if (stats.getEntity() instanceof ShipAPI) {
                ShipAPI ship = (ShipAPI)stats.getEntity();
                ship.addTag("Moci_PlayerIgnoreJammer");
            }
        }

        public void unapply(MutableShipStatsAPI stats, HullSize hullSize, String id) {
            if (stats.getEntity() instanceof ShipAPI) {
                ShipAPI ship = (ShipAPI)stats.getEntity();
                ship.getTags().remove("Moci_PlayerIgnoreJammer");
            }
        }
                
        public String getEffectDescription(float level) {
            return "无视米诺夫斯基粒子的干扰效果";
        }
        
        public String getEffectPerLevelDescription() {
            return null;
        }

        public ScopeDescription getScopeDescription() {
            return ScopeDescription.PILOTED_SHIP;
        }
    }
        
//	电子反制
	public static class Level2 implements ShipSkillEffect {

            public void apply(MutableShipStatsAPI stats, ShipAPI.HullSize hullSize, String id, float level) {
                // Flat +1 under the skill id, removed by that id in unapply.
                stats.getEccmChance().modifyFlat(id, 1.0f);
            }

            public void unapply(MutableShipStatsAPI stats, ShipAPI.HullSize hullSize, String id) {
                stats.getEccmChance().unmodify(id);
            }

            public String getEffectDescription(float level) {
                return "降低 100% 导弹被电子反制或热诱弹拦截的概率。";
                }

        public String getEffectPerLevelDescription() {
            return null;
        }

        public ScopeDescription getScopeDescription() {
            return ScopeDescription.PILOTED_SHIP;
        }
    }
        
    public static class Level3 implements ShipSkillEffect {

        public void apply(MutableShipStatsAPI stats, HullSize hullSize, String id, float level) {
            // The listener holds these stats and their entity. Its modifier id gets a generated
            // suffix in the constructor.
            stats.addListener(new listener(stats, id));
            
        }
        
        public void unapply(MutableShipStatsAPI stats, HullSize hullSize, String id) {
            // When none is attached nothing happens. Otherwise each listener clears its modifiers
            // before all of them are removed, so no boost outlives the skill.
            if (!stats.hasListenerOfClass(listener.class)) return;
            for (listener l:stats.getListeners(listener.class)){
                l.unapply();
            }
            stats.removeListenerOfClass(listener.class);
        }
        
        public String getEffectDescription(float level) {
            return "当周围1000范围内有敌人或500范围内有导弹、弹丸的时候触发一次效果，获得1.2倍的时流，持续3秒，冷却15秒";
        }
        
        public String getEffectPerLevelDescription() {
            return null;
        }
        
        public ScopeDescription getScopeDescription() {
            return ScopeDescription.PILOTED_SHIP;
        }
	}
    private static class listener implements AdvanceableListener {
        final MutableShipStatsAPI stats;
        final CombatEntityAPI entity;
        final String id;
        float worldMult ;
        final String spriteName;

        private listener(MutableShipStatsAPI stats, String id) {
            this.stats = stats;
            this.entity = stats.getEntity();
            // The generated suffix keeps each listener's modifier id apart from any other's, even
            // for the same skill id.
            this.id = id + Misc.genUID();
            // The reciprocal of the ship's 1.2×, so the two multipliers multiply to 1.2 × (1/1.2)
            // = 1.
            this.worldMult = 1f /1.2f;
            this.spriteName = Global.getSettings().getSpriteName("icon", "Moci_skill1");
        }
        float coldDown = 0;
        float active = 0;
        Object key = new Object();
        public void advance(float amount) {

            // During cooldown the frame ends here, with no scan.
            if (coldDown > 0){
                coldDown -= amount;
                return;
            }
            boolean player = Global.getCombatEngine().getPlayerShip() == entity;
            
            // While active, apply reruns each frame. After 3 s both modifiers are removed and a 15
            // s cooldown begins, so a trigger comes at least about 18 s after the previous one.
            if (active > 0) {
                apply(player);
                active -= amount;
                if (active <= 0) {
                    unapply();
                    coldDown = 15f;
                }
            } else {
                // The object grid supplies candidates, exact distance decides, and the first match
                // starts the boost.
                Iterator<Object> iter = Global.getCombatEngine().getAllObjectGrid().getCheckIterator(entity.getLocation(), 1000f, 1000f);
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    if (obj instanceof ShipAPI) {
                        ShipAPI t = (ShipAPI) obj;
                        float dist = Misc.getDistance(entity.getLocation(), t.getLocation());
                        if (dist <= 1000f) {
                            // For owners 0 and 1, a sum of 1 means opposing sides, while same-side
                            // pairs give 0 or 2.
                            if (t.getOwner() + entity.getOwner() == 1 ) {
                                apply(player);
                                active = 3f;
                                return;
                            }
                        }
                    }
                    if (obj instanceof DamagingProjectileAPI) {
                        DamagingProjectileAPI p = (DamagingProjectileAPI) obj;
                        float dist = Misc.getDistance(entity.getLocation(), p.getLocation());
                        // Any opposing projectile within 500 triggers, whatever its damage.
                        if (dist <= 500f) {
                            if (p.getOwner() + entity.getOwner() == 1 ) {
                                apply(player);
                                active = 3f;
                                return;
                            }
                        }
                    }
                }
            }
        }
        private void apply(boolean player) {
            stats.getTimeMult().modifyMult(id,1.2f);
            // The sound plays on every apply call, and apply runs on each active frame.
            Global.getSoundPlayer().playSound("Moci_NT", 1f,1f,entity.getLocation(),entity.getVelocity());
            // Non-player entities clear this id from the engine multiplier instead of slowing it.
            if (player){
                Global.getCombatEngine().getTimeMult().modifyMult(id, worldMult);
                Global.getCombatEngine().maintainStatusForPlayerShip(key,spriteName,"N.T.","时间流速提高",false);
            } else {
                Global.getCombatEngine().getTimeMult().unmodify(id);
            }
        }
        private void unapply(){
            stats.getTimeMult().unmodify(id);
            Global.getCombatEngine().getTimeMult().unmodify(id);
        }
    }
}
