/*
 * Maps hullmod spec ids to per-state weapon configurations and, when a ship is created with one of
 * those hullmods, rewrites the configured weapon slots of its variant. A static initializer fills
 * the shared HULL_MOD_CONFIGS map once, when the class loads. Every instance of the hullmod then
 * looks itself up there by its own spec id, so one class serves many hullmod ids. Each config
 * holds the slot-to-weapon replacements for one state, the hulls it fits, the id of the next state
 * in its cycle and the id of its group's first state. After the slots are rewritten, weapon stacks
 * in the player fleet cargo whose ids start with one of the config's managed prefixes are removed.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 武器切换系统v2
 * 
 * 功能说明：
 * - 使用隐藏hullmod来管理多个武器状态切换
 * - 每个hullmod代表一个武器状态组合
 * - 只替换配置中指定的槽位，不影响其他槽位
 * - 通过隐藏的hullmod实现状态标记
 * 
 * 切换机制：
 * - 使用nextHullMod支持状态切换循环（A -> B -> A）
 */
public class Moci_WeaponSwitchHullMod2 extends BaseHullMod {

    // ========== hullmod配置实例 ==========
    public static final Map<String, hullModComfig> HULL_MOD_CONFIGS = new HashMap<>();

    // ========== 实例方法 ==========
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // Lookup uses the id of this hullmod's spec, inherited from BaseHullMod, so the same class
        // behaves differently per hullmod id. A spec id with no entry in the map leaves the ship
        // unchanged.
        if (HULL_MOD_CONFIGS.containsKey(spec.getId())) {
            // Delegates to the matching config, which first rewrites slots on the variant and then
            // clears matching weapons from the player cargo.
            HULL_MOD_CONFIGS.get(spec.getId()).applyEffectsAfterShipCreation(ship, id);
        }
    }

    @Override
    public int getDisplaySortOrder() {
        // Example: spec id Moci_MSN_04_2_right_mode_axe finds the config registered with 3001, so
        // it sorts right after the rilfe state at 3000.
        if (HULL_MOD_CONFIGS.containsKey(spec.getId())) {
            return HULL_MOD_CONFIGS.get(spec.getId()).displaySortOrder;
        }
        // Ids without a config fall back to the ordering the base class gives.
        return super.getDisplaySortOrder();
    }

    @Override
    public int getDisplayCategoryIndex() {
        // Every config registered in the static block sets this to 2, so all registered states
        // share one display category.
        if (HULL_MOD_CONFIGS.containsKey(spec.getId())) {
            return HULL_MOD_CONFIGS.get(spec.getId()).displayCategoryIndex;
        }
        // Same fallback to the base class as for the sort order.
        return super.getDisplayCategoryIndex();
    }

    // ========== 初始化配置 ==========
    static {
        // hullmod配置实例
        hullModComfig hullModComfig;
        // ========== MSN_04_2 武器切换配置 ==========
        // 右臂：步枪 -> 战斧 -> 返回步枪
        // 身体：兆核炮 -> 原型水灵-II 循环
        // 使用nextHullMod机制循环切换
        // -------------------- MSN_04_2 右臂模式：rifle <-> axe --------------------
        hullModComfig = new hullModComfig("Moci_MSN_04_2_right_mode_rilfe");
        // Each config is put in the map under the same string its constructor received, before its
        // fields are filled. The map holds the object itself, so lookups see the assignments that
        // follow. modId is read only by the cargo cleanup log line.
        HULL_MOD_CONFIGS.put("Moci_MSN_04_2_right_mode_rilfe", hullModComfig);
        hullModComfig.hulls.add("Moci_MSN_04_2");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "MSN_04_2_arm_right_rifle");
        // nextHullMod links the states into a cycle: rilfe points to axe and axe points back to
        // rilfe, so two steps return to the start.
        hullModComfig.nextHullMod = "Moci_MSN_04_2_right_mode_axe";
        // Every state of a group carries the id of the group's first state here; for this pair
        // both configs name the rilfe config.
        hullModComfig.sourceHullMod = "Moci_MSN_04_2_right_mode_rilfe"; // rifle模式是源头
        // Sort orders use one hundreds block per group plus the state's position in the cycle.
        // This gives 3000 and 3001 here and 3100 and 3101 for the body pair, up to 3750–3752 for
        // the last group.
        hullModComfig.displaySortOrder = 3000;
        hullModComfig.displayCategoryIndex = 2;
        // Matching is a plain startsWith, so this single prefix covers both
        // MSN_04_2_arm_right_rifle and MSN_04_2_arm_right_Axe when cargo is cleared.
        hullModComfig.managedWeaponPrefixes.add("MSN_04_2_arm_right");
        hullModComfig = new hullModComfig("Moci_MSN_04_2_right_mode_axe");
        HULL_MOD_CONFIGS.put("Moci_MSN_04_2_right_mode_axe", hullModComfig);
        hullModComfig.hulls.add("Moci_MSN_04_2");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "MSN_04_2_arm_right_Axe");
        hullModComfig.nextHullMod = "Moci_MSN_04_2_right_mode_rilfe";
        hullModComfig.sourceHullMod = "Moci_MSN_04_2_right_mode_rilfe"; // 与rifle模式用同一个源头
        hullModComfig.displaySortOrder = 3001;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("MSN_04_2_arm_right");
        // -------------------- MSN_04_2 身体模式：megacannon <-> warpbeam (专家模式) --------------------
        // 这两个是连接起来的开关：megacannon的nextHullMod是warpbeam，warpbeam的nextHullMod是megacannon
        hullModComfig = new hullModComfig("Moci_MSN_04_2_right_mode_megacannon");
        HULL_MOD_CONFIGS.put("Moci_MSN_04_2_right_mode_megacannon", hullModComfig);
        hullModComfig.hulls.add("Moci_MSN_04_2");
        // This pair replaces BODY_WEAPON rather than an arm slot. Both states use the same key, so
        // moving between them overwrites that one slot.
        hullModComfig.replaceSlots.put("BODY_WEAPON", "MSN_04_2_body_beam");
        hullModComfig.nextHullMod = "Moci_MSN_04_2_right_mode_warpbeam"; // 指向warpbeam
        hullModComfig.sourceHullMod = "Moci_MSN_04_2_right_mode_megacannon"; // megacannon是源头
        hullModComfig.displaySortOrder = 3100;
        hullModComfig.displayCategoryIndex = 2;
        // MSN_04_2_body is a prefix of both MSN_04_2_body_beam and MSN_04_2_body_beam_improved, so
        // either weapon is cleared from cargo.
        hullModComfig.managedWeaponPrefixes.add("MSN_04_2_body");
        hullModComfig = new hullModComfig("Moci_MSN_04_2_right_mode_warpbeam");
        HULL_MOD_CONFIGS.put("Moci_MSN_04_2_right_mode_warpbeam", hullModComfig);
        hullModComfig.hulls.add("Moci_MSN_04_2");
        hullModComfig.replaceSlots.put("BODY_WEAPON", "MSN_04_2_body_beam_improved");
        hullModComfig.nextHullMod = "Moci_MSN_04_2_right_mode_megacannon"; // 指向megacannon，形成循环
        hullModComfig.sourceHullMod = "Moci_MSN_04_2_right_mode_megacannon"; // 与megacannon用同一个源头，形成连接
        hullModComfig.displaySortOrder = 3101;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("MSN_04_2_body");
        // -------------------- Moci_Gespenst 左臂模式：gun <-> fist --------------------
        // gun模式是源头，fist模式是中间状态
        hullModComfig = new hullModComfig("Moci_Gespenst_left_mode_gun");
        HULL_MOD_CONFIGS.put("Moci_Gespenst_left_mode_gun", hullModComfig);
        hullModComfig.hulls.add("Moci_Gespenst");
        // Gespenst states replace two slots at once. applySlotReplace handles each key on its own,
        // so a hull lacking one of the slots still gets the other set.
        hullModComfig.replaceSlots.put("ARM_L", "Moci_Gespenst_arm_left_gun"); // 显示
        hullModComfig.replaceSlots.put("ARM_L_SOURCE", "Moci_Gespenst_left_gun"); // 源码
        hullModComfig.nextHullMod = "Moci_Gespenst_left_mode_fist";
        hullModComfig.sourceHullMod = "Moci_Gespenst_left_mode_gun"; // gun模式是源头
        hullModComfig.displaySortOrder = 3200;
        hullModComfig.displayCategoryIndex = 2;
        // Two prefixes are needed because the two weapon ids start differently:
        // Moci_Gespenst_arm_left_gun matches the first and Moci_Gespenst_left_gun matches the
        // second.
        hullModComfig.managedWeaponPrefixes.add("Moci_Gespenst_arm_left");
        hullModComfig.managedWeaponPrefixes.add("Moci_Gespenst_left");
        hullModComfig = new hullModComfig("Moci_Gespenst_left_mode_fist");
        HULL_MOD_CONFIGS.put("Moci_Gespenst_left_mode_fist", hullModComfig);
        hullModComfig.hulls.add("Moci_Gespenst");
        hullModComfig.replaceSlots.put("ARM_L", "Moci_Gespenst_arm_left_fist");
        hullModComfig.replaceSlots.put("ARM_L_SOURCE", "Moci_Gespenst_left_fist");
        hullModComfig.nextHullMod = "Moci_Gespenst_left_mode_gun";
        hullModComfig.sourceHullMod = "Moci_Gespenst_left_mode_gun"; // 与gun模式用同一个源头
        hullModComfig.displaySortOrder = 3201;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("Moci_Gespenst_arm_left");
        hullModComfig.managedWeaponPrefixes.add("Moci_Gespenst_left");
        // -------------------- Moci_Gespenst 右臂模式：gun <-> fist --------------------
        // gun模式是源头，fist模式是中间状态
        hullModComfig = new hullModComfig("Moci_Gespenst_right_mode_gun");
        HULL_MOD_CONFIGS.put("Moci_Gespenst_right_mode_gun", hullModComfig);
        hullModComfig.hulls.add("Moci_Gespenst");
        // Same two-slot layout as the left arm, using the ARM_R and ARM_R_SOURCE keys and its own
        // source id, so the right-arm group is separate from the left.
        hullModComfig.replaceSlots.put("ARM_R", "Moci_Gespenst_arm_right_gun"); // 显示
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "Moci_Gespenst_right_gun"); // 源码
        hullModComfig.nextHullMod = "Moci_Gespenst_right_mode_fist";
        hullModComfig.sourceHullMod = "Moci_Gespenst_right_mode_gun"; // gun模式是源头
        hullModComfig.displaySortOrder = 3300;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("Moci_Gespenst_arm_right");
        hullModComfig.managedWeaponPrefixes.add("Moci_Gespenst_right");
        hullModComfig = new hullModComfig("Moci_Gespenst_right_mode_fist");
        HULL_MOD_CONFIGS.put("Moci_Gespenst_right_mode_fist", hullModComfig);
        hullModComfig.hulls.add("Moci_Gespenst");
        hullModComfig.replaceSlots.put("ARM_R", "Moci_Gespenst_arm_right_fist");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "Moci_Gespenst_right_fist");
        hullModComfig.nextHullMod = "Moci_Gespenst_right_mode_gun";
        hullModComfig.sourceHullMod = "Moci_Gespenst_right_mode_gun"; // 与gun模式用同一个源头
        hullModComfig.displaySortOrder = 3301;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("Moci_Gespenst_arm_right");
        hullModComfig.managedWeaponPrefixes.add("Moci_Gespenst_right");
        // -------------------- RX_93_v2 右臂模式：rifle <-> bazooka <-> Sabre --------------------
        // 使用nextHullMod机制，rifle -> bazooka -> Sabre -> rifle
        hullModComfig = new hullModComfig("Moci_RX_93_v2_WeaponSwap_rifle");
        // Three-state cycle: rifle's next is bazooka, bazooka's next is Sabre, and Sabre's next is
        // rifle, so three steps return to rifle. All three states name rifle as source.
        HULL_MOD_CONFIGS.put("Moci_RX_93_v2_WeaponSwap_rifle", hullModComfig);
        hullModComfig.hulls.add("Moci_RX_93_v2");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RX_93_v2_arm_right_gun_rifle");
        hullModComfig.nextHullMod = "Moci_RX_93_v2_WeaponSwap_bazooka";
        hullModComfig.sourceHullMod = "Moci_RX_93_v2_WeaponSwap_rifle"; // rifle模式是源头
        hullModComfig.displaySortOrder = 3400;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RX_93_v2_arm_right");
        hullModComfig = new hullModComfig("Moci_RX_93_v2_WeaponSwap_bazooka");
        HULL_MOD_CONFIGS.put("Moci_RX_93_v2_WeaponSwap_bazooka", hullModComfig);
        hullModComfig.hulls.add("Moci_RX_93_v2");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RX_93_v2_arm_right_gun_bazooka");
        hullModComfig.nextHullMod = "Moci_RX_93_v2_WeaponSwap_Sabre";
        hullModComfig.sourceHullMod = "Moci_RX_93_v2_WeaponSwap_rifle"; // 与rifle模式用同一个源头
        hullModComfig.displaySortOrder = 3401;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RX_93_v2_arm_right");
        hullModComfig = new hullModComfig("Moci_RX_93_v2_WeaponSwap_Sabre");
        HULL_MOD_CONFIGS.put("Moci_RX_93_v2_WeaponSwap_Sabre", hullModComfig);
        hullModComfig.hulls.add("Moci_RX_93_v2");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RX_93_v2_arm_right_gun_Sabre");
        hullModComfig.nextHullMod = "Moci_RX_93_v2_WeaponSwap_rifle"; // 循环回到rifle
        hullModComfig.sourceHullMod = "Moci_RX_93_v2_WeaponSwap_rifle"; // 与rifle模式用同一个源头，形成循环
        hullModComfig.displaySortOrder = 3402;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RX_93_v2_arm_right");
        // -------------------- RX_78_2 右臂模式：rifle <-> bazooka <-> Sabre --------------------
        // 使用nextHullMod机制，rifle -> bazooka -> Sabre -> rifle
        hullModComfig = new hullModComfig("Moci_RX_78_2_WeaponSwap_right_rifle");
        // Same three-state pattern as the RX_93_v2 group, for hull Moci_RX_78_2, at sort orders
        // 3500 to 3502.
        HULL_MOD_CONFIGS.put("Moci_RX_78_2_WeaponSwap_right_rifle", hullModComfig);
        hullModComfig.hulls.add("Moci_RX_78_2");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RX_78_2_arm_right_gun_rifle");
        hullModComfig.nextHullMod = "Moci_RX_78_2_WeaponSwap_right_bazooka";
        hullModComfig.sourceHullMod = "Moci_RX_78_2_WeaponSwap_right_rifle"; // rifle模式是源头
        hullModComfig.displaySortOrder = 3500;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RX_78_2_arm_right");
        hullModComfig = new hullModComfig("Moci_RX_78_2_WeaponSwap_right_bazooka");
        HULL_MOD_CONFIGS.put("Moci_RX_78_2_WeaponSwap_right_bazooka", hullModComfig);
        hullModComfig.hulls.add("Moci_RX_78_2");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RX_78_2_arm_right_gun_bazooka");
        hullModComfig.nextHullMod = "Moci_RX_78_2_WeaponSwap_right_Sabre";
        hullModComfig.sourceHullMod = "Moci_RX_78_2_WeaponSwap_right_rifle"; // 与rifle模式用同一个源头
        hullModComfig.displaySortOrder = 3501;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RX_78_2_arm_right");
        hullModComfig = new hullModComfig("Moci_RX_78_2_WeaponSwap_right_Sabre");
        HULL_MOD_CONFIGS.put("Moci_RX_78_2_WeaponSwap_right_Sabre", hullModComfig);
        hullModComfig.hulls.add("Moci_RX_78_2");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RX_78_2_arm_right_gun_Sabre");
        hullModComfig.nextHullMod = "Moci_RX_78_2_WeaponSwap_right_rifle"; // 循环回到rifle
        hullModComfig.sourceHullMod = "Moci_RX_78_2_WeaponSwap_right_rifle"; // 与rifle模式用同一个源头，形成循环
        hullModComfig.displaySortOrder = 3502;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RX_78_2_arm_right");
        // -------- RX-78-2 左臂双态：bazooka <-> Sabre --------
        hullModComfig = new hullModComfig("Moci_RX_78_2_WeaponSwap_left_bazooka");
        // A separate two-state group on ARM_L_SOURCE with bazooka as its own source. Its slot,
        // source and cycle are distinct from the right-arm group of the same hull.
        HULL_MOD_CONFIGS.put("Moci_RX_78_2_WeaponSwap_left_bazooka", hullModComfig);
        hullModComfig.hulls.add("Moci_RX_78_2");
        hullModComfig.replaceSlots.put("ARM_L_SOURCE", "RX_78_2_arm_left_gun_bazooka");
        hullModComfig.nextHullMod = "Moci_RX_78_2_WeaponSwap_left_Sabre";
        hullModComfig.sourceHullMod = "Moci_RX_78_2_WeaponSwap_left_bazooka"; // bazooka模式是源头
        hullModComfig.displaySortOrder = 3550;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RX_78_2_arm_left");
        hullModComfig = new hullModComfig("Moci_RX_78_2_WeaponSwap_left_Sabre");
        HULL_MOD_CONFIGS.put("Moci_RX_78_2_WeaponSwap_left_Sabre", hullModComfig);
        hullModComfig.hulls.add("Moci_RX_78_2");
        hullModComfig.replaceSlots.put("ARM_L_SOURCE", "RX_78_2_arm_left_gun_Sabre");
        hullModComfig.nextHullMod = "Moci_RX_78_2_WeaponSwap_left_bazooka"; // 循环回到bazooka
        hullModComfig.sourceHullMod = "Moci_RX_78_2_WeaponSwap_left_bazooka"; // 与bazooka模式用同一个源头，形成循环
        hullModComfig.displaySortOrder = 3551;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RX_78_2_arm_left");
        // -------------------- RGM_89 右臂模式：rifle <-> bazooka <-> Sabre --------------------
        // 使用nextHullMod机制，rifle -> bazooka -> Sabre -> rifle
        hullModComfig = new hullModComfig("Moci_RGM_89_leader_WeaponSwap_right_rifle");
        // Three-state pattern again, rifle to bazooka to Sabre, for hull Moci_RGM_89 at sort
        // orders 3600 to 3602.
        HULL_MOD_CONFIGS.put("Moci_RGM_89_leader_WeaponSwap_right_rifle", hullModComfig);
        hullModComfig.hulls.add("Moci_RGM_89");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RGM_89_arm_right_gun_rifle");
        hullModComfig.nextHullMod = "Moci_RGM_89_leader_WeaponSwap_right_bazooka";
        hullModComfig.sourceHullMod = "Moci_RGM_89_leader_WeaponSwap_right_rifle"; // rifle模式是源头
        hullModComfig.displaySortOrder = 3600;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RGM_89_arm_right");
        hullModComfig = new hullModComfig("Moci_RGM_89_leader_WeaponSwap_right_bazooka");
        HULL_MOD_CONFIGS.put("Moci_RGM_89_leader_WeaponSwap_right_bazooka", hullModComfig);
        hullModComfig.hulls.add("Moci_RGM_89");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RGM_89_arm_right_gun_bazooka");
        hullModComfig.nextHullMod = "Moci_RGM_89_leader_WeaponSwap_right_Sabre";
        hullModComfig.sourceHullMod = "Moci_RGM_89_leader_WeaponSwap_right_rifle"; // 与rifle模式用同一个源头
        hullModComfig.displaySortOrder = 3601;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RGM_89_arm_right");
        hullModComfig = new hullModComfig("Moci_RGM_89_leader_WeaponSwap_right_Sabre");
        HULL_MOD_CONFIGS.put("Moci_RGM_89_leader_WeaponSwap_right_Sabre", hullModComfig);
        hullModComfig.hulls.add("Moci_RGM_89");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "RGM_89_arm_right_gun_Sabre");
        hullModComfig.nextHullMod = "Moci_RGM_89_leader_WeaponSwap_right_rifle"; // 循环回到rifle
        hullModComfig.sourceHullMod = "Moci_RGM_89_leader_WeaponSwap_right_rifle"; // 与rifle模式用同一个源头，形成循环
        hullModComfig.displaySortOrder = 3602;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("RGM_89_arm_right");
        // ========== Aestivalis-AKITO 右臂武器状态切换：rifle <-> railcannon ==========
        // 使用nextHullMod机制，基于hullmod系统循环切换
        hullModComfig = new hullModComfig("Moci_Aestivalis_WeaponSwap_right_rifle");
        HULL_MOD_CONFIGS.put("Moci_Aestivalis_WeaponSwap_right_rifle", hullModComfig);
        // Three hulls are added, so isApplicableToShip accepts a variant whose base hull id is any
        // one of Moci_Aestivalis_AKITO, Moci_Aestivalis_H or Moci_Aestivalis_I.
        hullModComfig.hulls.add("Moci_Aestivalis_AKITO");
        hullModComfig.hulls.add("Moci_Aestivalis_H");
        hullModComfig.hulls.add("Moci_Aestivalis_I");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "Moci_Aestivalis_AKITO_right_gun_rifle");
        hullModComfig.nextHullMod = "Moci_Aestivalis_WeaponSwap_right_railcannon";
        hullModComfig.sourceHullMod = "Moci_Aestivalis_WeaponSwap_right_rifle"; // rifle模式是源头
        hullModComfig.displaySortOrder = 3700;
        hullModComfig.displayCategoryIndex = 2;
        // Both prefixes are listed because the rifle id starts with Moci_Aestivalis_AKITO_right,
        // while the railcannon id starts with Moci_Aestivalis_AKITO_arm_right, which the first
        // prefix does not match.
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_right");
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_arm_right");
        hullModComfig = new hullModComfig("Moci_Aestivalis_WeaponSwap_right_railcannon");
        HULL_MOD_CONFIGS.put("Moci_Aestivalis_WeaponSwap_right_railcannon", hullModComfig);
        hullModComfig.hulls.add("Moci_Aestivalis_AKITO");
        hullModComfig.hulls.add("Moci_Aestivalis_H");
        hullModComfig.hulls.add("Moci_Aestivalis_I");
        hullModComfig.replaceSlots.put("ARM_R_SOURCE", "Moci_Aestivalis_AKITO_arm_right_railcannon");
        hullModComfig.nextHullMod = "Moci_Aestivalis_WeaponSwap_right_rifle"; // 循环回到rifle
        hullModComfig.sourceHullMod = "Moci_Aestivalis_WeaponSwap_right_rifle"; // 与rifle模式用同一个源头，形成循环
        hullModComfig.displaySortOrder = 3701;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_right");
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_arm_right");
        // ========== Aestivalis-AKITO 左臂武器状态切换：rifle -> railcannon -> Gekiganflare ==========
        // 使用nextHullMod机制，左臂包含额外的Gekiganflare模式
        hullModComfig = new hullModComfig("Moci_Aestivalis_WeaponSwap_left_rifle");
        HULL_MOD_CONFIGS.put("Moci_Aestivalis_WeaponSwap_left_rifle", hullModComfig);
        hullModComfig.hulls.add("Moci_Aestivalis_AKITO");
        hullModComfig.hulls.add("Moci_Aestivalis_H");
        hullModComfig.hulls.add("Moci_Aestivalis_I");
        hullModComfig.replaceSlots.put("ARM_L_SOURCE", "Moci_Aestivalis_AKITO_left_gun_rifle");
        hullModComfig.nextHullMod = "Moci_Aestivalis_WeaponSwap_left_railcannon";
        hullModComfig.sourceHullMod = "Moci_Aestivalis_WeaponSwap_left_rifle"; // rifle模式是源头
        hullModComfig.displaySortOrder = 3750;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_left");
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_arm_left");
        // The third state's weapon id, Moci_Aestivalis_Gekiganflare, matches neither arm prefix,
        // so every left-arm state lists it as a prefix too.
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_Gekiganflare");
        hullModComfig = new hullModComfig("Moci_Aestivalis_WeaponSwap_left_railcannon");
        HULL_MOD_CONFIGS.put("Moci_Aestivalis_WeaponSwap_left_railcannon", hullModComfig);
        hullModComfig.hulls.add("Moci_Aestivalis_AKITO");
        hullModComfig.hulls.add("Moci_Aestivalis_H");
        hullModComfig.hulls.add("Moci_Aestivalis_I");
        hullModComfig.replaceSlots.put("ARM_L_SOURCE", "Moci_Aestivalis_AKITO_arm_left_railcannon");
        // Unlike the two-state right arm, railcannon points on to Gekiganflare instead of back to
        // rifle, making this a three-step cycle.
        hullModComfig.nextHullMod = "Moci_Aestivalis_WeaponSwap_left_Gekiganflare";
        hullModComfig.sourceHullMod = "Moci_Aestivalis_WeaponSwap_left_rifle"; // 与rifle模式用同一个源头
        hullModComfig.displaySortOrder = 3751;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_left");
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_arm_left");
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_Gekiganflare");
        hullModComfig = new hullModComfig("Moci_Aestivalis_WeaponSwap_left_Gekiganflare");
        HULL_MOD_CONFIGS.put("Moci_Aestivalis_WeaponSwap_left_Gekiganflare", hullModComfig);
        hullModComfig.hulls.add("Moci_Aestivalis_AKITO");
        hullModComfig.hulls.add("Moci_Aestivalis_H");
        hullModComfig.hulls.add("Moci_Aestivalis_I");
        // This weapon id equals its managed prefix exactly. startsWith is true for equal strings,
        // so the weapon is still matched during cargo cleanup.
        hullModComfig.replaceSlots.put("ARM_L_SOURCE", "Moci_Aestivalis_Gekiganflare");
        // 左臂循环切换：rifle -> railcannon -> Gekiganflare -> rifle
        hullModComfig.nextHullMod = "Moci_Aestivalis_WeaponSwap_left_rifle"; // 循环回到rifle
        hullModComfig.sourceHullMod = "Moci_Aestivalis_WeaponSwap_left_rifle"; // 与其他模式用同一个源头
        hullModComfig.displaySortOrder = 3752;
        hullModComfig.displayCategoryIndex = 2;
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_left");
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_AKITO_arm_left");
        hullModComfig.managedWeaponPrefixes.add("Moci_Aestivalis_Gekiganflare");

    }

    /**
     * 单个hullmod配置的内部类
     */
    public static class hullModComfig {
        private final String modId;
        /**
         * Mod ids that make isApplicableToShip return false. The static block adds none, so for
         * every registered config the check of the variant's hullmods passes.
         */
        private final Set<String> conflictHullMods = new HashSet<>();
        /**
         * Base hull ids this config fits; an empty set lets any hull pass isApplicableToShip.
         */
        private final Set<String> hulls = new HashSet<>();

        /**
         * Id of the state that follows this one in its cycle, readable only through
         * getNextHullmod; it stays null if the static block never sets it.
         */
        private String nextHullMod = null; // 下一个循环状态


        /**
         * Id of the first state of this config's group, shared by every state of that group, so
         * callers can tell which states belong together.
         */
        private String sourceHullMod = null; // 源头hullmod


        // 槽位替换配置：key = slotID, value = 武器ID
        private final Map<String, String> replaceSlots = new HashMap<>();

        /**
         * These defaults apply only when a config leaves the fields unset; each config in the
         * static block sets both.
         */
        private int displaySortOrder = 2000;
        private int displayCategoryIndex = 2;

        // 该hullmod负责管理的武器ID前缀（用于仓库清理）
        private final Set<String> managedWeaponPrefixes = new HashSet<>();

        /**
         * The private constructor means configs can be created only inside the enclosing class, as
         * its static block does.
         */
        private hullModComfig(String modId) {
            this.modId = modId;
        }

        public String getNextHullmod() {
            return nextHullMod;
        }

        public String getSourceHullMod() {
            return sourceHullMod;
        }



        /**

         * 在舰船创建后应用效果
         */
        public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
            // Slots are rewritten before cargo is cleaned. The two steps work on separate data,
            // the ship variant and the player fleet cargo.
            applySlotReplace(ship);
            cleanupManagedWeapons(ship);
        }

        /**

         * 根据配置替换槽位内容
         * 只替换replaceSlots中指定的槽位，不影响其他槽位
         */
        public void applySlotReplace(ShipAPI ship) {
            // All slot edits go to the variant object returned by the ship.
            ShipVariantAPI variant = ship.getVariant();

            // 遍历所有需要替换的槽位
            for (String slotID : replaceSlots.keySet()) {
                // 检查槽位是否存在
                if (variant.getSlot(slotID) == null) continue;

                // 清空该槽位的武器
                variant.clearSlot(slotID);

                // 添加新武器
                String weaponId = replaceSlots.get(slotID);
                // Clearing happens first and unconditionally. A null or empty weapon id, or one
                // for which getWeaponSpec gives null, therefore leaves the slot empty rather than
                // keeping its old weapon. Example: ARM_R_SOURCE mapped to MSN_04_2_arm_right_Axe
                // clears whatever was there, then adds the axe if its spec exists.
                if (weaponId != null && !weaponId.isEmpty() && Global.getSettings().getWeaponSpec(weaponId) != null) {
                    // Slots that are not keys in replaceSlots are never touched, and keys the
                    // variant has no slot for were skipped above.
                    variant.addWeapon(slotID, weaponId);
                }
            }
        }

        /**
         * 清理该hullmod管理的武器
         * 从玩家仓库中移除武器ID匹配管理前缀的武器
         */
        private void cleanupManagedWeapons(ShipAPI ship) {
            // 只在舰船原始归属小于0且玩家舰队仓库可用时清理
            if (ship.getOriginalOwner() < 0 && Global.getSector() != null &&
                Global.getSector().getPlayerFleet() != null &&
                Global.getSector().getPlayerFleet().getCargo() != null) {

                // The guard above means nothing is removed unless the ship's original owner is
                // below zero and a sector, player fleet and cargo all exist. Stacks come from
                // getStacksCopy, while removal goes to the cargo itself.
                for (CargoStackAPI stack : Global.getSector().getPlayerFleet().getCargo().getStacksCopy()) {
                    // getWeaponSpecIfWeapon is called only after isWeaponStack confirms the stack
                    // holds a weapon.
                    if (stack.isWeaponStack()) {
                        String weaponId = stack.getWeaponSpecIfWeapon().getWeaponId();
                        for (String prefix : managedWeaponPrefixes) {
                            // Example: with prefix RX_93_v2_arm_right, a stack of
                            // RX_93_v2_arm_right_gun_bazooka is removed whole, whatever its size.
                            if (weaponId.startsWith(prefix)) {
                                Global.getSector().getPlayerFleet().getCargo().removeStack(stack);
                                // The log entry records both the removed weapon id and the modId
                                // of the config that matched it.
                                Global.getLogger(getClass()).info(
                                    "武器切换系统：清理玩家仓库中的轮替武器 " + weaponId + " (配置: " + modId + ")"
                                );
                                // Stops testing further prefixes once the stack is gone, so each
                                // stack is removed at most once.
                                break;
                            }
                        }
                    }
                }
            }
        }



        /**
         * Returns true only if the variant's base hull id is in hulls, or hulls is empty, and none
         * of the variant's hullmods is in conflictHullMods.
         */
        public boolean isApplicableToShip(ShipVariantAPI variant) {
            // 检查舰体
            String hullID = variant.getHullSpec().getBaseHullId();
            // Compares the base hull id, not the variant id. Example: a variant whose base hull is
            // Moci_RX_78_2 passes the RX_78_2 configs and fails the RGM_89 ones.
            if (!hulls.isEmpty() && !hulls.contains(hullID)) return false;
            
            // 检查互斥的hullmod
            for (String mod : variant.getHullMods()) {
                // A single conflicting hullmod is enough to reject the variant.
                if (conflictHullMods.contains(mod)) return false;
            }
            
            // Reached only after both the hull check and the conflict check pass.
            return true;
        }
    }
}
