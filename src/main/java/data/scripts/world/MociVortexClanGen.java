/*
 * Makes the Moci_VortexClan faction VENGEFUL toward every other faction in the sector, skipping
 * itself and any neutral faction. If the faction is absent, it logs a warning and changes nothing.
 */
package data.scripts.world;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorAPI;

public class MociVortexClanGen {

    /**
     * 初始化Moci_VortexClan與其他所有勢力的關係為VENGEFUL（復仇）
     */
    public static void initFactionRelationships(SectorAPI sector) {

        FactionAPI vortexClan = sector.getFaction("Moci_VortexClan");
        // A missing faction produces a warning rather than an exception, so sector setup
        // continues.
        if (vortexClan == null) {
            Global.getLogger(MociVortexClanGen.class).warn("Moci_VortexClan faction not found!");
            return;
        }



        // 遍歷所有勢力，設置關係
        for (FactionAPI faction : sector.getAllFactions()) {
            // 跳過自己
            if (faction == vortexClan) continue;

            // Both the neutral flag and the literal "neutral" ID exclude a faction.
            if (faction.isNeutralFaction() || faction.getId().equals("neutral")) continue;

            // 設置為復仇關係（敵對，會主動攻擊）
            vortexClan.setRelationship(faction.getId(), RepLevel.VENGEFUL);

        }


    }
}
