// Stand-in for the game's cargo: stacks of commodities, weapons, fighter wings and special items, credits, and the ships it holds.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.util.MutableValue;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class Cargo implements CargoAPI {
    public enum Kind { COMMODITY, WEAPON, FIGHTER, SPECIAL }

    public final List<Stack> stacks = new ArrayList<>();
    public final MutableValue credits = new MutableValue(0f);
    /** the ships: the fleet's own for a fleet's cargo, else mothballed ones kept here */
    public FleetDataAPI fleetData;

    public static class Stack implements CargoStackAPI {
        public final Kind kind;
        /** the commodity, weapon or wing id; null for a special item */
        public final String weaponId;
        public final SpecialItemData special;
        public float size;
        private SpecialItemPlugin plugin;

        public Stack(String weaponId, float size) {
            this(Kind.WEAPON, weaponId, null, size);
        }

        public Stack(Kind kind, String id, SpecialItemData special, float size) {
            this.kind = kind;
            this.weaponId = id;
            this.special = special;
            this.size = size;
        }

        boolean same(Kind kind, String id, SpecialItemData special) {
            return this.kind == kind && (special != null ? special.equals(this.special) : id.equals(weaponId));
        }

        public boolean isWeaponStack() { return kind == Kind.WEAPON; }
        public WeaponSpecAPI getWeaponSpecIfWeapon() { return isWeaponStack() ? Global.getSettings().getWeaponSpec(weaponId) : null; }
        public boolean isSpecialStack() { return kind == Kind.SPECIAL; }
        public SpecialItemData getSpecialDataIfSpecial() { return special; }
        public float getSize() { return size; }

        /** The special item's plugin, made for this stack from its spec. */
        public SpecialItemPlugin getPlugin() {
            if (plugin == null && special != null) {
                SpecialItemSpecAPI spec = Global.getSettings().getSpecialItemSpec(special.getId());
                if (spec != null) plugin = spec.getNewPluginInstance(this);
            }
            return plugin;
        }

        public String getDisplayName() {
            if (kind == Kind.SPECIAL) return getPlugin() == null ? special.toString() : getPlugin().getName();
            if (kind == Kind.COMMODITY) {
                CommoditySpecAPI spec = Global.getSettings().getCommoditySpec(weaponId);
                return spec == null ? weaponId : spec.getName();
            }
            // A weapon or fighter stack is named by its bare id here, while the game shows the
            // weapon's or wing's name from its spec.
            return weaponId;
        }

        public String toString() { return (special != null ? special.toString() : weaponId) + " x" + Math.round(size); }
    }

    private Stack add(Kind kind, String id, SpecialItemData special, float count) {
        for (Stack s : stacks) {
            if (s.same(kind, id, special)) {
                s.size += count;
                return s;
            }
        }
        Stack s = new Stack(kind, id, special, count);
        stacks.add(s);
        return s;
    }

    private float remove(Kind kind, String id, float count) {
        for (Stack s : new ArrayList<>(stacks)) {
            if (!s.same(kind, id, null)) continue;
            float taken = Math.min(count, s.size);
            s.size -= taken;
            if (s.size <= 0) stacks.remove(s);
            return taken;
        }
        return 0f;
    }

    public void addWeapons(String weaponId, int count) { add(Kind.WEAPON, weaponId, null, count); }

    /** Takes one weapon out, if there is one. */
    public boolean removeWeapon(String weaponId) { return remove(Kind.WEAPON, weaponId, 1) > 0; }

    public void addFighters(String wingId, int count) { add(Kind.FIGHTER, wingId, null, count); }
    public void addCommodity(String commodityId, float quantity) { add(Kind.COMMODITY, commodityId, null, quantity); }
    public void removeCommodity(String commodityId, float quantity) { remove(Kind.COMMODITY, commodityId, quantity); }
    public void addSpecial(SpecialItemData data, float quantity) { add(Kind.SPECIAL, null, data, quantity); }

    public float getCommodityQuantity(String commodityId) {
        for (Stack s : stacks) if (s.same(Kind.COMMODITY, commodityId, null)) return s.size;
        return 0f;
    }

    /** Moves count items of the stack into the other cargo (all of it for count <= 0); returns the stack they joined there. */
    public Stack moveTo(Stack s, float count, Cargo to) {
        float n = count <= 0 ? s.size : Math.min(count, s.size);
        s.size -= n;
        if (s.size <= 0) stacks.remove(s);
        return to.add(s.kind, s.weaponId, s.special, n);
    }

    public List<CargoStackAPI> getStacksCopy() { return new ArrayList<>(stacks); }
    public void removeStack(CargoStackAPI stack) { stacks.remove(stack); }
    public boolean isEmpty() { return stacks.isEmpty(); }
    public MutableValue getCredits() { return credits; }

    public FleetDataAPI getFleetData() {
        if (fleetData == null) fleetData = new CampaignFleet("neutral").getFleetData();
        return fleetData;
    }

    public void addMothballedShip(FleetMemberType type, String variantOrWingId, String optionalName) {
        // The member type is ignored here, so a fighter wing id goes through the same variant
        // lookup as a ship. The game makes a wing member for FleetMemberType.FIGHTER_WING.
        FleetMember m = new FleetMember(((Settings) Global.getSettings()).getVariant(variantOrWingId));
        m.mothballed = true;
        if (optionalName != null) m.shipName = optionalName;
        getFleetData().addFleetMember(m);
    }
}
