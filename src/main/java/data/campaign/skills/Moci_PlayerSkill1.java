/*
 * Provides a three-level piloted-ship skill: level 1 tags the ship, level 2 raises its ECCM
 * chance, and level 3 attaches a combat listener that briefly doubles the ship's own time.
 * getInstance caches one listener per ship in the ship's custom data, so repeated applies reuse
 * it. Each unpaused frame the listener is idle, active or cooling down. When idle it scans for
 * nearby enemy ships or heavy projectiles, a trigger gives 3 seconds of boost, and 15 seconds of
 * cooldown follow.
 */
package data.campaign.skills;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.LevelBasedEffect.ScopeDescription;
import com.fs.starfarer.api.characters.ShipSkillEffect;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.util.Misc;

import java.util.Iterator;

public class Moci_PlayerSkill1 {

	public static class Level1 implements ShipSkillEffect {

		public void apply(MutableShipStatsAPI stats, HullSize hullSize, String id, float level) {
			// Stats with no ShipAPI entity get no tag, and unapply removes the same tag string.
			if (stats.getEntity() instanceof ShipAPI) {
				ShipAPI ship = (ShipAPI) stats.getEntity();
				ship.addTag("Moci_PlayerIgnoreJammer");
			}
		}

		public void unapply(MutableShipStatsAPI stats, HullSize hullSize, String id) {
			if (stats.getEntity() instanceof ShipAPI) {
				ShipAPI ship = (ShipAPI) stats.getEntity();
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

		public void apply(MutableShipStatsAPI stats, HullSize hullSize, String id, float level) {
			// Flat +1 under the skill id. unapply removes only this modifier, so other sources on
			// the stat stay.
			stats.getEccmChance().modifyFlat(id, 1f);
		}

		public void unapply(MutableShipStatsAPI stats, HullSize hullSize, String id) {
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

        @Override
        public void apply(MutableShipStatsAPI stats, HullSize hullSize, String id, float level) {
            // The returned instance isn't kept, because the listener drives the effect itself and
            // later applies find it in the cache.
            if (stats.getEntity() instanceof ShipAPI) {
                ShipAPI ship = (ShipAPI) stats.getEntity();
                listener.getInstance(ship);
            }
        }

        @Override
        public void unapply(MutableShipStatsAPI stats, HullSize hullSize, String id) {
            // 由单例管理
        }

        @Override
        public String getEffectDescription(float level) {
            return "当周围1000范围内有敌人或500范围内有高威胁弹药时触发效果，获得2倍的时流，持续3秒，冷却15秒。";
        }

        @Override
        public String getEffectPerLevelDescription() {
            return null;
        }

        @Override
        public ScopeDescription getScopeDescription() {
            return ScopeDescription.PILOTED_SHIP;
        }
    }

    /**
     * coldDown and active hold seconds left and drop by the frame amount. id carries the ship id,
     * so each ship's modifiers on the shared engine multiplier stay apart.
     */
    private static class listener implements AdvanceableListener {
        final ShipAPI ship;
        final String id;
        float worldMult;
        final String spriteName;
        float coldDown = 0f;
        float active = 0f;
        Object key = new Object();

        public static listener getInstance (ShipAPI ship) {
            if (ship.getCustomData().containsKey("MociPlayerSkill1Listener")) {
                return (listener) ship.getCustomData().get("MociPlayerSkill1Listener");
            } else {
                // On a cache miss, any listener of this class already on the ship is removed
                // first, so the ship never carries two of them.
                if (ship.hasListenerOfClass(listener.class)) {
                    ship.removeListenerOfClass(listener.class);
                }
                listener newListener = new listener(ship);
                ship.getCustomData().put("MociPlayerSkill1Listener", newListener);
                ship.addListener(newListener);
                return newListener;
            }
        }

        private listener(ShipAPI ship) {
            this.ship = ship;
            this.id = "MociPlayerSkill1_" + ship.getId();
            // Pairs with the ship's 2× in apply, so the product of the two multipliers is 2 × 0.5
            // = 1.
            this.worldMult = 0.5f;
            this.spriteName = Global.getSettings().getSpriteName("icon", "Moci_skill1");
        }

        public void advance(float amount) {
            // Timers count only unpaused combat time.
            if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
                return;
            }
            // Both modifiers are cleared before detaching, so a boost running at death doesn't
            // leave the engine slowed.
            if (!ship.isAlive()) {
                unapply();
                ship.removeListener(this);
                return;
            }


            if (coldDown > 0) {
                coldDown -= amount;
                return;
            }

            boolean player = Global.getCombatEngine().getPlayerShip() == ship;

            // apply reruns every active frame, refreshing the status entry and re-checking who is
            // the player ship. Example: a trigger gives 3 s of boost, and when active reaches 0 or
            // below a 15 s cooldown starts, so scanning resumes about 18 s after the trigger.
            if (active > 0) {
                apply(player);
                active -= amount;
                if (active <= 0) {
                    unapply();
                    coldDown = 15f;
                }
            } else {
                // 检查触发条件
                Iterator<Object> iter = Global.getCombatEngine().getAllObjectGrid().getCheckIterator(ship.getLocation(), 1000f, 1000f);
                // The grid yields nearby candidates, exact distance then decides, and the first
                // match ends the scan.
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    if (obj instanceof ShipAPI) {
                        ShipAPI t = (ShipAPI) obj;
                        float dist = Misc.getDistance(ship.getLocation(), t.getLocation());
                        // For owners 0 and 1, a sum of 1 means opposing sides (0 + 1), while
                        // same-side pairs give 0 or 2. Hulks never trigger.
                        if (dist <= 1000f && (t.getOwner() + ship.getOwner() == 1) && !t.isHulk() ) {
                            Global.getSoundPlayer().playSound("Moci_NT", 1.0f,0.7f,ship.getLocation(),ship.getVelocity());
                            apply(player);
                            active = 3f;
                            return;
                        }
                    }
                    if (obj instanceof DamagingProjectileAPI) {
                        DamagingProjectileAPI p = (DamagingProjectileAPI) obj;
                        float dist = Misc.getDistance(ship.getLocation(), p.getLocation());
                        if (dist <= 500f && p.getOwner() + ship.getOwner() == 1) {
                            float damage = p.getDamageAmount();
                            boolean shouldTrigger = false;
                            boolean isMissile = false;
                            // A projectile with no weapon or no weapon type counts as non-missile
                            // and uses the lower threshold.
                            if (p.getWeapon() != null) {
                                if (p.getWeapon().getType() != null) {
                                    isMissile = p.getWeapon().getType() == WeaponAPI.WeaponType.MISSILE;
                                }
                            }

                            // Example: a 500-damage missile is ignored, while a 200-damage shot
                            // from any other weapon triggers.
                            if (isMissile) {
                                if (damage >= 700f) {
                                    shouldTrigger = true;
                                }
                            } else {
                                if (damage >= 150f) {
                                    shouldTrigger = true;
                                }
                            }

                            if (shouldTrigger) {
                                Global.getSoundPlayer().playSound("Moci_NT", 1.0f,1.0f,ship.getLocation(),ship.getVelocity());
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

            ship.getMutableStats().getTimeMult().modifyMult(id, 2f);

            // Only the player-controlled ship slows the engine and shows the status. Any other
            // ship clears this id from the engine multiplier, which also drops a slowdown set
            // while it was under player control.
            if (player) {
                Global.getCombatEngine().getTimeMult().modifyMult(id, worldMult);
                Global.getCombatEngine().maintainStatusForPlayerShip(key, spriteName, "N.T.", "时间流速提高", false);
            } else {
                Global.getCombatEngine().getTimeMult().unmodify(id);
            }
        }

        private void unapply() {
            ship.getMutableStats().getTimeMult().unmodify(id);
            Global.getCombatEngine().getTimeMult().unmodify(id);
        }
    }
}
