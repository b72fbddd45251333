/*
 * Lets a ship system cycle each weapon in slots whose id contains a shared key between the real
 * weapon and its decorative variants. The first isUsable call groups the ship's weapons per key,
 * shrinks decorative ones to zero size and registers a listener that copies the grouped weapon's
 * aim onto the others each frame. On activation, apply swaps each selected weapon for the next one
 * in its list, hides the old one, restores the new one's sprite size and rebuilds the selected
 * group. unapply re-arms the swap for the next activation.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.loading.WeaponGroupType;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.G;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class Moci_System_RX_93_v2 extends BaseShipSystemScript {
	/**
	 * Substrings matched against slot ids; each key gets its own cycling list in weapons.
	 */
	private static final Set<String> SLOT_KEYS = new HashSet<>();

	static {
		SLOT_KEYS.add("ARM_R_SOURCE");
	}


	/**
	 * Maps a key to the weapons whose slot id contains it; non-decorative weapons are inserted at
	 * index 0 and decorative ones are appended.
	 */
	private final Map<String, List<WeaponAPI>> weapons = new HashMap<>();
	private final Map<WeaponAPI, sizeController> sizeControllers = new HashMap<>();

	/**
	 * Guards init so slots are scanned and the listener added once per script instance; apply
	 * returns early while weapons is empty, so it depends on isUsable having run first.
	 */
	private boolean init = false;
	private void init(ShipAPI ship) {
		for(WeaponAPI weapon : ship.getAllWeapons()){
			List<WeaponAPI> weaponList = null;
			// Only the first matching key is used, so a slot id containing two keys joins just one
			// list.
			for(String key : SLOT_KEYS){
				if(!weapon.getSlot().getId().contains(key)) continue;

				if(weapons.containsKey(key)) {
					weaponList = weapons.get(key);
				}else{
					weaponList = new ArrayList<>();
					weapons.put(key,weaponList);
				}
				break;
			}
			if(weaponList != null) {
				sizeController c = new sizeController(weapon);
				// decorative variants go to the back and start hidden, the real weapon goes first
				if(weapon.getSlot().isDecorative()) {
					weaponList.add(weapon);
					c.hide();
				}else{
					weaponList.add(0, weapon);
				}
				sizeControllers.put(weapon, c);
			}
		}
		ship.addListener(new WeaponSyncListener(weapons, ship));

	}

	private static class WeaponSyncListener implements AdvanceableListener {
        private final ShipAPI ship;
		private final Map<String, List<WeaponAPI>> weapons;
		
		public WeaponSyncListener(Map<String, List<WeaponAPI>> weapons, ShipAPI ship) {
			this.weapons = weapons;
			this.ship = ship;
		}
		
		@Override
		public void advance(float amount) {
			for (List<WeaponAPI> weaponList : weapons.values()) {
				WeaponAPI masterWeapon = null;
				for (WeaponAPI weapon : weaponList) {
					// The master is the first list member currently in a weapon group, which after
					// a swap is the newly added weapon, so the hidden ones follow its aim.
					if (ship.getWeaponGroupFor(weapon) != null) {
						masterWeapon = weapon;
						break;
					}
				}
				if (masterWeapon != null) {
					for (WeaponAPI weapon : weaponList) {
						if (weapon != masterWeapon) {
							weapon.setCurrAngle(masterWeapon.getCurrAngle());
						}
					}
				}
			}
		}
	}

	/**
	 * Set on the first apply call of an activation so the swap runs once even though apply is
	 * called every frame while active; unapply clears it.
	 */
	private boolean done = false;

	@Override
	public void apply(MutableShipStatsAPI stats, String id, ShipSystemStatsScript.State state, float effectLevel) {
		if (stats.getEntity() instanceof ShipAPI) {
			ShipAPI ship = (ShipAPI) stats.getEntity();

			if (weapons.isEmpty()) return;

			if(!done) {
				done = true;

				WeaponGroupAPI g = ship.getSelectedGroupAPI();

				// swap each selected weapon for the next one in its list and rebuild the group
				Set<WeaponAPI> remove = new HashSet<>();
				Set<WeaponAPI> add = new HashSet<>();
				if( g != null) {
					if (g.getType() == WeaponGroupType.LINKED) {
						for (WeaponAPI w : g.getWeaponsCopy()) {
							WeaponAPI change = null;
							for (List<WeaponAPI> ws : weapons.values()) {
								if (!ws.contains(w)) continue;
								int i = ws.indexOf(w);
								i++;
								// Wraps around, so in a list of three, index 2 advances to 0 and
								// repeated activations cycle through every member.
								if (i == ws.size()) i = 0;
								change = ws.get(i);
								break;
							}

							if (change != null) {
								add.add(change);
								remove.add(w);
								sizeControllers.get(change).reset();
								sizeControllers.get(w).hide();
							}
						}
					} else {
						// For a non-linked group only the active weapon is swapped.
						WeaponAPI w = g.getActiveWeapon();

						for (List<WeaponAPI> ws : weapons.values()) {
							if (!ws.contains(w)) continue;
							int i = ws.indexOf(w);
							i++;
							if (i == ws.size()) i = 0;
							WeaponAPI change = ws.get(i);
							add.add(change);
							remove.add(w);
							sizeControllers.get(change).reset();
							sizeControllers.get(w).hide();
						}
					}

					// Every weapon of the old group is removed from all groups; kept weapons and
					// their replacements then go into one new group, so replacements take the
					// place of the removed ones.
					G group = new G();
					for (WeaponAPI w : g.getWeaponsCopy()) {
						ship.removeWeaponFromGroups(w);
						if (remove.contains(w)) continue;
						group.addWeaponAPI(w);
					}
					for (WeaponAPI w : add) {
						group.addWeaponAPI(w);
					}

					((Ship) ship).addGroup(group);

					List<WeaponGroupAPI> weaponGroups = ship.getWeaponGroupsCopy();
					// If the old group object is still among the ship's groups, its index is
					// selected again; otherwise the selection is left unchanged.
					int groupIndex = weaponGroups.indexOf(g);
					if (groupIndex != -1) {
						ship.giveCommand(ShipCommand.SELECT_GROUP, null, groupIndex);
					}
				}
			}
		}
	}

	@Override
	public void unapply(MutableShipStatsAPI stats, String id) {
		done = false;
	}

	@Override
	public String getInfoText(ShipSystemAPI system, ShipAPI ship) {
		if (!isUsable(system, ship)) {
			return "未选择有效武器";
		}
		return "就绪";
	}

	@Override
	public boolean isUsable(ShipSystemAPI system, ShipAPI ship) {
		// The first query also builds the slot lists, since the ship is only available here.
		if(!init){
			init = true;
			init(ship);
		}

		if (weapons.isEmpty()) return false;

		WeaponGroupAPI g = ship.getSelectedGroupAPI();

		if( g != null) {
			if(g.getType() == WeaponGroupType.LINKED) {
				for (WeaponAPI w : g.getWeaponsCopy()){
					for(List<WeaponAPI> ws : weapons.values()) {
						if (ws.contains(w)) {
							return true;
						}
					}
				}
			}else{
				WeaponAPI w = g.getActiveWeapon();
				for(List<WeaponAPI> ws : weapons.values()){
					if(ws.contains(w)){
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Records a weapon's original main and barrel sprite sizes at construction so hide can shrink
	 * them to zero and reset can restore them.
	 */
	private static class sizeController{
		final WeaponAPI weapon;
		Vector2f mainSize = null;
		Vector2f barrelSize = null;

		private sizeController(WeaponAPI weapon) {
			this.weapon = weapon;
			SpriteAPI sprite = weapon.getSprite();
			if(sprite != null){
				mainSize = new Vector2f(sprite.getWidth(), sprite.getHeight());
			}
			sprite = weapon.getBarrelSpriteAPI();
			if(sprite != null){
				barrelSize = new Vector2f(sprite.getWidth(), sprite.getHeight());
			}
		}

		public void reset(){
			weapon.getSprite().setWidth(mainSize.x);
			weapon.getSprite().setHeight(mainSize.y);
			// A barrel size exists only if the weapon had a barrel sprite when the controller was
			// built.
			if(barrelSize != null) {
				weapon.getBarrelSpriteAPI().setWidth(barrelSize.x);
				weapon.getBarrelSpriteAPI().setHeight(barrelSize.y);
			}
		}

		public void hide(){
			weapon.getSprite().setWidth(0);
			weapon.getSprite().setHeight(0);
			if(barrelSize != null) {
				weapon.getBarrelSpriteAPI().setWidth(0);
				weapon.getBarrelSpriteAPI().setHeight(0);
			}
		}
	}
}
