/*
 * Commits a small road plan built by hand and checks that a chunk load followed by one server tick
 * writes it into the world. starten builds the mod once with generation enabled and points
 * neofab.gameDir at a temporary folder only for the constructor. It then posts block, item and
 * attachment type registration on the mod's bus. The test joins slice, manifest, archive and
 * palette into a bundle whose preflight hash binds their roots, activates it, then posts a chunk
 * load and a tick. Finally it checks the asphalt blocks and the chunk's road state attachment.
 */
package com.ixnovik.roadnetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage.ProtectionMask;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.materialization.runtime.DeferredCurrentChunkPendingAttachment;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanActivation;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.level.ChunkEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.quavero.settlements.runtime.GameplayHandlersJobTest;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: a committed road plan is written into a chunk when the chunk loads and the server ticks. */
class RoadMaterializationJobTest {

    @BeforeAll
    static void starten(@TempDir Path spielOrdner) throws Exception { // b7_roads built once in this JVM, as the host does
        // The shared server is started before the mod is built and before its registrations are
        // posted.
        GameplayHandlersJobTest.start();
        // These are the settings the start test shows as turning on chunk writes and retries while
        // keeping the corridor network off.
        Files.writeString(Files.createDirectories(spielOrdner.resolve("config")).resolve("b7_roads.properties"), "generation=on\ncorridor_network=false\n");
        // The earlier value is saved so the finally block can put it back, or clear it if it was
        // unset. This keeps the game folder of other tests unchanged.
        String vorher = System.getProperty("neofab.gameDir");
        System.setProperty("neofab.gameDir", spielOrdner.toString());
        IEventBus bus = BusBuilder.builder().build();
        try { // the config file is read in the constructor only
            new DtcRoadNetwork(bus, new ModContainer(DtcRoadNetwork.MOD_ID, "1.0.0", Map.of(), null, bus));
        } finally { if (vorher == null) System.clearProperty("neofab.gameDir"); else System.setProperty("neofab.gameDir", vorher); }
        // Registration order: blocks, then items, then attachment types. Attachment types are
        // needed because the test later reads the chunk's ROAD_STATE attachment.
        bus.post(new RegisterEvent(BuiltInRegistries.BLOCK.key(), BuiltInRegistries.BLOCK));
        bus.post(new RegisterEvent(BuiltInRegistries.ITEM.key(), BuiltInRegistries.ITEM));
        bus.post(new RegisterEvent(NeoForgeRegistries.ATTACHMENT_TYPES.key(), NeoForgeRegistries.ATTACHMENT_TYPES));
    }

    @Test
    void einGeradesStrassenstueckWirdBeimLadenDesChunksGeschrieben() throws Exception {
        var server = GameplayHandlersJobTest.start();
        var level = server.overworld();
        String dimension = level.dimension().identifier().toString();
        // Chunk (50, -50) covers block x 800..815 and z -800..-785, so all sixteen writes at z
        // -793 fall inside it.
        ChunkKey key = new ChunkKey(50, -50);
        List<PreparedBlockWrite> writes = new ArrayList<>();
        for (int x = 800; x < 816; x++) writes.add(new PreparedBlockWrite(x, 64, -793, WritePhase.SURFACE,
                PreparedBlockWrite.MaterialRole.ROAD_SURFACE, PreparedBlockWrite.MaterialVariant.PLAIN));
        // Hashes of fixed labels serve as roots. The same mask hash goes into the slice and into
        // the protection mask, so the two match.
        String maske = VerifiedRoadPlanBundle.sha256("mask"), welt = VerifiedRoadPlanBundle.sha256("world");
        PreparedChunkSlice slice = new PreparedChunkSlice(dimension, key, VerifiedRoadPlanBundle.sha256("slice"), maske,
                false, writes, List.of());
        // The manifest is tied to the level's own seed and dimension.
        var manifest = new VerifiedRoadPlanBundle.Manifest(level.getSeed(), dimension, welt);
        var archiv = new VerifiedRoadPlanBundle.ChunkArchive(Map.of(key, slice));
        var palette = new VerifiedRoadPlanBundle.MaterialPalette(Map.of(PreparedBlockWrite.MaterialRole.ROAD_SURFACE,
                RoadSurfaceBlocks.ASPHALT_ID), "minecraft:stone");
        // As the planner that commits a plan: its preflight binds the three roots and names the slice roots.
        VerifiedRoadPlanBundle bundle = new VerifiedRoadPlanBundle(manifest, archiv, palette, new VerifiedRoadPlanBundle.ArchivePreflight(
                VerifiedRoadPlanBundle.sha256("preflight|" + manifest.rootSha256() + '|' + archiv.planRootSha256() + '|' + palette.rootSha256()),
                Map.of(key, slice.rootSha256())));
        // Activation must return a value before any chunk event is posted. The protection mask is
        // keyed by the same chunk as the slice.
        assertTrue(DtcRoadNetwork.activateCommittedPlan(level, new RoadRuntimePlanActivation.Request(bundle,
                VerifiedRoadPlanBundle.sha256("cities"), List.of(), Map.of(), Map.of(key, new ProtectionMask(maske, Set.of())), true)).isPresent());
        var chunk = level.getChunk(key.x(), key.z());
        // The load is posted before the tick, and the blocks are checked only after both have run.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, true));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        for (int x = 800; x < 816; x++) assertEquals(RoadSurfaceBlocks.ASPHALT.get(), level.getBlockState(new BlockPos(x, 64, -793)).getBlock());
        // The chunk's road state must count 16 applied writes, one per block, and hold an applied
        // entry with no pending entry left.
        Map<String, String> zustand = chunk.getData(DeferredCurrentChunkPendingAttachment.ROAD_STATE.get()).entries();
        assertEquals("16", zustand.get("applied_writes"), zustand.toString());
        assertTrue(zustand.containsKey("applied") && !zustand.containsKey("pending"), zustand.toString());
    }
}
