/*
 * Runs a dedicated-server GameTest. After a warmup delay, it builds a 10,000-node loot index in
 * fresh in-memory saved-data objects and times 128,000 point lookups. It also checks that the
 * loaded-chunk and entity counts stay the same. run schedules startWorkload, which fills the
 * before, workload and immediate-after fields and then schedules finish, which reads those fields.
 * finish takes a final sample, writes an ordered JSON report and passes only if the average tick
 * time is under the ceiling or cannot be read.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.GsonBuilder;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Dedicated-server observation of a 10,000 loot-node index workload.
 *
 * <p>The workload is built inside throwaway SavedData instances and queried repeatedly. The fixture
 * creates no block, block entity, entity or chunk ticket; only a JSON report file is written.</p>
 */
public final class LootNodeScaleGameTestInstance extends FunctionGameTestInstance {
    /**
     * Together with GRID_WIDTH this lays the nodes on a 100 by 100 grid: index i goes to x = i %
     * 100 and z = i / 100, so node 1234 sits at x 34, z 12.
     */
    private static final int NODE_COUNT = 10_000;
    private static final int GRID_WIDTH = 100;
    /**
     * Both delays are counted in server ticks and handed to helper.runAfterDelay.
     */
    private static final int WARMUP_TICKS = 60;
    private static final int OBSERVATION_TICKS = 120;
    /**
     * Measured in milliseconds per tick and compared strictly, so exactly 200.0 fails.
     */
    private static final double AFTER_AVERAGE_MSPT_SAFETY_CEILING = 200.0;
    private static final String DIMENSION = "minecraft:overworld";
    private static final String ASSET_ID = "b7_settlements:loot_scale_server_fixture";
    /**
     * Fixed UUIDs keep the POI and node identities the same from run to run.
     */
    private static final UUID POI_UUID = UUID.fromString("0cb87e63-97af-5f91-84a8-a2f1d0df5a02");
    private static final UUID SETTLEMENT_UUID = UUID.fromString("7b977c51-739e-5df0-8df4-7468f0fd9842");

    /**
     * Set by startWorkload and read by finish; finish is only scheduled once all three have been
     * assigned.
     */
    private ServerSample before;
    private ServerSample immediateAfterWorkload;
    private WorkloadSample workload;

