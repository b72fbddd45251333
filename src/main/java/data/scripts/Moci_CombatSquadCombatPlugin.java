/*
 * On each unpaused frame, finds live non-fighter ships with the squad hullmod and a non-default
 * captain that have not been handled yet. It spawns their wingmen beside them through the owner's
 * fleet manager. Every handled ship enters the squads map once, even when no wingman could be
 * spawned, so no ship is processed twice. The same frame then checks every tracked wingman and
 * withdraws it when its mothership is no longer alive or its CR falls below the squad threshold.
 */
package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.Moci_CombatSquadOfficierManager;
import data.hullmods.Moci_CombatSquadPilotConfig;
import data.hullmods.Moci_CombatSquadV2;
import data.hullmods.Moci_CustomWingmanManager;
import data.hullmods.Moci_PilotManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

/**
 * 作战小队战斗插件（每场战斗由 Moci_CombatSquadV2 注册一次）
 * 为每艘已部署、安装作战小队船插且有军官的舰船，在其身旁生成编队僚机：
 * 使用编队配置中的变体，或指派的自定义僚机舰船；机师作为舰长，僚机使用僚机AI。
 * 僚机CR低于阈值或母舰被击毁时撤退。
 */
public class Moci_CombatSquadCombatPlugin extends BaseEveryFrameCombatPlugin {

    private static final String HULLMOD_ID = "Moci_CombatSquad";

    // 母舰 -> 其僚机
    private final Map<ShipAPI, List<ShipAPI>> squads = new HashMap<>();

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null || engine.isPaused()) return;

        // Iterates over a copy because spawning wingmen adds ships to the engine's list during the
        // loop.
        for (ShipAPI ship : new ArrayList<>(engine.getShips())) {
            if (squads.containsKey(ship) || !ship.isAlive() || ship.isFighter()) continue;
            if (ship.getVariant() == null || !ship.getVariant().hasHullMod(HULLMOD_ID)) continue;
            PersonAPI captain = ship.getCaptain();
            if (captain == null || captain.isDefault()) continue;
            squads.put(ship, spawnSquad(engine, ship, captain));
        }

        for (Map.Entry<ShipAPI, List<ShipAPI>> entry : squads.entrySet()) {
            for (ShipAPI wingman : new ArrayList<>(entry.getValue())) {
                // Dead wingmen are skipped but stay in their list.
                if (!wingman.isAlive()) continue;
                if (!entry.getKey().isAlive() || wingman.getCurrentCR() < Moci_CombatSquadV2.CR_RETREAT_THRESHOLD) {
                    // 撤退：离开战场
                    engine.getFleetManager(wingman.getOwner()).removeDeployed(wingman, true);
                    engine.removeEntity(wingman);
                    entry.getValue().remove(wingman);
                }
            }
        }
    }

    /**
     * 在母舰两侧生成僚机
     */
    private List<ShipAPI> spawnSquad(CombatEngineAPI engine, ShipAPI mothership, PersonAPI commander) {
        List<ShipAPI> wingmen = new ArrayList<>();
        List<Moci_CombatSquadOfficierManager.SquadMember> config = Moci_CombatSquadV2.getSquadConfig(mothership);
        // A ship without a squad configuration still gets an empty entry in squads.
        if (config == null) return wingmen;

        String commanderId = commander.getId();
        // In fixed officer mode, the officers list replaces the per-commander pilots, and slots
        // past its size get no pilot; otherwise pilots are read from campaign data whenever a
        // sector exists.
        boolean persistent = Global.getSector() != null;
        // 固定军官模式：僚机舰长为编队配置的标准军官
        List<PersonAPI> officers = Moci_CombatSquadPilotConfig.isPilotSystemEnabled() && !Moci_CombatSquadPilotConfig.useDynamicPilots()
                ? Moci_CombatSquadOfficierManager.getSquadByMemberId(mothership.getFleetMember(), mothership.getHullSpec()) : null;
        CombatFleetManagerAPI fleetManager = engine.getFleetManager(mothership.getOwner());
        // Deployment messages are hidden while wingmen spawn, and the previous setting is restored
        // afterwards.
        boolean wasSuppressed = fleetManager.isSuppressDeploymentMessages();
        fleetManager.setSuppressDeploymentMessages(true);

        int index = 0;
        for (Moci_CombatSquadOfficierManager.SquadMember squadMember : config) {
            // index runs across all config entries, so 2 of one variant and 1 of another give
            // slots 0, 1 and 2, matching the pilot and custom ship slot indices.
            for (int n = 0; n < squadMember.count; n++, index++) {
                // A custom ship stored for this slot replaces the configured variant.
                FleetMemberAPI member = Moci_CustomWingmanManager.getStoredCustomShip(commanderId, index);
                if (member == null) {
                    member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, squadMember.variantId);
                }
                PersonAPI pilot = officers == null ? Moci_PilotManager.getPilot(commanderId, index, persistent)
                        : index < officers.size() ? officers.get(index) : null;
                PersonAPI storedCaptain = member.getCaptain();
                // Without a pilot, the member keeps whatever captain it already had.
                if (pilot != null) {
                    member.setCaptain(pilot);
                }

                // 左右交替排列在母舰两侧
                float side = index % 2 == 0 ? 90f : -90f;
                Vector2f loc = Misc.getUnitVectorAtDegreeAngle(mothership.getFacing() + side);
                // Example with collision radius 100: slots 0 and 1 sit 250 out on opposite sides,
                // and slots 2 and 3 sit at 400, each pair 150 further out than the last.
                loc.scale(mothership.getCollisionRadius() + 150f * (index / 2 + 1));
                Vector2f.add(loc, mothership.getLocation(), loc);

                ShipAPI wingman = fleetManager.spawnFleetMember(member, loc, mothership.getFacing(), Moci_CombatSquadV2.TRAVEL_DRIVE_DURATION);
                // 舰船生成后恢复原舰长：存储的自定义僚机归还时保持原样
                member.setCaptain(storedCaptain);
                // A failed spawn is skipped only after the stored captain has been put back.
                if (wingman == null) continue;
                // Replaces the spawned ship's AI so it escorts this mothership.
                wingman.setShipAI(new Moci_CombatSquadAIV2(wingman, mothership));
                wingmen.add(wingman);
            }
        }

        fleetManager.setSuppressDeploymentMessages(wasSuppressed);
        return wingmen;
    }
}
