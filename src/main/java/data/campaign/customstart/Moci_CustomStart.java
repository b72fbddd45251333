/*
 * Sets up a custom new-game start: it marks the start as free under the player faction, shows a
 * player skill and builds a starting fleet of one random variant from each of four ship lists. The
 * skill grant and a sector memory flag wait in a script that runs before time first passes.
 * Control then moves to the next new-game rule step.
 */
package data.campaign.customstart;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.CharacterCreationData;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.rulecmd.AddRemoveCommodity;
import com.fs.starfarer.api.impl.campaign.rulecmd.FireBest;

import exerelin.campaign.ExerelinSetupData;
import exerelin.campaign.PlayerFactionStore;
import exerelin.campaign.customstart.CustomStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Moci_CustomStart extends CustomStart {
    // 定义不同类型战舰的列表
    private static final List<String> MAIN_SUITS = new ArrayList<>(Arrays.asList(
            "Moci_RX_78_1_Standard",
            "Moci_RX_78_2_Standard",
            "Moci_RX_78_3_Standard"
    ));

    private static final List<String> MASS_PRODUCTION_SUITS = new ArrayList<>(Arrays.asList(
            "Moci_RGM_79_Standard",
            "Moci_RGM_79_Cannon",
            "Moci_RMS_179_Beam",
            "Moci_RMS_179_Standard"
    ));

    private static final List<String> SUPPORT_UNITS = new ArrayList<>(Arrays.asList(
            "phaeton_Standard"
    ));

    private static final List<String> LOGISTICS_UNITS = new ArrayList<>(Arrays.asList("buffalo_Standard",
            "buffalo_tritachyon_Standard",
            "buffalo_hegemony_Standard"
            ));

    // 存储所有舰船类别的列表
    private static final List<List<String>> SHIP_CATEGORIES = new ArrayList<>(Arrays.asList(
            MAIN_SUITS,
            MASS_PRODUCTION_SUITS,
            SUPPORT_UNITS,
            LOGISTICS_UNITS
    ));

    /**
     * Set to true by the deferred script below, so it reads as set only once the campaign has
     * started.
     */
    public static final String memKey = "$moci_customStart";

    @Override
    public void execute(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        // 获取角色创建数据
        CharacterCreationData data = (CharacterCreationData) memoryMap.get("local").get("$characterData");

        // 设置免费开局
        ExerelinSetupData.getInstance().freeStart = true;
        // 设置玩家派系
        PlayerFactionStore.setPlayerFactionIdNGC("player");

        // 添加额外技能展示
        dialog.getTextPanel().addPara("获得额外技能:");
        // This throwaway person carries the skill only so the panel can draw it. The real grant
        // happens in the deferred script.
        PersonAPI person = Global.getFactory().createPerson();
        person.setName(new FullName("", "", FullName.Gender.ANY));
        person.getStats().setSkillLevel("Moci_PlayerSkill1", 2.0f);
        dialog.getTextPanel().addSkillPanel(person, false);

        // 遍历所有舰船类别，为每个类别随机选择一艘舰船并添加到初始舰队
        dialog.getTextPanel().addPara("获得起始舰队:");
        // Lists are visited in SHIP_CATEGORIES order, so dialog lines and fleet members follow
        // that order.
        for (int i = 0; i < SHIP_CATEGORIES.size(); i++) {
            List<String> category = SHIP_CATEGORIES.get(i);
            // An empty list is skipped because the random index would be 0 and get(0) would throw.
            if (!category.isEmpty()) {
                // 随机选择类别中的一艘舰船
                int randomIndex = (int) (Math.random() * category.size());
                // Math.random() lies in [0,1), so the cast gives 0 to size-1. For example, 0.8 × 4
                // = 3.2 gives index 3, the last MASS_PRODUCTION_SUITS entry.
                String variantId = category.get(randomIndex);

                // 添加到初始舰队
                ShipVariantAPI variant = Global.getSettings().getVariant(variantId);
                // An unknown id is reported in the dialog and skipped, so that category adds no
                // ship.
                if (variant == null) {
                    dialog.getTextPanel().addPara("错误：无法识别的舰船变体ID：" + variantId);
                } else {
                    data.addStartingFleetMember(variantId, FleetMemberType.SHIP);
                    AddRemoveCommodity.addFleetMemberGainText(variant, dialog.getTextPanel());
                }
            }
        }

        // The creation data keeps this script and runs it before time first passes. That is when
        // the sector memory flag is set and the player person gets the skill level shown above.
        data.addScriptBeforeTimePass(new Script() {
            @Override
            public void run() {
                Global.getSector().getMemoryWithoutUpdate().set(memKey,true);
                Global.getSector().getPlayerPerson().getStats().setSkillLevel("Moci_PlayerSkill1", 2.0f);
            }
        });

        // 调用FireBest触发下一步规则
        FireBest.fire(null, dialog, memoryMap, "ExerelinNGCStep3");
    }
}
