// Stand-in for the launcher's campaign commands: each a few lines calling the stand-in sector, dialog, picker, intel screen, custom start, skills, battle end and a static method.
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.campaign.Battle;
import com.fs.starfarer.campaign.CampaignFleet;
import com.fs.starfarer.campaign.Cargo;
import com.fs.starfarer.campaign.Entity;
import com.fs.starfarer.campaign.InteractionDialog;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.StarSystem;
import com.fs.starfarer.campaign.rules.Rules;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.loading.SkillSpec;
import com.fs.starfarer.ui.IntelScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CampaignCommands {
    final Launcher launcher;
    InteractionDialog dialog;
    final IntelScreen intel = new IntelScreen();

    CampaignCommands(Launcher launcher) {
        this.launcher = launcher;
    }

    static Sector sector() { return (Sector) Global.getSector(); }

    static String rest(String[] a, int from) { return String.join(" ", Arrays.asList(a).subList(from, a.length)); }

    /** Runs a campaign command; false when the command is not one of these. */
    boolean run(String[] a) throws Exception {
        switch (a[0]) {
            case "sector":
                for (int i = 0; i < Math.round(Float.parseFloat(a[1]) * Sector.SECONDS_PER_DAY); i++) sector().advance(1f);
                printSector();
                return true;
            case "dialog":
                dialog = new InteractionDialog(a.length > 1 ? entity(a[1]) : null);
                if (dialog.target != null) { // the player's fleet is at the entity
                    sector().playerFleet.system = ((Entity) dialog.target).system;
                    sector().playerFleet.location.set(dialog.target.getLocation());
                }
                System.out.println("dialog with " + (dialog.target == null ? "nobody" : dialog.target));
                dialog.open();
                return true;
            case "option":
                dialog.select(a[1]);
                return true;
            case "rule":
                System.out.println("rule " + rest(a, 1) + " -> " + Rules.command("launcher", Rules.tokens(rest(a, 1)), dialog, dialog.memoryMap));
                dialog.printOptions();
                return true;
            case "pick":
                dialog.picker.pick(Arrays.asList(a).subList(1, a.length));
                return true;
            case "intel":
                for (IntelInfoPlugin i : sector().intel) if (i.getClass().getSimpleName().equals(a[1]) || i.getClass().getName().equals(a[1])) intel.show(i);
                return true;
            case "press":
                intel.press(Integer.parseInt(a[1]));
                return true;
            case "type":
                intel.type(Integer.parseInt(a[1]), rest(a, 2));
                return true;
            case "customstart":
                Game.customStart(a[1]);
                System.out.println("custom start " + a[1] + ": free start " + exerelin.campaign.ExerelinSetupData.getInstance().freeStart
                        + ", faction " + exerelin.campaign.PlayerFactionStore.getPlayerFactionIdNGC());
                printPlayer();
                return true;
            case "skill": {
                Person player = (Person) Global.getSector().getPlayerPerson();
                player.stats.setSkillLevel(a[1], Float.parseFloat(a[2]));
                System.out.println("player skill " + a[1] + " level " + a[2]);
                if (launcher.engine != null && launcher.engine.playerShip != null) {
                    List<String> applied = SkillSpec.applyShipSkills(player, launcher.engine.playerShip);
                    System.out.println("  player ship: effects " + applied + ", tags " + launcher.engine.playerShip.getTags());
                }
                return true;
            }
            case "endcombat": {
                Battle b = new Battle(launcher.engine, a.length > 1 ? (CampaignFleet) entity(a[1]) : null);
                System.out.println("battle ended: the player " + (b.playerWon ? "won" : "lost") + ", deployed " + b.playerDeployed.size()
                        + " of the fleet's ships; telling " + sector().listeners.size() + " listeners");
                b.tellListeners();
                System.out.println("loot " + b.loot() + "; player cargo " + b.player.cargo.stacks);
                return true;
            }
            case "call": { // a static method, as a console runs it, with its arguments (true/false for a boolean)
                int dot = a[1].lastIndexOf('.');
                for (java.lang.reflect.Method m : Class.forName(a[1].substring(0, dot)).getMethods()) {
                    if (!m.getName().equals(a[1].substring(dot + 1)) || m.getParameterCount() != a.length - 2) continue;
                    Object[] args = new Object[a.length - 2];
                    for (int i = 0; i < args.length; i++) args[i] = m.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(a[i + 2]) : a[i + 2];
                    System.out.println(a[1] + " -> " + m.invoke(null, args));
                    return true;
                }
                throw new IllegalArgumentException("no method " + a[1]);
            }
            default:
                return false;
        }
    }

    static SectorEntityToken entity(String id) {
        for (StarSystem s : sector().systems) for (SectorEntityToken e : s.getAllEntities()) if (e.getId().equals(id)) return e;
        throw new IllegalArgumentException("no entity " + id);
    }

    static void printPlayer() {
        CampaignFleet f = sector().playerFleet;
        List<String> members = new ArrayList<>();
        for (FleetMember m : f.members) members.add(m.getHullId() + (m.captain.isDefault() ? "" : " (" + m.captain.getNameString() + ")"));
        List<String> officers = new ArrayList<>();
        for (com.fs.starfarer.api.characters.PersonAPI o : f.officers) officers.add(o.getNameString() + " level " + o.getStats().getLevel());
        System.out.println("player fleet: " + members);
        System.out.println("  officers " + officers + ", player skills " + f.commander.stats.skills);
        System.out.println("  cargo " + f.cargo.stacks + ", credits " + Math.round(f.cargo.credits.get()));
    }

    /** The clock, the player, the factions' relations and each system with its entities, storage, scripts and fleets. */
    static void printSector() {
        Sector s = sector();
        System.out.printf("day %.1f%n", s.getClock().getElapsedDaysSince(0));
        if (s.playerFleet != null) printPlayer();
        List<String> rel = new ArrayList<>();
        for (Map.Entry<String, Float> e : s.relations.entrySet()) {
            String[] p = e.getKey().split("\\|");
            rel.add(p[0] + "/" + p[1] + " " + s.getFaction(p[0]).getRelationshipLevel(p[1]));
        }
        System.out.println("relations " + rel);
        for (StarSystem sys : s.systems) {
            System.out.printf("system %s at (%.0f, %.0f), %s, tags %s, star %s, centre %s%n", sys.name, sys.location.x, sys.location.y, sys.type, sys.tags,
                    sys.star == null ? "none" : sys.star.getId(), sys.center == null ? "none" : sys.center.getId());
            for (SectorEntityToken e : sys.entities) {
                System.out.printf("  %s at (%.0f, %.0f)%n", e, e.getLocation().x, e.getLocation().y);
                if (e.getMarket() == null) continue;
                for (SubmarketAPI sub : e.getMarket().getSubmarketsCopy()) {
                    Cargo c = (Cargo) sub.getCargo();
                    List<String> ships = new ArrayList<>();
                    for (FleetMemberAPI m : c.getFleetData().getMembersListCopy()) ships.add(m.getVariant().getHullVariantId() + (m.isMothballed() ? " (mothballed)" : ""));
                    System.out.println("    " + sub.getSpecId() + ": " + c.stacks + ", ships " + ships);
                }
            }
            System.out.println("  scripts " + names(sys.scripts) + ", " + sys.fleets.size() + " fleets");
            for (CampaignFleet f : sys.fleets) {
                float pts = 0;
                for (FleetMember m : f.members) pts += Math.max(1f, m.getHullSpec().getSuppliesToRecover());
                System.out.printf("    %s %s, %d ships (%.0f points) at (%.0f, %.0f): %s; memory %s; drops %s; scripts %s%n", f.id, f.name, f.members.size(), pts,
                        f.location.x, f.location.y, f.action(), f.memory.data, f.drops, names(f.scripts));
            }
        }
        System.out.println("sector scripts " + names(s.scripts));
        System.out.println("listeners " + names(s.listeners) + ", typed listeners " + names(s.typedListeners));
        System.out.println("intel " + names(s.intel));
        System.out.println("memory " + s.memory.data.keySet() + ", persistent data " + s.persistentData.keySet());
    }

    static List<String> names(List<?> objects) {
        List<String> out = new ArrayList<>();
        for (Object o : objects) out.add(o.getClass().getSimpleName());
        return out;
    }
}
