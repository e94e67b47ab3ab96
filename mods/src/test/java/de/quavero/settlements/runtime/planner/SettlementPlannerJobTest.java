/*
 * Plans a town twice with the same seed, over the assets loaded by the started host, and compares
 * the two plans. The plan must downgrade a size the assets cannot fill and record that in its
 * notes. It must still yield roads and buildings, and repeat itself exactly for equal inputs. Each
 * building must sit on a plot of its own that appears in the plan's plot list.
 */
package de.quavero.settlements.runtime.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.GameplayHandlersJobTest;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 22: the planner as /dtcsettlements plan calls it, over the assets the server's reload loaded from the shipped data. */
class SettlementPlannerJobTest {

    @Test
    void aTownPlanIsReproducibleFallsBackToWhatTheAssetsFillAndPutsEachBuildingOnItsOwnPlot() throws Exception {
        GameplayHandlersJobTest.start();
        RuntimeAssetCatalog.Snapshot assets = RuntimeAssetCatalog.get().analysisSnapshot();
        // The analysis the reload published; the live candidate is promoted from mixin hooks (reload apply
        // tail, initial modifier tail), which the host cannot apply.
        var profile = assets.roadProfile("dtc_standard_16").orElseThrow();
        // Seed 42 with identical inputs, each time on a new planner. Equal results then show the
        // plan depends on these arguments and not on leftover planner state.
        SettlementPlan plan = new SettlementPlanner().plan(42L, SettlementSize.TOWN, profile,
                assets.plannerRoads(), assets.plannerBuildings(), assets.worldgenConfiguration()::settlementRules);
        SettlementPlan again = new SettlementPlanner().plan(42L, SettlementSize.TOWN, profile,
                assets.plannerRoads(), assets.plannerBuildings(), assets.worldgenConfiguration()::settlementRules);
        // The one shipped building cannot fill a town: the plan falls back to an outpost and says so.
        assertEquals(SettlementSize.OUTPOST, plan.actualSize());
        // The notes are joined with ";" so the downgrade message is found in whichever note holds
        // it. The full list is the failure message.
        assertTrue(String.join(";", plan.notes()).contains("downgraded from TOWN to OUTPOST"), plan.notes().toString());
        assertFalse(plan.roads().isEmpty());
        assertFalse(plan.buildings().isEmpty());
        // Roads and buildings of the two runs are compared with equals.
        assertEquals(plan.roads(), again.roads());
        assertEquals(plan.buildings(), again.buildings());
        Set<String> plots = new HashSet<>();
        for (BuildingPlacement building : plan.buildings()) {
            // A placement whose plot is missing from the plan's plot list fails here, naming the
            // plot id.
            assertTrue(plan.plots().contains(building.plot()), building.plot().id());
            // The id set catches a second building on the same plot, because add returns false for
            // an id already seen.
            assertTrue(plots.add(building.plot().id()), "two buildings on " + building.plot().id());
        }
    }
}
