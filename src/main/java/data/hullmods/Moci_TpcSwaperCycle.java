/*
 * Hull mod without effects that only sets its display sort order to 2999 and its category index to
 * 3.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;

public class Moci_TpcSwaperCycle extends BaseHullMod {
    @Override
    public int getDisplaySortOrder() {
        return 2999;
    }
    @Override
    public int getDisplayCategoryIndex() {
        return 3;
    }
}
