/*
 * Checks the mod's campaign side in a fresh test sector: plugin start and reload, faction
 * relations, the Vortex system and its fleets, the gacha station's dialog, shop and draw rules,
 * pilot management through the intel screen, squad experience after battles, the custom start and
 * the player skill in combat. The static helpers build shared fixtures. leader() refits a member
 * with two hullmods, wonBattle() deploys a member and destroys an enemy frigate, station() finds
 * the gacha entity in the first system, and count() rounds cargo quantities. Every test but the
 * custom-start one calls newGame() first, because the helpers read the global sector and player
 * fleet it sets up.
 */
package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.campaign.Battle;
import com.fs.starfarer.campaign.CampaignFleet;
import com.fs.starfarer.campaign.Cargo;
import com.fs.starfarer.campaign.Entity;
import com.fs.starfarer.campaign.InteractionDialog;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.StarSystem;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.launcher.Game;
import com.fs.starfarer.loading.SkillSpec;
import com.fs.starfarer.ui.IntelScreen;
import data.campaign.intel.Moci_CombatSquadManagerIntel;
import data.hullmods.Moci_PilotManager;
import data.scripts.Moci_bounty_plugin;
import data.scripts.impl.Moci_GachaManager;
import data.scripts.impl.Moci_GachaManager.GachaType;
import data.scripts.impl.Moci_GachaManager.Moci_GachaData;
import data.scripts.weapons.ai.Moci_Weapon1AI;
import exerelin.campaign.ExerelinSetupData;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.newGame;
import static com.fs.starfarer.launcher.TestGame.ship;
import static com.fs.starfarer.launcher.TestGame.weapons;
import static org.junit.jupiter.api.Assertions.*;

/** Section I: the mod plugin's start, the gacha device and its shop, the Vortex system, the squad intel, the custom start and the skill. */
class CampaignTest {

    /**
     * Casts the API sector to the concrete Sector so tests can read fields such as systems, intel,
     * listeners and scripts directly.
     */
    static Sector sector() { return (Sector) Global.getSector(); }

    /**
     * Returns the current sector's playerFleet field, so it needs a sector to exist already.
     */
    static CampaignFleet player() { return sector().playerFleet; }

    /** An officered Zaku leader with the CombatSquad hullmod: its squad is made at the refit. */
    static FleetMember leader() {
        FleetMember m = Game.member("Moci_MS_06_leader", 5);
        Game.refit(m, "+Moci_CaptainMachine", new ArrayList<>());
        // CombatSquad goes on after the other hullmod. Later tests key squad experience and pilot
        // lookups on the captain id of the returned member.
        Game.refit(m, "+Moci_CombatSquad", new ArrayList<>());
        return m;
    }

