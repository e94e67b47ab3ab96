/*
 * Samples one fixed-seed layout over a grid of columns and checks four things: sample agrees with
 * sampleDetailed, each transition joins two different biomes, every land biome turns up, and the
 * same seed gives the same biome.
 */
package de.quavero.dtc.biomes.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 25: the land biomes the macro biome source hands to the game, sampled per column from the world seed. */
class DtcIrregularBiomeSamplerJobTest {

    @Test
    void theDetailedSampleChoosesWhatTheBiomeSourceGetsAndSeamsOnlyJoinDifferentBiomes() {
        DtcMacroLayout layout = DtcMacroLayout.fromSeed(987654321L);
        Set<DtcLandBiome> seen = EnumSet.noneOf(DtcLandBiome.class);
        int seams = 0;
        // Steps of 997 and 1009 give 81 by 80 columns, 6480 samples over the square from -40000 to
        // 40000.
        for (int x = -40_000; x <= 40_000; x += 997) {
            for (int z = -40_000; z <= 40_000; z += 1_009) {
                DtcLandBiome biome = DtcIrregularBiomeSampler.sample(layout, x, z);
                DtcIrregularBiomeSampler.Sample detailed = DtcIrregularBiomeSampler.sampleDetailed(layout, x, z);
                assertEquals(biome, detailed.selected(), x + "," + z);
                if (detailed.inTransition()) {
                    seams++;
                    assertNotEquals(detailed.primary(), detailed.secondary(), x + "," + z);
                }
                seen.add(biome);
            }
        }
        assertEquals(DtcLandBiome.values().length, seen.size(), seen.toString());
        assertTrue(seams > 0);
        // A fresh layout from the same seed must agree, so sampling depends only on the seed and
        // the column.
        assertEquals(DtcIrregularBiomeSampler.sample(DtcMacroLayout.fromSeed(987654321L), 12_345, -6_789),
                DtcIrregularBiomeSampler.sample(layout, 12_345, -6_789));
    }
}
