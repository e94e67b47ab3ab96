/*
 * Builds a zone layout from a fixed seed and progression string, then samples zones at the origin
 * and along a ray outward. The start forest must sit at the origin. The progression index must
 * never drop going outward, and the radioactive zone must be reached. The same inputs must build
 * an equal layout.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;

import org.junit.jupiter.api.Test;

/** Job 23: the macro zones as the biome source lays them out (layout version 2) and samples them per column. */
class MacroZoneSamplerJobTest {

    /**
     * Passed unchanged to both factory calls; the equality at the end needs only the same value in
     * each.
     */
    private static final String PROGRESSION = "974c0bf8516332d956709bfdc8ae8307e0c14d13608e910d1bacd98e7ead0722";

    @Test
    void zonesRunOutwardFromTheStartForestToTheRadioactiveRim() {
        long seed = 12345L;
        ZoneLayoutSnapshot layout = ZoneLayoutSnapshotFactory.create(seed, PROGRESSION,
                ZoneLayoutSnapshotFactory.CURRENT_LAYOUT_VERSION, new TraderAnchorPlanner(seed));
        int x = layout.origin().x();
        int z = layout.origin().z();
        assertEquals(MacroZone.START_FOREST, MacroZoneSampler.sample(layout, seed, x, z));
        // Along any ray the rings only ever advance: no zone lies inside one of lower tier.
        MacroZone previous = MacroZone.START_FOREST;
        // Each step moves 64 blocks on x and 32 on z, so step 100 samples the origin plus 6400,
        // 3200. The loop ends at the first radioactive sample.
        for (int step = 1; previous != MacroZone.RADIOACTIVE; step++) {
            // Caps the walk at 9,999 steps, about 640,000 blocks on x. A layout without a
            // radioactive rim fails here instead of looping forever.
            assertTrue(step < 10_000, "no radioactive rim along +x");
            MacroZone zone = MacroZoneSampler.sample(layout, seed, x + step * 64, z + step * 32);
            assertTrue(zone.progressionIndex() >= previous.progressionIndex(), zone + " after " + previous);
            previous = zone;
        }
        // A second build with the same seed and version and a fresh TraderAnchorPlanner must equal
        // the first. The layout is thus determined by these inputs alone.
        assertEquals(layout, ZoneLayoutSnapshotFactory.create(seed, PROGRESSION,
                ZoneLayoutSnapshotFactory.CURRENT_LAYOUT_VERSION, new TraderAnchorPlanner(seed)));
    }
}
