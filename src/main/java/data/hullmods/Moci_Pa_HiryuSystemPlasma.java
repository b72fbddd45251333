/*
 * Switches the ship system of a Moci_Hiryu hull to plasmajets by rewriting the hull spec reached
 * through the variant before the ship is created. Installation is limited to that hull:
 * applicability and the refusal reason use the same hull-id resolution. The tooltip adds a heading
 * and two lines of text.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_Pa_HiryuSystemPlasma extends BaseHullMod {
	
	@Override
	public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
		if (stats.getVariant() != null){
			// The D-parent id comes first, so damaged versions of the hull resolve to the base
			// Moci_Hiryu id. Hulls without a parent fall back to their own id.
			String hullId = stats.getVariant().getHullSpec().getDParentHullId();
			if (hullId == null){
				hullId = stats.getVariant().getHullSpec().getHullId();
			}
			if ("Moci_Hiryu".equals(hullId)){
				// Only runs when the resolved id matches, so other hulls keep their system.
				stats.getVariant().getHullSpec().setShipSystemId("plasmajets");
			}
		}

	}

	@Override
	public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
		float pad = 10f;
		float opad = 5f;
		Color h = Misc.getHighlightColor();
		
		tooltip.addSectionHeading("等离子推进器系统", 
			new Color(255, 150, 100, 255), 
			new Color(150, 50, 0, 100), 
			Alignment.MID, opad);
		
		tooltip.addPara("- 为飞龙安装%s战术系统", pad, h, "等离子推进器");
		tooltip.addPara("拆卸此船插将切换到%s。", pad, Misc.getTextColor(), "高能聚焦");
	}
	
	@Override
	public boolean isApplicableToShip(ShipAPI ship) {
		// A null ship is treated as not applicable.
		if (ship == null) return false;
		String hullId = ship.getHullSpec().getDParentHullId();
		if (hullId == null){
		hullId = ship.getHullSpec().getHullId();
		}		
		return "Moci_Hiryu".equals(hullId);
	}
	
	@Override
	public String getUnapplicableReason(ShipAPI ship) {
		// With no ship there is nothing to explain, so no reason is given.
		if (ship == null) return null;
		String hullId = ship.getHullSpec().getDParentHullId();
		if (hullId == null){
		hullId = ship.getHullSpec().getHullId();
		}
		if (!"Moci_Hiryu".equals(hullId)) {
			return "只能安装在飞龙级战舰上";
		}
		// null here means there is no objection and the mod may be installed.
		return null;
	}
}
