/*
 * Sets the ship system id to "recalldevice" on the hull spec of ships whose D-parent hull id, or
 * else own hull id, equals "Moci_Hiryu", and runs this before the ship is built. The applicability
 * check and the reason method use the same id lookup, so they always agree on which ships qualify.
 * A tooltip section describes the effect.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_Pa_HiryuSystemRecall extends BaseHullMod {
    
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        if (stats.getVariant() != null) {
            // 获取船体ID（优先使用D船体的原型ID）
            String hullId = stats.getVariant().getHullSpec().getDParentHullId();
            if (hullId == null) {
                hullId = stats.getVariant().getHullSpec().getHullId();
            }
            
            // Calling equals on the literal means a null id simply fails the match instead of
            // throwing.
            if ("Moci_Hiryu".equals(hullId)) {
                // 修改船体的战术系统为recalldevice
                stats.getVariant().getHullSpec().setShipSystemId("recalldevice");
            }
        }
    }
    
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, 
                                         ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        float opad = 5f;
        Color h = Misc.getHighlightColor();
        
        tooltip.addSectionHeading("召回指令系统", new Color(100, 150, 255, 255), new Color(0, 50, 150, 100), Alignment.MID, opad);
        
        tooltip.addPara("- 为飞龙安装%s战术系统", pad, h, "召回指令");
        tooltip.addPara("拆卸此船插将切换到%s。", pad, Misc.getTextColor(), "等离子推进器");
    }
    
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        if (ship == null) return false;
        String hullId = ship.getHullSpec().getDParentHullId();
        if (hullId == null) {
            hullId = ship.getHullSpec().getHullId();
        }
        return "Moci_Hiryu".equals(hullId);
    }
    
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // A null ship, like a matching hull, gets null back, meaning there is no reason text to
        // show.
        if (ship == null) return null;
        String hullId = ship.getHullSpec().getDParentHullId();
        if (hullId == null) {
            hullId = ship.getHullSpec().getHullId();
        }
        if (!"Moci_Hiryu".equals(hullId)) {
            return "只能安装在飞龙级战舰上";
        }
        return null;
    }
}
