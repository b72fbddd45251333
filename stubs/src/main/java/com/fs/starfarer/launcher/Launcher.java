// Stand-in for the game's launcher: starts the stand-in game with the mod, then runs a scenario one command a line.
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.HullModEffect;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.campaign.CampaignFleet;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.loading.HullSpec;
import com.fs.starfarer.loading.Variant;
import com.fs.starfarer.loading.WeaponSlot;
import com.fs.starfarer.combat.systems.LaunchBay;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.sound.SoundPlayer;
import com.fs.starfarer.loading.HullModSpec;
import com.fs.starfarer.ui.TooltipText;

import org.magiclib.subsystems.MagicSubsystem;
import org.magiclib.subsystems.MagicSubsystemsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Launcher {
    final List<Ship> ships = new ArrayList<>();
    final List<FleetMember> members = new ArrayList<>();
    CombatEngine engine;
    final CampaignCommands campaign = new CampaignCommands(this);

    public static void main(String[] args) throws Exception {
        Game.load(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(
                args.length > 0 ? new FileInputStream(args[0]) : System.in, StandardCharsets.UTF_8));
        Launcher l = new Launcher();
        String line;
        while ((line = in.readLine()) != null) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            try {
                l.run(line.split("\\s+"));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    static Weapon weapon(Ship s, String slot) {
        Weapon w = s.weapon(slot);
        if (w == null) throw new IllegalArgumentException("no weapon in slot " + slot);
        return w;
    }

    /** A ship's modules join the numbered ships after it. */
    void addModules(Ship s) {
        for (ShipAPI m : s.modules) {
            ships.add((Ship) m);
            System.out.println("ship " + ships.size() + ": module " + m.getHullSpec().getHullId() + " on slot " + m.getStationSlot().getId());
        }
    }

    Ship ship(String n) {
        return ships.get(Integer.parseInt(n) - 1);
    }

    void run(String[] a) throws Exception {
        switch (a[0]) {
            case "combat":
                engine = Game.combat();
                ships.clear();
                System.out.println("battle started");
                break;
            case "ship": {
                List<String> mods = new ArrayList<>();
                Map<String, String> weapons = new LinkedHashMap<>();
                int i = 3;
                for (; i < a.length && !a[i].equals("at"); i++) {
                    if (a[i].startsWith("+")) mods.add(a[i].substring(1));
                    else if (a[i].contains("=")) weapons.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
                }
                Ship s = Game.ship(a[2], a[1].equals("enemy") ? 1 : 0, mods, weapons);
                if (i < a.length) {
                    s.location.set(Float.parseFloat(a[i + 1]), Float.parseFloat(a[i + 2]));
                    if (i + 3 < a.length) s.facing = Float.parseFloat(a[i + 3]);
                }
                ships.add(s);
                System.out.println("ship " + ships.size() + ": " + s.hull.hullId + " (" + s.variant.variantId + "), " + a[1]);
                addModules(s);
                break;
            }
            case "flagship":
                engine.playerShip = ship(a[1]);
                ship(a[1]).setShipAI(null);
                System.out.println("the player pilots ship " + a[1]);
                break;
            case "target":
                ship(a[1]).setShipTarget(ship(a[2]));
                System.out.println("ship " + a[1] + " targets ship " + a[2]);
                break;
            case "system":
                ship(a[1]).useSystem();
                System.out.println("ship " + a[1] + " uses its system");
                break;
            case "vent":
                ship(a[1]).giveCommand(com.fs.starfarer.api.combat.ShipCommand.VENT_FLUX, null, 0);
                System.out.println("ship " + a[1] + " vents");
                break;
            case "mouse":
                ship(a[1]).mouseTarget.set(Float.parseFloat(a[2]), Float.parseFloat(a[3]));
                System.out.println("ship " + a[1] + "'s mouse points at (" + a[2] + ", " + a[3] + ")");
                break;
            case "fire": {
                Weapon w = weapon(ship(a[1]), a[2]);
                w.fireTime = Float.parseFloat(a[3]);
                System.out.println("ship " + a[1] + " fires " + w.getId() + " for " + a[3] + " s");
                break;
            }
            case "launch":
                engine.launch(ship(a[1]));
                for (LaunchBay bay : ship(a[1]).bays) {
                    if (bay.wing == null) continue;
                    for (ShipAPI f : bay.wing.members) {
                        if (!ships.contains(f)) ships.add((Ship) f);
                        System.out.println("ship " + (ships.indexOf(f) + 1) + ": fighter " + f.getHullSpec().getHullId() + " of " + bay.wing.spec.id);
                    }
                }
                break;
            case "advance": {
                int frames = Math.round(Float.parseFloat(a[1]) * 60f);
                for (int f = 0; f < frames; f++) {
                    engine.advance(1f / 60f);
                    for (ShipAPI s : engine.ships) {
                        if (ships.contains(s)) continue;
                        ships.add((Ship) s);
                        System.out.printf("ship %d: %s joins the battle at %.1f s, %s%n", ships.size(), s.getHullSpec().getHullId(), engine.elapsed,
                                s.getOwner() == 0 ? "player" : "enemy");
                    }
                }
                System.out.printf("advanced %s s (%d frames)%n", a[1], frames);
                break;
            }
            case "damage": {
                Ship t = ship(a[1]);
                List<String> rest = Arrays.asList(a);
                boolean shield = rest.contains("shield");
                if (shield && t.shield != null) t.shield.toggleOn();
                Ship from = rest.contains("from") ? ship(a[rest.indexOf("from") + 1]) : null;
                CombatEngine.Result r = engine.applyDamage(null, t, null, Float.parseFloat(a[2]), DamageType.valueOf(a[3]), 0f, !shield, false, from);
                System.out.printf("ship %s took %.1f to shields (as flux), %.1f to armour, %.1f to hull; hull %.1f/%.1f%n",
                        a[1], r.shields, r.armor, r.hull, t.hitpoints, t.maxHitpoints);
                break;
            }
            case "newgame":
                Game.newGame();
                members.clear();
                System.out.println("new game: a sector and the player's fleet");
                break;
            case "loadgame":
                if (Game.plugin != null) Game.plugin.onGameLoad(false);
                System.out.println("game loaded" + (Game.plugin == null ? " (no mod plugin in the build)" : ""));
                break;
            case "member": {
                FleetMember m = Game.member(a[1], a.length > 3 && a[2].equals("officer") ? Integer.parseInt(a[3]) : 0);
                for (String mod : a) if (mod.startsWith("+")) m.variant.addMod(mod.substring(1)); // as its variant has them, without a refit
                members.add(m);
                System.out.println("member " + members.size() + ": " + m.variant.variantId + (m.captain.isDefault() ? "" : ", officer level " + a[3])
                        + (String.join(" ", a).contains(" +") ? ", hullmods " + m.variant.hullMods : ""));
                break;
            }
            case "deploy": {
                Ship s = Game.deploy(members.get(Integer.parseInt(a[1]) - 1), 0);
                if (a.length > 4 && a[2].equals("at")) s.location.set(Float.parseFloat(a[3]), Float.parseFloat(a[4]));
                ships.add(s);
                System.out.println("ship " + ships.size() + ": " + s.hull.hullId + " (member " + a[1] + ")");
                addModules(s);
                break;
            }
            case "refit": {
                FleetMember m = members.get(Integer.parseInt(a[1]) - 1);
                List<String> returned = new ArrayList<>();
                Ship s = Game.refit(m, a[2], returned);
                System.out.println("member " + a[1] + " refitted (" + a[2] + "), weapons back to cargo " + returned);
                variant(m.variant, s);
                break;
            }
            case "ai": {
                Ship s = ship(a[1]);
                s.setShipAI(makeAI(a));
                System.out.println("ship " + a[1] + " is driven by " + s.ai.getClass().getSimpleName());
                break;
            }
            case "report":
                if (a.length > 1) report(ship(a[1]), a[1]);
                else report();
                break;
            case "describe":
                describe(a[1], a.length > 2 ? ship(a[2]) : null);
                break;
            default:
                if (!campaign.run(a)) System.out.println("unknown command: " + a[0]);
        }
    }

    /**
     * An AI made by its class's constructor, or by a static method after '/', from ship n, the other ships named
     * and a weapon given as ship:slot; the ship's AI flags and config fill those parameters.
     */
    ShipAIPlugin makeAI(String[] a) throws Exception {
        Ship s = ship(a[1]);
        List<Object> shipArgs = new ArrayList<>(Collections.singletonList(s));
        Weapon weapon = null;
        for (int i = 3; i < a.length; i++) {
            if (a[i].contains(":")) weapon = weapon(ship(a[i].split(":")[0]), a[i].split(":")[1]);
            else shipArgs.add(ship(a[i]));
        }
        String[] name = a[2].split("/");
        Class<?> c = Class.forName(name[0]);
        List<java.lang.reflect.Executable> made = new ArrayList<>(Arrays.asList(c.getConstructors()));
        for (java.lang.reflect.Method m : c.getMethods()) if (name.length > 1 && m.getName().equals(name[1])) made.add(m);
        for (java.lang.reflect.Executable e : made) {
            if (name.length > 1 && e instanceof java.lang.reflect.Constructor) continue;
            Iterator<Object> ships = shipArgs.iterator();
            List<Object> args = new ArrayList<>();
            for (Class<?> t : e.getParameterTypes()) {
                if (t == ShipAPI.class && ships.hasNext()) args.add(ships.next());
                else if (t == ShipwideAIFlags.class) args.add(s.aiFlags);
                else if (t == ShipAIConfig.class) args.add(s.ai == null ? new ShipAIConfig() : s.ai.getConfig());
                else if (t == WeaponAPI.class) args.add(weapon);
                else break;
            }
            if (args.size() != e.getParameterCount() || ships.hasNext()) continue;
            Object ai = e instanceof java.lang.reflect.Method ? ((java.lang.reflect.Method) e).invoke(null, args.toArray())
                    : ((java.lang.reflect.Constructor<?>) e).newInstance(args.toArray());
            return (ShipAIPlugin) ai;
        }
        throw new IllegalArgumentException("no constructor or method of " + a[2] + " takes those ships");
    }

    void report(Ship s, String n) {
        System.out.printf("ship %s: %s, %s, %s%s%n", n, s.hull.hullId, s.owner == 0 ? "player" : "enemy", s.isAlive() ? "alive" : "hulk",
                engine.ships.contains(s) ? "" : ", removed from the battle");
        System.out.printf("  hull %.1f/%.1f, armour %.1f of %.1f (cell max %.2f), flux %.1f (hard %.1f) of %.1f, CR %.2f%n",
                s.hitpoints, s.maxHitpoints, s.armor.getTotal(), s.armor.getMaxArmorInCell() * s.armor.getGrid().length * s.armor.getGrid()[0].length,
                s.armor.getMaxArmorInCell(), s.flux.getCurrFlux(), s.flux.getHardFlux(), s.flux.getMaxFlux(), s.cr);
        System.out.printf("  overloaded %s%s, venting %s, phased %s%s%s, system %s%n", s.flux.isOverloaded(),
                s.overloadColor == null ? "" : String.format(" (colour %d, %d, %d)", s.overloadColor.getRed(), s.overloadColor.getGreen(), s.overloadColor.getBlue()),
                s.flux.isVenting(), s.phased,
                s.controlsLocked ? ", controls locked" : "", s.landingOn == null ? "" : ", landing on " + ((Ship) s.landingOn).id,
                s.system == null ? "none" : s.system.getId() + " " + s.system.getState() + (s.isShipSystemDisabled() ? " (disabled)" : "")
                        + ", uses " + (s.system.getAmmo() == Integer.MAX_VALUE ? "unlimited" : s.system.getAmmo())
                        + (s.system instanceof DroneLauncherShipSystemAPI ? ", drone orders " + ((DroneLauncherShipSystemAPI) s.system).getDroneOrders() : "")
                        + (s.phaseCloak == null ? "" : ", phase cloak " + s.phaseCloak.getId() + " " + s.phaseCloak.getState()));
        System.out.printf("  %s, collision %s, alpha %.2f, mass %.0f, time mult %.2f, AI %s, location (%.0f, %.0f) facing %.0f%n", s.id, s.collisionClass, s.alphaMult * s.extraAlphaMult * s.systemAlphaMult, s.mass,
                s.stats.getTimeMult().getModifiedValue(), s.ai == null ? "none" : s.ai.getClass().getSimpleName()
                        + (s.ai.getConfig().personalityOverride == null ? "" : " personality " + s.ai.getConfig().personalityOverride),
                s.location.x, s.location.y, s.facing);
        System.out.printf("  sprite %.0fx%.0f colour %s, covers %s%n", s.sprite.width, s.sprite.height, colour(s.sprite.color), coverSizes(s));
        System.out.printf("  engines%s%s%s%s%s%n", s.engines.isAccelerating() ? " accelerating" : "", s.engines.isTurningLeft() || s.engines.isTurningRight() ? " turning" : "",
                s.engines.isFlamingOut() ? " flaming out" : s.engines.isFlamedOut() ? " flamed out" : "", s.engines.allDisabled() ? " all disabled" : "",
                String.format(", velocity (%.0f, %.0f) speed %.0f, angular velocity %.0f", s.velocity.x, s.velocity.y, s.velocity.length(), s.angularVelocity));
        if (org.magiclib.util.MagicUI.lastBars.containsKey(s)) System.out.println("  status bar: " + org.magiclib.util.MagicUI.lastBars.get(s));
        if (!s.tags.isEmpty()) System.out.println("  tags " + s.tags);
        if (s.stationSlot != null) System.out.printf("  module on slot %s of %s, slot angle %.1f%n", s.stationSlot.id, ((Ship) s.parentStation).hull.hullId, s.stationSlot.angle);
        variant(s.variant, s);
        for (Map.Entry<String, MutableStat> e : s.stats.stats.entrySet()) stat("stat " + e.getKey(), e.getValue());
        for (Map.Entry<String, StatBonus> e : s.stats.bonuses.entrySet()) bonus("bonus " + e.getKey(), e.getValue());
        for (Map.Entry<String, MutableStat> e : s.stats.dynamic.stats.entrySet()) stat("dynamic stat " + e.getKey(), e.getValue());
        for (Map.Entry<String, StatBonus> e : s.stats.dynamic.mods.entrySet()) bonus("dynamic mod " + e.getKey(), e.getValue());
        for (Object l : s.listeners) System.out.println("  listener " + l.getClass().getName());
        for (MagicSubsystem sub : MagicSubsystemsManager.subsystems.getOrDefault(s, new ArrayList<>())) {
            System.out.printf("  subsystem %s: %s, charges %d%n", sub.getClass().getSimpleName(), sub.getState(), sub.getCharges());
        }
        if (!s.customData.isEmpty()) System.out.println("  custom data " + s.customData.keySet());
        for (WeaponAPI w : s.getAllWeapons()) {
            Weapon wp = (Weapon) w;
            System.out.printf("  weapon %s: %s, OP %d, ammo %s, cooldown %.2f, charge %.2f, angle %.0f, range %.0f, frame %d, %s, sprite %.0fx%.0f alpha %d centre (%.1f, %.1f)%s%s%s%n",
                    wp.slot.id, wp.getId(), wp.spec.getOPCost(s.stats), wp.usesAmmo() ? wp.ammo + "/" + wp.getMaxAmmo() : "-", wp.cooldownRemaining,
                    wp.chargeLevel, wp.currAngle, wp.getRange(), wp.frame, wp.disabled ? "disabled" : "working", wp.sprite.width, wp.sprite.height,
                    Math.round(wp.sprite.color.getAlpha() * wp.sprite.alphaMult), wp.sprite.centerX, wp.sprite.centerY, missileSprites(wp),
                    wp.forcedFires > 0 ? ", forced to fire " + wp.forcedFires + " times" : "", wp.heldFrames > 0 ? ", held " + wp.heldFrames + " frames" : "");
        }
        for (LaunchBay bay : s.bays) {
            if (bay.wing == null) System.out.println("  bay: empty");
            else System.out.printf("  bay: %s, OP %d, %d/%d fighters out, fast replacements %d, extra deployments %d of %d, refit %.1f s%n",
                    bay.wing.spec.id, bay.wing.spec.getOpCost(s.stats), bay.wing.members.size(), bay.wanted(), bay.fastReplacements,
                    bay.extraDeployments, bay.extraDeploymentLimit, bay.refitRemaining);
        }
        if (s.captain != null && !s.captain.isDefault()) {
            Person p = (Person) s.captain;
            System.out.printf("  captain %s, level %d, AI core %s, personality %s, skills %s%n", p.id, p.stats.level, p.aiCoreId, p.personality, p.stats.skills);
        }
    }

    /** The variant's hullmods, weapons, hull spec and system, and the player's cargo. */
    static void variant(Variant v, Ship s) {
        System.out.println("  hullmods " + v.hullMods);
        System.out.println("  weapons " + v.weapons);
        HullSpec original = Game.settings.getHullSpec(v.hullSpec.hullId);
        StringBuilder changed = new StringBuilder();
        for (WeaponSlot slot : v.hullSpec.slots) {
            WeaponSlot was = original.getSlot(slot.id);
            if (was != null && (was.type != slot.type || was.size != slot.size)) {
                changed.append(' ').append(slot.id).append(' ').append(was.type).append('/').append(was.size).append("->").append(slot.type).append('/').append(slot.size);
            }
        }
        System.out.println("  hull spec " + (v.hullSpec == original ? "shared" : "own copy") + ", system " + v.hullSpec.systemId
                + (changed.length() == 0 ? "" : ", slots changed:" + changed));
        if (Global.getSector().getPlayerFleet() != null) System.out.println("  player cargo " + ((CampaignFleet) Global.getSector().getPlayerFleet()).cargo.stacks);
    }

    static String colour(java.awt.Color c) {
        return "(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ", " + c.getAlpha() + ")";
    }

    static String coverSizes(Ship s) {
        StringBuilder b = new StringBuilder();
        for (com.fs.starfarer.graphics.Sprite c : s.covers) b.append(String.format("%.0fx%.0f ", c.width, c.height));
        return b.toString().trim();
    }

    static String missileSprites(Weapon w) {
        if (w.missileRenderData.isEmpty()) return "";
        StringBuilder b = new StringBuilder(", missile sprites");
        w.missileRenderData.forEach(m -> b.append(String.format(" %.0fx%.0f", m.getSprite().getWidth(), m.getSprite().getHeight())));
        return b.toString();
    }

    static void stat(String name, MutableStat st) {
        if (st.isUnmodified()) return;
        System.out.printf("  %s: %s -> %s%s%n", name, num(st.getBaseValue()), num(st.getModifiedValue()), mods(st));
    }

    static void bonus(String name, StatBonus b) {
        if (b.isUnmodified()) return;
        MutableStat st = new MutableStat(0f);
        b.getFlatBonuses().forEach((k, m) -> st.modifyFlat(k, m.value));
        b.getPercentBonuses().forEach((k, m) -> st.modifyPercent(k, m.value));
        b.getMultBonuses().forEach((k, m) -> st.modifyMult(k, m.value));
        System.out.printf("  %s:%s%n", name, mods(st));
    }

    static String mods(MutableStat st) {
        StringBuilder b = new StringBuilder();
        st.getFlatMods().forEach((k, m) -> b.append(" [flat ").append(k).append(' ').append(num(m.value)).append(']'));
        st.getPercentMods().forEach((k, m) -> b.append(" [percent ").append(k).append(' ').append(num(m.value)).append(']'));
        st.getMultMods().forEach((k, m) -> b.append(" [mult ").append(k).append(' ').append(num(m.value)).append(']'));
        return b.toString();
    }

    static String num(float f) {
        return f == Math.round(f) && Math.abs(f) < 1e9 ? String.valueOf(Math.round(f)) : String.format("%.4f", f).replaceAll("\\.?0+$", "");
    }

    void report() {
        System.out.println("battle: " + ships.size() + " ships, " + String.format("%.2f", engine.elapsed) + " s elapsed");
        for (int i = 0; i < ships.size(); i++) {
            Ship s = ships.get(i);
            System.out.printf("  ship %d: %s %s, hull %.0f/%.0f, %s%s%n", i + 1, s.hull.hullId, s.owner == 0 ? "player" : "enemy",
                    s.hitpoints, s.maxHitpoints, s.isAlive() ? "alive" : "hulk", engine.ships.contains(s) ? "" : ", removed");
        }
        long missiles = engine.projectiles.stream().filter(p -> p.missile).count();
        System.out.println("  projectiles " + (engine.projectiles.size() - missiles) + ", missiles " + missiles + ", beams " + engine.beams.size());
        engine.plugins.forEach(p -> System.out.println("  plugin " + p.getClass().getName()));
        engine.playerStatus.values().forEach(v -> System.out.println("  player status: " + v));
        if (!engine.timeMult.isUnmodified()) System.out.println("  battle time mult " + num(engine.timeMult.getModifiedValue()) + mods(engine.timeMult));
        if (!engine.floatingTexts.isEmpty()) System.out.println("  floating texts " + engine.floatingTexts);
        for (org.dark.shaders.light.StandardLight l : org.dark.shaders.light.LightShader.lights()) {
            System.out.printf("  light at (%.0f, %.0f): intensity %.2f, size %.0f, colour %s%n", l.location.x, l.location.y, l.intensity, l.size, colour(l.color));
        }
        for (org.lwjgl.util.vector.Vector2f at : engine.singleFrameSprites) System.out.printf("  single-frame sprite at (%.0f, %.0f)%n", at.x, at.y);
        System.out.println("  drawing calls: " + engine.draws);
        System.out.println("  sounds: " + ((SoundPlayer) Global.getSoundPlayer()).played);
    }

    void describe(String modId, Ship ship) {
        HullModSpec spec = Game.settings.getHullModSpec(modId);
        HullModEffect e = spec.getEffect();
        ShipAPI.HullSize size = ship == null ? ShipAPI.HullSize.FRIGATE : ship.getHullSize();
        System.out.println("hullmod " + spec.id + " (" + spec.name + "), " + e.getClass().getName());
        for (int i = 0; i < 20; i++) {
            String p = e.getDescriptionParam(i, size, ship);
            if (p != null) System.out.println("  param " + i + ": " + p);
        }
        TooltipText t = new TooltipText();
        e.addPostDescriptionSection(t, size, ship, 400f, ship == null);
        for (String line : t.lines) System.out.println("  | " + line);
    }
}