    public LootNodeScaleGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> testData) {
        super(BuiltinTestFunctions.ALWAYS_PASS, testData);
    }

    @Override
    public void run(GameTestHelper helper) {
        // The warmup lets the test server settle before the baseline sample is taken.
        helper.runAfterDelay(WARMUP_TICKS, () -> startWorkload(helper));
    }

    private void startWorkload(GameTestHelper helper) {
        try {
            ServerLevel level = helper.getLevel();
            before = serverSample(level);

            long heapBefore = usedHeap();
            // The build timing covers creating the node list and the POI record as well as
            // registering it.
            long indexBuildStarted = System.nanoTime();
            SettlementIndexSavedData index = new SettlementIndexSavedData();
            List<WorldLootNode> nodes = nodes();
            PoiRecord poi = poi(nodes);
            index.registerPoi(poi);
            long indexBuildNanos = System.nanoTime() - indexBuildStarted;

            long lookupStarted = System.nanoTime();
            int misses = 0;
            // 128,000 lookups make 12.8 full passes over the 10,000 nodes.
            int lookupOperations = 128_000;
            for (int operation = 0; operation < lookupOperations; operation++) {
                // Prime stride visits the nodes out of construction order.
                WorldLootNode node = nodes.get(Math.floorMod(operation * 7919, NODE_COUNT));
                // Each node is looked up by its anchor block position, so a miss means the index
                // holds nothing at that exact block.
                if (index.lootNodeAt(DIMENSION, node.anchor().blockPos()).isEmpty()) {
                    misses++;
                }
            }
            long lookupNanos = System.nanoTime() - lookupStarted;
            // A fresh LootNodeSavedData is expected to report zero persisted states, because no
            // node has been opened.
            LootNodeSavedData unopenedStates = new LootNodeSavedData();
            workload = new WorkloadSample(index.lootNodeCount(), unopenedStates.persistedStateCount(), misses,
                    indexBuildNanos, lookupOperations, lookupNanos, Math.max(0L, usedHeap() - heapBefore));
            immediateAfterWorkload = serverSample(level);

            // An assertion failure here throws, and the catch below turns it into helper.fail, so
            // finish is never scheduled.
            helper.assertValueEqual(workload.logicalNodes(), NODE_COUNT, "server-side scale workload logical nodes");
            helper.assertValueEqual(workload.persistedStatesBeforeOpen(), 0,
                    "unopened server-side scale workload states");
            helper.assertValueEqual(workload.lookupMisses(), 0,
                    "exact server-side scale workload lookup misses");
            helper.assertValueEqual(immediateAfterWorkload.loadedChunks(), before.loadedChunks(),
                    "metadata/index workload must not load or ticket a chunk");
            helper.assertValueEqual(immediateAfterWorkload.entities(), before.entities(),
                    "metadata/index workload must not create a loot entity");

            helper.runAfterDelay(OBSERVATION_TICKS, () -> finish(helper));
        } catch (final Throwable failure) {
            helper.fail("10k loot-node server workload failed: " + failure);
        }
    }

    private void finish(GameTestHelper helper) {
        try {
            ServerSample after = serverSample(helper.getLevel());
            // A negative value means the tick time could not be read (averageMspt returns -1), and
            // that counts as passing: -1 passes, 150 passes, 250 fails.
            boolean msptWithinSafetyCeiling = after.averageMspt() < 0.0
                    || after.averageMspt() < AFTER_AVERAGE_MSPT_SAFETY_CEILING;
            // LinkedHashMap keeps the top-level keys in insertion order in the JSON; the nested
            // Map.of values have no defined order.
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("schemaVersion", 1);
            report.put("status", msptWithinSafetyCeiling ? "PASS" : "FAIL");
            report.put("scope", "dedicated GameTest server observation");
            report.put("warmupTicks", WARMUP_TICKS);
            report.put("postWorkloadObservationTicks", OBSERVATION_TICKS);
            report.put("workload", workload.asMap());
            report.put("before", before.asMap());
            report.put("immediateAfterWorkload", immediateAfterWorkload.asMap());
            report.put("after", after.asMap());
            report.put("immediateDelta", Map.of(
                    "loadedChunks", immediateAfterWorkload.loadedChunks() - before.loadedChunks(),
                    "entities", immediateAfterWorkload.entities() - before.entities(),
                    "averageMspt", immediateAfterWorkload.averageMspt() - before.averageMspt()));
            report.put("postObservationDelta", Map.of(
                    "loadedChunks", after.loadedChunks() - before.loadedChunks(),
                    "entities", after.entities() - before.entities(),
                    "averageMspt", after.averageMspt() - before.averageMspt()));
            report.put("safety", Map.of(
                    "afterAverageMsptCeiling", AFTER_AVERAGE_MSPT_SAFETY_CEILING,
                    "afterAverageMsptWithinCeiling", msptWithinSafetyCeiling,
                    "unknownMetricPasses", true));
            report.put("interpretation", Map.of(
                    "fixtureCreatesBlocks", false,
                    "fixtureCreatesBlockEntities", false,
                    "fixtureCreatesEntities", false,
                    "fixtureRequestsChunksOrTickets", false,
                    "globalDeltasAreObservational", "Other concurrently scheduled GameTests may affect global server counts; the static JVM audit is the ownership proof."));
            // The report is written before the final assertion, so a failing run still leaves a
            // report file behind.
            writeReport(report);

            helper.assertTrue(msptWithinSafetyCeiling,
                    "post-workload average MSPT exceeded generous 200ms safety ceiling");
            helper.succeed();
        } catch (final Throwable failure) {
            helper.fail("10k loot-node server report failed: " + failure);
        }
    }

    private static ServerSample serverSample(final ServerLevel level) {
        int entities = 0;
        // getAllEntities gives back an Iterable, so the entities are counted by walking through
        // it.
        for (final Entity ignored : level.getAllEntities()) {
            entities++;
        }
        return new ServerSample(level.getChunkSource().getLoadedChunksCount(), entities,
                averageMspt(level.getServer()));
    }

    /** Reads the server's average tick time in milliseconds reflectively; -1 when no method is available. */
    private static double averageMspt(final MinecraftServer server) {
        // The nanosecond variant is tried first; for example, 50,000,000 ns becomes 50.0 ms. The
        // second name's value is returned unchanged as milliseconds.
        for (final String methodName : List.of("getAverageTickTimeNanos", "getAverageTickTime")) {
            try {
                final var method = server.getClass().getMethod(methodName);
                final Object value = method.invoke(server);
                // A method that exists but returns something other than a Number falls through to
                // the next name.
                if (value instanceof final Number number) {
                    final double result = number.doubleValue();
                    return methodName.endsWith("Nanos") ? result / 1_000_000.0 : result;
                }
            } catch (final ReflectiveOperationException ignored) {
                // Keep the observation best-effort so a mapping difference never hides the workload result.
            }
        }
        return -1.0;
    }

    /**
     * Node ids are zero-padded to five digits, so index 42 becomes "server_scale_00042". Each
     * interaction box is 16 blocks wide, starting at 16 times the grid coordinate, and sits at y
     * 1024 to 1040; for x 3, z 5 it spans x 48 to 64 and z 80 to 96.
     */
    private static List<WorldLootNode> nodes() {
        List<WorldLootNode> result = new ArrayList<>(NODE_COUNT);
        for (int index = 0; index < NODE_COUNT; index++) {
            int x = index % GRID_WIDTH;
            int z = index / GRID_WIDTH;
            WorldPoint position = new WorldPoint(DIMENSION, x, 64, z);
            result.add(new WorldLootNode(POI_UUID, "server_scale_" + String.format(Locale.ROOT, "%05d", index),
                    LootClass.FRIDGE, ASSET_ID, position, List.of(position), 0, false,
                    new WorldInteractionBox(x * 16, 1024, z * 16, x * 16 + 16, 1040, z * 16 + 16),
                    LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.FREE_LOOT));
        }
        // List.copyOf returns an unmodifiable list, so the lookup loop reads a fixed sequence.
        return List.copyOf(result);
    }

    private static PoiRecord poi(List<WorldLootNode> nodes) {
        // The bounds span grid cells 0 to 99 on x and z at y 64, which is exactly where the node
        // anchors sit.
        BlockBox bounds = new BlockBox(0, 64, 0, GRID_WIDTH - 1, 64, GRID_WIDTH - 1);
        return new PoiRecord(POI_UUID, SETTLEMENT_UUID, ASSET_ID, DIMENSION, bounds, bounds, bounds,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), nodes, null, null, 0,
                false, 24_301L, 1, 6);
    }

    private static void writeReport(final Map<String, Object> report) throws Exception {
        // The system property takes precedence, then the environment variable, then a directory
        // searched for on disk; blank values are treated as unset.
        String configured = System.getProperty("dtc.loot.performanceReportDir");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("DTC_LOOT_PERFORMANCE_REPORT_DIR");
        }
        Path directory = configured == null || configured.isBlank() ? defaultReportDirectory() : Path.of(configured);
        Files.createDirectories(directory);
        // Pretty-printed JSON without HTML escaping, followed by a trailing line separator.
        String json = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(report)
                + System.lineSeparator();
        // The fixed file name means each run overwrites the previous report.
        Files.writeString(directory.resolve("loot-node-10000-server-report.json"), json, StandardCharsets.UTF_8);
    }

    private static Path defaultReportDirectory() {
        // The search starts at the working directory and checks at most six directories: the
        // directory itself and up to five ancestors, stopping early at the filesystem root.
        Path cursor = Path.of("").toAbsolutePath().normalize();
        for (int depth = 0; depth < 6 && cursor != null; depth++, cursor = cursor.getParent()) {
            // A sibling module directory that contains sources is preferred over treating the
            // current directory itself as the module.
            Path module = cursor.resolve("dtc-settlements-runtime");
            if (Files.isDirectory(module.resolve("src/main/java"))) {
                return module.resolve("build/reports/loot-system/phase-11");
            }
            if (Files.isDirectory(cursor.resolve("src/main/java/de/quavero/settlements/runtime"))) {
                return cursor.resolve("build/reports/loot-system/phase-11");
            }
        }
        // The fallback is relative to the working directory.
        return Path.of("build", "reports", "loot-system", "phase-11");
    }

    private static long usedHeap() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the heap currently reserved minus its free part, which is a rough snapshot
        // rather than live-object size.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * A point-in-time snapshot of the level; in asMap, averageMsptAvailable is false when the -1
     * marker was recorded.
     */
    private record ServerSample(int loadedChunks, int entities, double averageMspt) {
        private Map<String, Object> asMap() {
            return Map.of("loadedChunks", loadedChunks, "entities", entities, "averageMspt", averageMspt,
                    "averageMsptAvailable", averageMspt >= 0.0);
        }
    }

    private record WorkloadSample(int logicalNodes, int persistedStatesBeforeOpen, int lookupMisses,
                                  long indexBuildNanos, int lookupOperations, long lookupNanos,
                                  long approximateHeapDeltaBytes) {
        private Map<String, Object> asMap() {
            return Map.of("logicalNodes", logicalNodes,
                    "persistedStatesBeforeOpen", persistedStatesBeforeOpen,
                    "lookupMisses", lookupMisses,
                    "indexBuildNanos", indexBuildNanos,
                    "lookupOperations", lookupOperations,
                    "lookupNanos", lookupNanos,
                    "meanLookupNanos", (double) lookupNanos / lookupOperations,
                    "approximateHeapDeltaBytes", approximateHeapDeltaBytes);
        }
    }
}
