/*
 * Checks the b7_cities mod in two ways. One test resolves block and item ids inside a child host
 * through register queries and compares their keys. The other builds a detached world-gen region
 * over the shared in-process server and compares its surface height with the level's.
 */
package de.calsator.world;

import static de.calsator.neofab.host.HostLauf.ABFRAGE;
import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.city.terrain.v2.DetachedGenerationChunkHolder;
import com.ixnovik.cities.city.terrain.v2.StrictDetachedWorldGenRegion;
import de.quavero.settlements.runtime.GameplayHandlersJobTest;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class B7WorldTest {

    @Test
    void inhaltUndAlteHorrorIdsErreichenDieRegister(@TempDir Path ordner) throws Exception {
        // Which registered entry each id finds: decor, leisure and signs their own; the retired ids their stand-in.
        Map<String, String> erwartet = new LinkedHashMap<>();
        // Every content id and every old id is queried in both the block and the item register.
        for (String register : List.of("minecraft:block", "minecraft:item")) {
            for (String inhalt : List.of("old_wardrobe", "swing_seat", "billboard"))
                erwartet.put(register + "|b7_cities:" + inhalt, "b7_cities:" + inhalt);
            // Each HorrorStandIns.MAP row pairs an old path under horror_element_mod with the key
            // it has to resolve to.
            for (String[] alt : HorrorStandIns.MAP) erwartet.put(register + "|horror_element_mod:" + alt[0], alt[1]);
        }
        // All queries travel as one comma-joined system property to HostLauf.main.
        String aus = lauf(ordner, List.of("-D" + ABFRAGE + "=" + String.join(",", erwartet.keySet())));
        assertTrue(aus.contains("[host] constructed de.calsator.world.B7World (b7_cities)"), aus);
        assertTrue(aus.matches("(?s).*\\[host] creative tab b7_cities:deko: [1-9]\\d* stacks added.*"), aus);
        // The trailing newline makes the match exact, so a key that only starts with the expected
        // one fails.
        erwartet.forEach((abfrage, ziel) -> assertTrue(aus.contains("[abfrage] " + abfrage + " = " + ziel + "\n"), abfrage));
    }

    @Test
    void dieAbgeloesteRegionMeldetDieHoeheWieDieWelt() throws Exception {
        // Features read the first free Y from the region, as from the level: one above the top block.
        var level = GameplayHandlersJobTest.start().overworld();
        // Block x 4805 and z 4807 lie in chunk 300, 300, the centre chunk of the region built
        // below.
        BlockPos oben = new BlockPos(300 * 16 + 5, 100, 300 * 16 + 7);
        level.setBlock(oben, Blocks.STONE.defaultBlockState(), 3, 512);
        var schritt = ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.FEATURES);
        // The cache spans the FEATURES step's dependency radius around chunk 300, 300 and wraps
        // the level's own chunks, so the region sees the stone just placed.
        var chunks = StaticCache2D.create(300, 300, schritt.accumulatedDependencies().getRadius(),
                (x, z) -> new DetachedGenerationChunkHolder(level.getChunk(x, z)));
        // These settings only serve to build the RandomState that the region constructor takes.
        var einstellungen = new NoiseGeneratorSettings(NoiseSettings.create(-64, 384, 1, 2), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), NoiseRouter.flat(64), 63, true);
        var region = new StrictDetachedWorldGenRegion(level, chunks, schritt, level.getChunk(300, 300),
                new FixedBiomeSource(level.getBiome(oben)), RandomState.create(null, level.getSeed(), einstellungen));
        assertEquals(level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, oben.getX(), oben.getZ()),
                region.getHeight(Heightmap.Types.WORLD_SURFACE_WG, oben.getX(), oben.getZ()));
    }
}
