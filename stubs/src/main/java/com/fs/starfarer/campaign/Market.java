// Stand-in for the game's market: its submarkets, each with its own cargo.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

import java.util.ArrayList;
import java.util.List;

public class Market implements MarketAPI {
    public final String id, name;
    public final SectorEntityToken primaryEntity;
    public final List<SubmarketAPI> submarkets = new ArrayList<>();

    public Market(String id, String name, SectorEntityToken primaryEntity) {
        this.id = id;
        this.name = name;
        this.primaryEntity = primaryEntity;
    }

    public static class Submarket implements SubmarketAPI {
        public final String specId;
        public final Cargo cargo = new Cargo();

        public Submarket(String specId) { this.specId = specId; }

        public String getSpecId() { return specId; }
        public CargoAPI getCargo() { return cargo; }
    }

    public void addSubmarket(String specId) { submarkets.add(new Submarket(specId)); }
    public String getId() { return id; }
    public String getName() { return name; }
    public SectorEntityToken getPrimaryEntity() { return primaryEntity; }
    public List<SubmarketAPI> getSubmarketsCopy() { return new ArrayList<>(submarkets); }

    public SubmarketAPI getSubmarket(String specId) {
        for (SubmarketAPI s : submarkets) if (s.getSpecId().equals(specId)) return s;
        return null;
    }
}