    /** A battle with the member deployed and a dead enemy frigate. */
    static CombatEngine wonBattle(FleetMember m) {
        // A fresh engine comes first, and the member is deployed into it before the enemy frigate
        // is spawned.
        CombatEngine e = combat();
        Game.deploy(m, 0);
        Ship enemy = ship("stub_frigate", 1, 0, 800);
        // The 99999 high-explosive hit destroys the enemy. The 0.1 s advance then lets the engine
        // handle the kill before any Battle reads this engine.
        e.applyDamage(null, enemy, null, 99999f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        advance(e, 0.1f);
        return e;
    }

    static Entity station() {
        // Searches only the first system, which the Vortex test shows to be Vortex; get() throws
        // if there is no entity with that id.
        return (Entity) sector().systems.get(0).entities.stream().filter(e -> e.getId().equals("moci_gacha_entity")).findFirst().get();
    }

    /**
     * Rounds the float quantity so tests can compare counts as ints.
     */
    static int count(Cargo cargo, String commodity) { return Math.round(cargo.getCommodityQuantity(commodity)); }

    @Test
    void pluginStartsTheCampaignAndPicksAutofireAIs() {
        Sector s = newGame();
        // A new game must set the bounty-extension flag, register the squad-manager intel, add
        // exactly these two listeners in this order and add the gantry script.
        assertTrue(s.getMemoryWithoutUpdate().getBoolean("$Moci_BountyExtension_unable"));
        assertTrue(s.getIntelManager().hasIntelOfClass(Moci_CombatSquadManagerIntel.class));
        assertEquals("[VortexBattleListener, Moci_CombatSquadBattleListener]", s.listeners.stream().map(l -> l.getClass().getSimpleName()).collect(java.util.stream.Collectors.toList()).toString());
        assertTrue(s.scripts.stream().anyMatch(x -> x.getClass().getSimpleName().equals("MaintenanceGantryManager")));
        // Reloading through the harness plugin must not duplicate anything: one intel and two
        // listeners remain.
        Game.plugin.onGameLoad(false);
        assertEquals(1, s.intel.size());
        assertEquals(2, s.listeners.size());
        // a loaded save keeps its battle listener; the new plugin replaces it instead of adding a second one
        new Moci_bounty_plugin().onGameLoad(false);
        assertEquals(2, s.listeners.size());
        // Slot EM carries the mod weapon and BS a stub ballistic. Only the mod weapon gets the
        // custom autofire AI, and the plugin returns null for the other.
        Ship ship = ship("stub_frigate", 0, 0, 0, weapons("EM", "Moci_Weapon1", "BS", "stub_ballistic_small"));
        assertTrue(ship.weapon("EM").autofireAI instanceof Moci_Weapon1AI);
        assertNull(Game.plugin.pickWeaponAutofireAI(ship.weapon("BS")));
    }

    @Test
    void vortexClanIsVengefulToEveryOtherFaction() {
        Sector s = newGame();
        // VortexClan is vengeful toward each listed faction but neutral toward the faction id
        // "neutral". The hegemony–pirates check shows that relations between other factions stay
        // neutral in this sector.
        for (String f : new String[]{"hegemony", "player", "pirates"}) assertEquals(RepLevel.VENGEFUL, s.getFaction("Moci_VortexClan").getRelationshipLevel(f));
        assertEquals(RepLevel.NEUTRAL, s.getFaction("Moci_VortexClan").getRelationshipLevel("neutral"));
        assertEquals(RepLevel.NEUTRAL, s.getFaction("hegemony").getRelationshipLevel("pirates"));
    }

    @Test
    void vortexSystemHasTheStationAndSpawnsFleetsWhoseDefeatsCount() {
        Sector s = newGame();
        // The generated system must be the sector's first, which station() relies on.
        StarSystem vortex = s.systems.get(0);
        assertEquals("Vortex", vortex.getName());
        assertEquals(true, s.getPersistentData().get("Moci_VortexSystemGenerated"));
        Cargo storage = (Cargo) station().getMarket().getSubmarket("storage").getCargo();
        // The station's storage must hold a mothballed RX-78-2 variant as its first member, plus
        // 500 supplies.
        FleetMemberAPI rx = storage.getFleetData().getMembersListCopy().get(0);
        assertEquals("Moci_RX_78_2_Gundam", rx.getVariant().getHullVariantId());
        assertTrue(rx.isMothballed());
        assertEquals(500, count(storage, "supplies"));
        assertEquals("VortexFleetManager", vortex.scripts.get(0).getClass().getSimpleName());
        // Forty advances of 1 give the system's fleet manager time to spawn; the check accepts
        // five to ten fleets.
        for (int i = 0; i < 40; i++) s.advance(1f);
        List<CampaignFleetAPI> fleets = vortex.getFleets();
        assertTrue(fleets.size() >= 5 && fleets.size() <= 10, "fleets " + fleets.size());
        CampaignFleet f = (CampaignFleet) fleets.get(0);
        assertTrue(f.getMemoryWithoutUpdate().getBoolean("$Moci_GachaMobFleet"));
        assertEquals("Moci_VortexClan", f.getFaction().getId());
        // The first fleet must lie within 500 of the edge of some non-fleet entity in the system,
        // measured as the distance against that entity's radius plus 500.
        assertTrue(vortex.getAllEntities().stream().anyMatch(p -> !(p instanceof CampaignFleetAPI) && com.fs.starfarer.api.util.Misc.getDistance(p.getLocation(), f.location) <= p.getRadius() + 500f));
        assertTrue(f.members.stream().allMatch(m -> m.getHullId().startsWith("vortex_")));
        // Reporting a won battle against the Vortex fleet brings the persistent loss counter to 1.
        new Battle(wonBattle(Game.member("stub_frigate", 0)), f).tellListeners();
        assertEquals(1, s.getPersistentData().get("Moci_VortexTotalLost"));
    }

    @Test
    void beatenVortexFleetDropsItsPearls() {
        Sector s = newGame();
        for (int i = 0; i < 40; i++) s.advance(1f);
        CampaignFleet f = (CampaignFleet) s.systems.get(0).getFleets().get(0);
        // Pearl drop groups carry a digit at index 10, right after the ten characters of
        // "Moci_pearl", so charAt(10) - '1' maps 1, 2 and 3 to the three pearls. For example,
        // "Moci_pearl2" gives index 1, which is Moci_Mournscale.
        String group = f.drops.keySet().stream().filter(g -> g.startsWith("Moci_pearl")).findFirst().get();
        String pearl = Arrays.asList("Moci_Vorttear", "Moci_Mournscale", "Moci_Dracaryx").get(group.charAt(10) - '1');
        // loot() must put exactly that group's drop count of the pearl into player cargo and add
        // no crew.
        new Battle(wonBattle(Game.member("stub_frigate", 0)), f).loot();
        assertEquals((int) f.drops.get(group), count(player().cargo, pearl));
        assertEquals(0, count(player().cargo, "crew"));
    }

    @Test
    void gachaDialogDisablesDrawsItCannotPayForThenDraws() {
        newGame();
        // With 15 Vorttear the player can afford only the ten-draw. So exactly the 20, 50 and 100
        // options are disabled, and the dev option stays hidden until its memory flag is set.
        player().cargo.addCommodity("Moci_Vorttear", 15);
        InteractionDialog d = new InteractionDialog(station());
        d.open();
        assertFalse(d.options.containsKey("moci_gacha_dev"));
        assertEquals(3, d.disabled.size());
        assertTrue(d.disabled.containsAll(Arrays.asList("moci_gacha_gacha20", "moci_gacha_gacha50", "moci_gacha_gacha100")), d.disabled.toString());
        // Opening the dialog sets the manager's static currency item to Vorttear.
        assertEquals("Moci_Vorttear", Moci_GachaManager.gachaMemoryItem);
        d.select("moci_gacha_gacha10");
        int gained = 0;
        // Sums every "Gained N" line for the currency, so that currency won back by the draws is
        // counted.
        Matcher m = Pattern.compile("Gained (\\d+) × 涡珠").matcher(String.join("\n", d.text));
        while (m.find()) gained += Integer.parseInt(m.group(1));
        // 15 minus the 10 paid leaves 5, plus the currency regained. For example, a single "Gained
        // 2" line expects 7.
        assertEquals(5 + gained, count(player().cargo, "Moci_Vorttear"));
        assertTrue(d.text.contains("Lost 10 × 涡珠"));
        // Setting the flag and reopening must show the dev option, so the options are rebuilt on
        // each open.
        sector().getMemoryWithoutUpdate().set("$Moci_GachaDev", true);
        d.open();
        assertTrue(d.options.containsKey("moci_gacha_dev"));
    }

    @Test
    void shopSellsItsItemsForTheirPrice() {
        newGame();
        Cargo shop = new Cargo();
        shop.addSpecial(new SpecialItemData("moci_sell_item", "moci_ssr_rx78"), 1);
        assertEquals("RX-78-2 高达", shop.stacks.get(0).getPlugin().getName());
        // A sell-item stack reports the ship's name and a price of 0 when asked with null
        // arguments.
        assertEquals(0, shop.stacks.get(0).getPlugin().getPrice(null, null));
        player().cargo.addCommodity("Moci_Dracaryx", 12);
        InteractionDialog d = new InteractionDialog(station());
        d.open();
        d.select("moci_gacha_shop");
        int rx = 0;
        while (!d.picker.cargo.stacks.get(rx).getDisplayName().equals("RX-78-2 高达")) rx++;
        d.picker.pick(Arrays.asList(String.valueOf(rx + 1)));
        // The purchase costs 10 Dracaryx here: 12 before, 2 after.
        assertEquals(2, count(player().cargo, "Moci_Dracaryx"));
        // The bought item arrives as a ship: the player's first member is then an RX_78_2.
        assertEquals("Moci_RX_78_2", player().members.get(0).getHullId());
    }

    /** A manager with one commodity row per rarity, or the rows given. */
    static Moci_GachaManager pool(Object[]... rows) {
        Moci_GachaManager g = new Moci_GachaManager();
        for (Object[] r : rows) {
            // Row layout: r[0] is the id and also the data name, r[1] the commodity, r[2] the use
            // limit (0 in unlimited rows), r[3] the rarity, passed both to the data and to
            // addItem, and r[4] the weight, accepted as any Number.
            g.addItem((String) r[0], new Moci_GachaData((String) r[0], "", GachaType.Commodity, (String) r[1], "", 1, 1, "", (Integer) r[2], (String) r[3], "", 1),
                    ((Number) r[4]).floatValue(), (String) r[3]);
        }
        return g;
    }

    @Test
    void gachaRarityIsHalfAPercentSsrAndTwoPercentSr() {
        newGame();
        // All three rows weigh 1, so the rarity roll alone decides the split. Over 20000 draws,
        // 0.5% SSR gives about 100 and 2% SR about 400, and the bounds leave room for chance.
        Moci_GachaManager g = pool(new Object[]{"r", "supplies", 0, "R", 1}, new Object[]{"sr", "fuel", 0, "SR", 1}, new Object[]{"ssr", "crew", 0, "SSR", 1});
        g.Gacha(player().cargo, new InteractionDialog(null).getTextPanel(), 20000);
        int ssr = count(player().cargo, "crew"), sr = count(player().cargo, "fuel");
        assertTrue(ssr > 50 && ssr < 150, "SSR " + ssr);
        assertTrue(sr > 300 && sr < 500, "SR " + sr);
        // Each draw lands in exactly one of the three commodities, so the counts add up to the
        // number of draws.
        assertEquals(20000, ssr + sr + count(player().cargo, "supplies"));
    }

    @Test
    void gachaGrantsEveryDrawOfAShipAndRollsUpToTheMaximum() {
        newGame();
        Moci_GachaManager g = new Moci_GachaManager();
        // Three draws of a ship-type item must add three separate members.
        g.addItem("rx", new Moci_GachaData("rx", "", GachaType.ShipID, "Moci_RX_78_2", "", 1, 1, "", 0, "R", "", 1), 1f, "R");
        g.Gacha(player().cargo, new InteractionDialog(null).getTextPanel(), 3);
        assertEquals(3, player().members.stream().filter(m -> m.getHullId().equals("Moci_RX_78_2")).count());
        g = new Moci_GachaManager();
        // This item's quantity bounds are 1 and 2. Over 100 draws, more than 120 fuel is possible
        // only if some draws reach 2.
        g.addItem("fuel", new Moci_GachaData("fuel", "", GachaType.Commodity, "fuel", "", 1, 2, "", 0, "R", "", 1), 1f, "R");
        g.Gacha(player().cargo, new InteractionDialog(null).getTextPanel(), 100);
        assertTrue(count(player().cargo, "fuel") > 120);
    }

    @Test
    void gachaItemLeavesThePoolAfterItsMaxUses() {
        newGame();
        // The limited item weighs 1000 against 1, so it takes the first draws until its 3 uses run
        // out, and the other 7 go to supplies.
        Moci_GachaManager g = pool(new Object[]{"limited", "fuel", 3, "R", 1000}, new Object[]{"free", "supplies", 0, "R", 1});
        g.Gacha(player().cargo, new InteractionDialog(null).getTextPanel(), 10);
        assertEquals(3, count(player().cargo, "fuel"));
        assertEquals(7, count(player().cargo, "supplies"));
        // All ten draws were R, so the static no-SSR counter equals the ten draws.
        assertEquals(10, Moci_GachaManager.getNoSSRNum());
    }

    @Test
    void intelRenamesAndLevelsUpAPilot() {
        newGame();
        FleetMember m = leader();
        String id = m.captain.getId();
        IntelScreen ui = new IntelScreen();
        // Shows the squad-manager intel, the sector's only intel. The manage button's data must be
        // the leader's captain.
        ui.show(sector().intel.get(0));
        assertSame(m.captain, button(ui, "管理").data);
        // press() takes a one-based index, hence indexOf + 1. Fields 2 and 3 then take "Ray" and
        // "Amuro", which give the full name "Amuro Ray".
        ui.press(ui.buttons.indexOf(button(ui, "管理")) + 1);
        ui.type(2, "Ray");
        ui.type(3, "Amuro");
        ui.press(ui.buttons.indexOf(button(ui, "修改姓名")) + 1);
        assertEquals("Amuro Ray", Moci_PilotManager.getPilot(id, 0, true).getName().getFullName());
        // Without experience there is no level-up button. Writing 2750 under the slot-0 persistent
        // key and showing the intel again brings it back.
        assertNull(button(ui, "升级"));
        sector().getPersistentData().put("moci_combatSquad_exp_0_" + id, 2750f);
        ui.show(ui.intel);
        ui.press(ui.buttons.indexOf(button(ui, "升级")) + 1);
        com.fs.starfarer.ui.UI.Button skill = ui.buttons.stream().filter(b -> b.data instanceof List && ((List<?>) b.data).contains("learn_skill")).findFirst().get();
        ui.press(ui.buttons.indexOf(skill) + 1);
        // One level-up press and one skill pick bring the pilot to level 4, while the stored 2750
        // experience stays unchanged.
        assertEquals(4, Moci_PilotManager.getPilot(id, 0, true).getStats().getLevel());
        assertEquals(2750f, Moci_PilotManager.getExperience(id, 0, true), 1e-3);
    }

    /** The screen's first button with that text. */
    static com.fs.starfarer.ui.UI.Button button(IntelScreen ui, String text) {
        // Returns null when no button has that text; the level-up check relies on this.
        return ui.buttons.stream().filter(b -> b.text.equals(text)).findFirst().orElse(null);
    }

    @Test
    void wonBattleGivesTheSquadsThatFoughtTheirExperience() {
        newGame();
        FleetMember fought = leader(), stayed = leader();
        // Only the deployed leader gains experience: squad slots 0 and 1 each get 550, and the
        // undeployed leader gets nothing.
        new Battle(wonBattle(fought), null).tellListeners();
        assertEquals(550f, Moci_PilotManager.getExperience(fought.captain.getId(), 0, true), 1e-3);
        assertEquals(550f, Moci_PilotManager.getExperience(fought.captain.getId(), 1, true), 1e-3);
        assertEquals(0f, Moci_PilotManager.getExperience(stayed.captain.getId(), 0, true));
        // A second battle in which the enemy frigate survives adds nothing, so slot 0 stays at
        // 550.
        CombatEngine lost = combat();
        Game.deploy(fought, 0);
        ship("stub_frigate", 1, 0, 800);
        new Battle(lost, null).tellListeners();
        assertEquals(550f, Moci_PilotManager.getExperience(fought.captain.getId(), 0, true), 1e-3);
    }

    @Test
    void customStartGivesOneShipOfEachListAndTheSkill() throws Exception {
        List<List<String>> lists = Arrays.asList(Arrays.asList("Moci_RX_78_1", "Moci_RX_78_2", "Moci_RX_78_3"), Arrays.asList("Moci_RGM_79", "Moci_RMS_179"),
                Arrays.asList("phaeton"), Arrays.asList("buffalo", "buffalo_tritachyon", "buffalo_hegemony"));
        // An engine is started before the custom start runs. Ten runs exercise the random picks,
        // and each run must yield four members, one from each list in order.
        combat();
        for (int run = 0; run < 10; run++) {
            Game.customStart("moci_start");
            assertEquals(4, player().members.size());
            for (int i = 0; i < 4; i++) assertTrue(lists.get(i).contains(player().members.get(i).getHullId()), player().members.get(i).getHullId());
        }
        // The start also sets the setup data's free-start flag, level 2 of the player skill and
        // the custom-start memory flag.
        assertTrue(ExerelinSetupData.getInstance().freeStart);
        assertEquals(2f, player().commander.stats.getSkillLevel("Moci_PlayerSkill1"));
        assertTrue(sector().getMemoryWithoutUpdate().getBoolean("$moci_customStart"));
    }

    @Test
    void playerSkillLevelsIgnoreJammingRaiseEccmAndSpeedUpTime() {
        newGame();
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser", 0, 0, 0);
        // Makes the cruiser the player ship, and spawns an enemy frigate 400 away.
        e.playerShip = s;
        ship("stub_frigate", 1, 0, 400);
        player().commander.stats.setSkillLevel("Moci_PlayerSkill1", 2f);
        // Level 2 tags the ship to ignore jammers and adds a flat ECCM chance of 1, but leaves the
        // ship's time multiplier at 1.
        SkillSpec.applyShipSkills(player().commander, s);
        assertTrue(s.getTags().contains("Moci_PlayerIgnoreJammer"));
        assertEquals(1f, s.stats.getEccmChance().getFlatMods().get("Moci_PlayerSkill1").value);
        advance(e, 0.1f);
        assertEquals(1f, s.stats.getTimeMult().getModifiedValue());
        player().commander.stats.setSkillLevel("Moci_PlayerSkill1", 3f);
        SkillSpec.applyShipSkills(player().commander, s);
        // At level 3, one frame later the ship runs at double time and the engine at half.
        e.advance(1f / 60f);
        assertEquals(2f, s.stats.getTimeMult().getModifiedValue());
        assertEquals(0.5f, e.getTimeMult().getModifiedValue());
        // After 3.1 s more both multipliers are back to 1.
        advance(e, 3.1f);
        assertEquals(1f, s.stats.getTimeMult().getModifiedValue());
        assertEquals(1f, e.getTimeMult().getModifiedValue());
        // after its cooldown it speeds time up again; the battle's time comes back when the ship dies
        advance(e, 15f);
        assertEquals(0.5f, e.getTimeMult().getModifiedValue());
        // Destroying the ship while the effect is on returns the engine's time multiplier to 1.
        e.applyDamage(null, s, null, 99999f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        advance(e, 0.1f);
        assertEquals(1f, e.getTimeMult().getModifiedValue());
    }
}
