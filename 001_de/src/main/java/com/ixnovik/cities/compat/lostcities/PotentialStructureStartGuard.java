/*
 * Resolves which structure sets Lost Cities must keep clear of, hashes that policy into a SHA-256
 * root, and scans for chunks where those sets could start. Callers pin the root with pin, then
 * either call check for a one-shot Decision or call prepare for a PreparedProbe whose scan reports
 * blocked chunks; both re-resolve and refuse to go on when the root no longer matches the pin. On
 * the server Overworld, resolution also binds a reservation capability, reservation geometry and
 * surface-biome eligibility into the root, and the probe owns the adapters built from them until
 * close. Two static snapshot caches are guarded by the class monitor.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.calsator.neofab.neoforge.common.ModConfigSpec;
import de.quavero.dtc.biomes.worldgen.PortRandomState;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mcjty.lostcities.setup.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.slf4j.Logger;

// Checks whether structure sets that Lost Cities avoids could start inside a footprint
// expanded by a neighbor margin, and prepares probes that scan for such starts.
public final class PotentialStructureStartGuard {
    // Neighbor margin in chunks used for materialization scans.
    static final int MATERIALIZATION_NEIGHBOR_MARGIN = 1;
    /**
     * Upper bound, in UTF-8 bytes, of the debug planning-scan summary; per-set entries that would
     * pass it are replaced by an omitted count.
     */
    static final int MAX_PLANNING_SCAN_SUMMARY_BYTES = 16 * 1024;

    /**
     * Structural limits for canonical placement JSON: nesting depth and total node count;
     * exceeding either throws IllegalArgumentException.
     */
    private static final int MAX_JSON_DEPTH = 32;
    private static final int MAX_JSON_NODES = 100_000;
    /**
     * 1 MiB cap on the canonical placement JSON text.
     */
    private static final int MAX_CANONICAL_JSON_BYTES = 1 << 20;
    /**
     * Reading the city-aware placement's class bytes stops with an error once more than 64 KiB
     * have arrived.
     */
    private static final int MAX_PLACEMENT_CLASS_BYTES = 64 * 1024;
    /**
     * Name of the Lost Cities config field read reflectively; requireAvoidStructuresField insists
     * it is private, static and final.
     */
    private static final String AVOID_STRUCTURES_FIELD = "AVOID_STRUCTURES";
    /**
     * The city-aware placement is recognized by this exact class name, and its encoded type must
     * equal the codec ID below.
     */
    static final String CITY_AWARE_RANDOM_SPREAD_CLASS_NAME =
            "de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement";
    static final String CITY_AWARE_RANDOM_SPREAD_CODEC_ID =
            "b7_settlements:city_aware_random_spread";
    /**
     * Name and codec ID of the clear-ground random-spread placement; it is accepted after name,
     * loader and shape checks but without a bytecode hash.
     */
    static final String RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME =
            "net.mcreator.radiotowers.worldgen.ClearGroundRandomSpreadPlacement";
    static final String RADIO_TOWERS_RANDOM_SPREAD_CODEC_ID =
            "radiotowers:clear_ground_random_spread";
    /**
     * Expected lowercase hex SHA-256 of the city-aware class file, compared with the digest
     * computed in verifyExactCityAwareRandomSpreadAbi.
     */
    static final String CITY_AWARE_RANDOM_SPREAD_CLASS_SHA256 =
            "084849f1324b0c059170d2186a599b6a5674a2cb609fb2ace2a44a92d2f32072";
    /**
     * Expected byte length of that class file, checked together with the digest.
     */
    private static final int CITY_AWARE_RANDOM_SPREAD_CLASS_BYTES = 15_836;
    /**
     * Last class object that passed verification; volatile so the unlocked first check in the
     * double-checked pattern sees a fully verified class.
     */
    private static volatile Class<?> verifiedCityAwareRandomSpreadClass;
    private static volatile Class<?> verifiedRadioTowersRandomSpreadClass;
    /**
     * Read and written only inside static synchronized methods, so both caches are guarded by the
     * class monitor.
     */
    private static GeometryCache reservationGeometryCache;
    private static SurfaceBiomeEligibilityCache surfaceBiomeEligibilityCache;
    private static final Logger LOGGER = LogUtils.getLogger();

    private PotentialStructureStartGuard() {}

    /** Captures the effective policy root so later calls can detect policy changes. */
    public static PolicyPin pin(HolderLookup.Provider registries, ChunkGeneratorStructureState state) {
        // Uses the registry-only resolution, which binds at most the reservation capability; its
        // root is a different hash from the ServerLevel overload's, which also binds surface-biome
        // eligibility, so a pin must be used with prepare or check of the same kind.
        return new PolicyPin(resolve(registries, state).rootHashSha256());
    }

    /**
     * Captures a policy root for the server Overworld, including the runtime reservation
     * geometry and surface-biome eligibility bindings. This does not publish reservations.
     */
    public static PolicyPin pin(ServerLevel level) {
        // Runs the full runtime resolution, which must happen on the server thread and may
        // cold-capture and cache geometry and eligibility snapshots; the pin keeps only the final
        // bound root string.
        return new PolicyPin(resolve(Objects.requireNonNull(level, "server level")).rootHashSha256());
    }

    /**
     * Resolves the avoidance policy once and returns a probe bound to it, failing if the
     * policy no longer matches the pinned root.
     */
    public static PotentialStructureConflictProbe prepare(
            HolderLookup.Provider registries,
            ChunkGeneratorStructureState state,
            PolicyPin policyPin) {
        // Resolution runs again here instead of trusting the pin, so a config, registry or
        // placement change since pinning surfaces as an IllegalStateException rather than a probe
        // built on stale data.
        Objects.requireNonNull(policyPin, "pinned policy");
        ResolvedPolicy policy = resolve(registries, state);
        if (!policyPin.rootHashSha256().equals(policy.rootHashSha256())) {
            throw new IllegalStateException(
                    "Potential-structure-start policy changed before probe preparation");
        }
        // MATERIALIZATION_NEIGHBOR_MARGIN is fixed at 1, so a policy whose requiredNeighborMargin
        // is 2 or more is rejected here; probe scans always expand by this constant, never by a
        // caller-chosen margin.
        if (MATERIALIZATION_NEIGHBOR_MARGIN < policy.identity().requiredNeighborMargin()) {
            throw new IllegalStateException(
                    "Prepared conflict probe margin is below Lost Cities' effective minimum");
        }
        // The registry-only probe owns no reservation adapter, eligibility owner or mineshaft
        // forecast, so its planning view is the probe itself and it can never publish
        // reservations.
        return new PreparedProbe(state, policy, null, null, null);
    }

    /**
     * Prepares a runtime probe that owns the reservation adapter, the surface-biome
     * eligibility owner and the mineshaft forecast; closing the probe releases them.
     */
    public static PotentialStructureConflictProbe prepare(ServerLevel level, PolicyPin policyPin) {
        ServerLevel checkedLevel = Objects.requireNonNull(level, "server level");
        Objects.requireNonNull(policyPin, "pinned policy");
        // Compared by identity, so only the very object the server returns as its Overworld is
        // accepted.
        if (checkedLevel.getServer().overworld() != checkedLevel) {
            throw new IllegalArgumentException(
                    "Capital reservation probe requires the exact server Overworld");
        }
        ChunkGeneratorStructureState generatorState = checkedLevel.getChunkSource().getGeneratorState();
        ResolvedPolicy policy = resolve(checkedLevel);
        if (!policyPin.rootHashSha256().equals(policy.rootHashSha256())) {
            throw new IllegalStateException(
                    "Potential-structure-start policy changed before runtime preparation");
        }
        if (MATERIALIZATION_NEIGHBOR_MARGIN < policy.identity().requiredNeighborMargin()) {
            throw new IllegalStateException(
                    "Prepared conflict probe margin is below Lost Cities' effective minimum");
        }
        // Both start null so the catch block below closes only what was actually prepared before a
        // failure.
        DtcNativeSurfaceBiomeEligibility eligibility = null;
        DtcSettlementsCityReservations reservations = null;
        try {
            // The runtime resolve always supplies this snapshot; the check keeps eligibility
            // preparation from ever receiving null.
            if (policy.surfaceBiomeEligibilitySnapshot() == null) {
                throw new IllegalStateException(
                        "Runtime structure policy has no bound surface-biome snapshot");
            }
            eligibility = DtcNativeSurfaceBiomeEligibility.prepare(
                    checkedLevel, policy.surfaceBiomeEligibilitySnapshot());
            // Confirms after preparation that the root recorded in the policy still equals the
            // root reported by the snapshot it was bound from.
            if (!policy.surfaceBiomeEligibilityRootSha256().equals(
                    policy.surfaceBiomeEligibilitySnapshot().rootSha256())) {
                throw new IllegalStateException(
                        "Prepared surface-biome eligibility differs from the policy root");
            }
            // A capability root exists only when some placement is city-aware, so the adapter is
            // created only for such policies; the capability root is read again afterwards to
            // detect a change while the adapter was built.
            if (policy.reservationCapabilityRootSha256() != null) {
                reservations = DtcSettlementsCityReservations.prepare(
                        checkedLevel.getServer(), generatorState);
                if (!policy.reservationCapabilityRootSha256().equals(
                        DtcSettlementsCityReservations.capabilityRootSha256())) {
                    throw new IllegalStateException(
                            "Settlements reservation capability changed during preparation");
                }
            }
            // Ownership of both adapters passes to the probe here; from now on its close method,
            // not this catch block, releases them.
            return new PreparedProbe(generatorState, policy, reservations, eligibility,
                    new MineshaftInterventionForecast(checkedLevel, generatorState));
        } catch (Error | RuntimeException failure) {
            // Cleanup closes reservations, then eligibility; any cleanup failure is attached as
            // suppressed so the original failure is the one rethrown.
            if (reservations != null) {
                try {
                    reservations.close();
                } catch (Error | RuntimeException closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            if (eligibility != null) {
                try {
                    eligibility.close();
                } catch (Error | RuntimeException closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            // Drops the cached eligibility snapshot only when it is the one this policy captured,
            // so the next resolution captures fresh.
            clearSurfaceBiomeEligibilityCache(generatorState, policy);
            throw failure;
        }
    }

    /** Re-resolves the policy and reports whether any avoided placement can start in the footprint. */
    public static Decision check(
            HolderLookup.Provider registries,
            ChunkGeneratorStructureState state,
            PotentialStructureStartGuardCore.Footprint footprint,
            int requestedNeighborMargin,
            PolicyPin policyPin) {
        // Read before the try so a FAIL_CLOSED decision can still report the pinned root; it is
        // null when no pin was passed, and the null pin then fails inside the try.
        String expected = policyPin == null ? null : policyPin.rootHashSha256();
        try {
            Objects.requireNonNull(policyPin, "pinned policy");
            ResolvedPolicy policy = resolve(registries, state);
            // A mismatch is returned rather than thrown, carrying the newly resolved root so the
            // caller can see the changed value.
            if (!policyPin.rootHashSha256().equals(policy.rootHashSha256())) {
                return new Decision(Status.POLICY_ROOT_MISMATCH, policy.rootHashSha256(),
                        "Effective avoided-structure policy or placement identity changed");
            }
            int requiredMargin = policy.identity().requiredNeighborMargin();
            // For example, a requested margin of 0 against a required margin of 1 yields
            // INSUFFICIENT_NEIGHBOR_MARGIN with both numbers in the detail.
            if (requestedNeighborMargin < requiredMargin) {
                return new Decision(Status.INSUFFICIENT_NEIGHBOR_MARGIN, policy.rootHashSha256(),
                        "Neighbor margin " + requestedNeighborMargin
                                + " is below Lost Cities' effective minimum " + requiredMargin);
            }
            // Unlike the probe's scan, the footprint here is expanded by the caller's requested
            // margin, which the check above guarantees is at least the policy minimum.
            PotentialStructureStartGuardCore.ScanBounds bounds =
                    PotentialStructureStartGuardCore.scanBounds(
                            Objects.requireNonNull(footprint, "footprint"), requestedNeighborMargin);
            // Placements were sorted by set ID during resolution, so the first reported conflict
            // is deterministic. With no adapter and advisory and publication flags false, a
            // city-aware candidate reaches retainPotentialStartDecision, which returns true
            // without querying reservations.
            for (ResolvedPlacement placement : policy.placements()) {
                Optional<ChunkPos> early = firstPotentialStart(
                        state, placement, bounds, null, false, false);
                if (early.isPresent()) {
                    ChunkPos start = early.orElseThrow();
                    return new Decision(Status.POTENTIAL_START, policy.rootHashSha256(),
                            "Potential " + placement.kind().id() + " start for "
                            + placement.structureSetId() + " at chunk "
                            + start.x() + "," + start.z());
                }
            }
            return new Decision(Status.CLEAR, policy.rootHashSha256(),
                    "No avoided placement candidate in expanded footprint");
        } catch (LinkageError | RuntimeException failure) {
            // Only LinkageError and RuntimeException become FAIL_CLOSED; other Errors propagate. A
            // null exception message is replaced so the Decision's non-null detail requirement
            // holds.
            return new Decision(Status.FAIL_CLOSED, expected,
                    failure.getClass().getSimpleName() + ": "
                            + Objects.toString(failure.getMessage(), "guard resolution failed"));
        }
    }

    /**
     * Returns the lowest retained start, ordered by x then z, or empty when none survives the
     * frequency filter and retention rules. Kind and runtime class must agree; any other
     * combination throws rather than reporting clear.
     */
    private static Optional<ChunkPos> firstPotentialStart(
            ChunkGeneratorStructureState state,
            ResolvedPlacement placement,
            PotentialStructureStartGuardCore.ScanBounds bounds,
            DtcSettlementsCityReservations reservations,
            boolean advisoryForecast,
            boolean stickyAdvisory) {
        StructurePlacement abstractPlacement = placement.placement();
        if (placement.kind() == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                && abstractPlacement instanceof RandomSpreadStructurePlacement random) {
            long seed = state.getLevelSeed();
            // Long counters let the loop terminate even when a bound sits at Integer.MAX_VALUE,
            // where an int counter would wrap and never exceed it.
            for (long xLong = bounds.minChunkX(); xLong <= bounds.maxChunkX(); xLong++) {
                for (long zLong = bounds.minChunkZ(); zLong <= bounds.maxChunkZ(); zLong++) {
                    int chunkX = (int) xLong;
                    int chunkZ = (int) zLong;
                    // getPotentialStructureChunk maps a chunk to the one candidate start of its
                    // spacing region; a chunk is a start only when that candidate is the chunk
                    // itself, so the region's other chunks are skipped.
                    ChunkPos pos = random.getPotentialStructureChunk(seed, chunkX, chunkZ);
                    if (pos.x() != chunkX || pos.z() != chunkZ) {
                        continue;
                    }
                    // Applies the placement's additional chunk restrictions with the level seed,
                    // so a lattice candidate the generator would reject is not counted.
                    if (!passesBoundFrequencyFilter(abstractPlacement, chunkX, chunkZ, seed)) {
                        continue;
                    }
                    // x is the outer loop, so the first retained chunk is also the minimum by x
                    // then z, the same order the concentric-ring branch uses.
                    if (retainPotentialStart(placement, pos, reservations, null, advisoryForecast,
                            stickyAdvisory)) {
                        return Optional.of(pos);
                    }
                }
            }
            return Optional.empty();
        }
        if (placement.kind()
                == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                && abstractPlacement instanceof ConcentricRingsStructurePlacement rings) {
            // Ring positions come from the generator state; a null list throws instead of being
            // read as no starts.
            List<ChunkPos> positions = state.getRingPositionsFor(rings);
            if (positions == null) {
                throw new IllegalStateException(
                        "Concentric-ring positions are unavailable for " + placement.structureSetId());
            }
            long seed = state.getLevelSeed();
            // Each ring position is filtered by the expanded bounds first, so only starts inside
            // the scan area are tested for frequency and retention.
            return positions.stream()
                    .filter(pos -> bounds.contains(pos.x(), pos.z()))
                    .filter(pos -> passesBoundFrequencyFilter(
                            abstractPlacement, pos.x(), pos.z(), seed))
                    .filter(pos -> retainPotentialStart(placement, pos, reservations, null,
                            advisoryForecast, stickyAdvisory))
                    .min(Comparator.comparingInt(ChunkPos::x).thenComparingInt(ChunkPos::z));
        }
        // Reached when kind and class disagree, for example a RANDOM_SPREAD kind whose placement
        // is not a RandomSpreadStructurePlacement.
        throw new IllegalStateException(
                "Resolved placement changed type (fail closed): "
                        + abstractPlacement.getClass().getName());
    }

    /**
     * Same walk as firstPotentialStart, but every retained start is routed into one of three
     * outputs, retention may also consult the surface-biome owner, and the return value is how
     * many starts this placement retained.
     */
    private static int collectPotentialStarts(
            ChunkGeneratorStructureState state,
            ResolvedPlacement placement,
            PotentialStructureStartGuardCore.ScanBounds bounds,
            Set<PotentialStructureConflictProbe.Chunk> output,
            Set<PotentialStructureConflictProbe.Chunk> reservationProvenOutput,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> physicalEnvelopeOutput,
            DtcSettlementsCityReservations reservations,
            DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
            boolean advisoryForecast,
            boolean stickyAdvisory) {
        int collected = 0;
        StructurePlacement abstractPlacement = placement.placement();
        if (placement.kind() == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                && abstractPlacement instanceof RandomSpreadStructurePlacement random) {
            long seed = state.getLevelSeed();
            for (long xLong = bounds.minChunkX(); xLong <= bounds.maxChunkX(); xLong++) {
                for (long zLong = bounds.minChunkZ(); zLong <= bounds.maxChunkZ(); zLong++) {
                    int chunkX = (int) xLong;
                    int chunkZ = (int) zLong;
                    ChunkPos pos = random.getPotentialStructureChunk(seed, chunkX, chunkZ);
                    if (pos.x() != chunkX || pos.z() != chunkZ) {
                        continue;
                    }
                    if (!passesBoundFrequencyFilter(abstractPlacement, chunkX, chunkZ, seed)) {
                        continue;
                    }
                    if (retainPotentialStart(placement, pos, reservations,
                            surfaceBiomeEligibility, advisoryForecast, stickyAdvisory)) {
                        recordRetainedPotentialStart(
                                placement, pos, output, reservationProvenOutput, physicalEnvelopeOutput);
                        // Counts retained starts before de-duplication, so the result can exceed
                        // the growth of the output sets when two placements share a chunk;
                        // addExact throws on overflow.
                        collected = Math.addExact(collected, 1);
                    }
                }
            }
            return collected;
        }
        if (placement.kind()
                == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                && abstractPlacement instanceof ConcentricRingsStructurePlacement rings) {
            List<ChunkPos> positions = state.getRingPositionsFor(rings);
            if (positions == null) {
                throw new IllegalStateException(
                        "Concentric-ring positions are unavailable for " + placement.structureSetId());
            }
            long seed = state.getLevelSeed();
            // Each ring position is tested in list order against bounds, frequency and retention,
            // stopping at the first failing test.
            for (ChunkPos pos : positions) {
                if (bounds.contains(pos.x(), pos.z())
                        && passesBoundFrequencyFilter(
                                abstractPlacement, pos.x(), pos.z(), seed)
                        && retainPotentialStart(placement, pos, reservations, surfaceBiomeEligibility,
                                advisoryForecast, stickyAdvisory)) {
                    recordRetainedPotentialStart(
                            placement, pos, output, reservationProvenOutput, physicalEnvelopeOutput);
                    collected = Math.addExact(collected, 1);
                }
            }
            return collected;
        }
        throw new IllegalStateException(
                "Resolved placement changed type (fail closed): "
                        + abstractPlacement.getClass().getName());
    }

    /**
     * Routes a retained start into exactly one output: reservation-proven starts first, then
     * starts with a certified physical envelope, and all others as plain chunks.
     */
    private static void recordRetainedPotentialStart(
            ResolvedPlacement placement,
            ChunkPos pos,
            Set<PotentialStructureConflictProbe.Chunk> output,
            Set<PotentialStructureConflictProbe.Chunk> reservationProvenOutput,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> physicalEnvelopeOutput) {
        Objects.requireNonNull(placement, "resolved placement");
        ChunkPos startChunk = Objects.requireNonNull(pos, "potential start");
        // ResolvedPlacement requires a proven placement to carry an envelope too, so testing
        // proven first keeps such starts maskable by published reservations instead of projecting
        // them as fixed envelopes.
        if (placement.reservationSuppressionProven()) {
            reservationProvenOutput.add(new PotentialStructureConflictProbe.Chunk(
                    startChunk.x(), startChunk.z()));
        } else if (placement.hasCertifiedPhysicalEnvelope()) {
            // The envelope is placed at the placement's locate block position for the start chunk
            // rather than at the chunk itself.
            BlockPos locatePos = placement.placement().getLocatePos(startChunk);
            physicalEnvelopeOutput.add(PotentialStructureStartGuardCore.placeBlockEnvelope(
                    locatePos.getX(), locatePos.getZ(),
                    placement.certifiedPhysicalEnvelope()));
        } else {
            output.add(new PotentialStructureConflictProbe.Chunk(
                    startChunk.x(), startChunk.z()));
        }
    }

    /**
     * Builds the one-line debug summary for a planning scan: fixed header fields, then per-set
     * counts in the order general, physical, certified, each group sorted by set ID.
     */
    static String planningScanSummary(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            String structurePolicyRootSha256,
            Map<String, Integer> generalCounts,
            Map<String, Integer> physicalEnvelopeCounts,
            Map<String, Integer> reservationProvenCounts,
            int generalUniqueCount,
            int physicalEnvelopeCount,
            int reservationProvenUniqueCount,
            int reservationBlockedCount,
            DtcNativeSurfaceBiomeEligibility.Counters surfaceBiomeCounters) {
        PotentialStructureConflictProbe.Rectangle request =
                Objects.requireNonNull(requestedChunks, "requested chunks");
        // The root must be 64 lowercase hex digits, otherwise IllegalArgumentException.
        String root = requireCanonicalSha256(
                structurePolicyRootSha256, "planning-scan policy root");
        // Copying into TreeMaps sorts entries by structure-set ID, so the text is stable whatever
        // map type the caller passes.
        TreeMap<String, Integer> general = new TreeMap<>(Objects.requireNonNull(
                generalCounts, "general planning-scan counts"));
        TreeMap<String, Integer> physical = new TreeMap<>(Objects.requireNonNull(
                physicalEnvelopeCounts, "physical planning-scan counts"));
        TreeMap<String, Integer> certified = new TreeMap<>(Objects.requireNonNull(
                reservationProvenCounts, "certified planning-scan counts"));
        DtcNativeSurfaceBiomeEligibility.Counters biomeCounters = Objects.requireNonNull(
                surfaceBiomeCounters, "planning-scan biome counters");
        StringBuilder summary = new StringBuilder(1024)
                .append("DTC_STRUCTURE_PLANNING_SCAN root=").append(root)
                .append(" request=").append(request.minX()).append(',')
                .append(request.minZ()).append("..").append(request.maxX())
                .append(',').append(request.maxZ())
                .append(" general_unique=").append(generalUniqueCount)
                .append(" physical_envelopes=").append(physicalEnvelopeCount)
                .append(" certified_unique=").append(reservationProvenUniqueCount)
                .append(" blocked=").append(reservationBlockedCount)
                .append(" biome_requests=").append(biomeCounters.requests())
                .append(" biome_hits=").append(biomeCounters.cacheHits())
                .append(" biome_misses=").append(biomeCounters.cacheMisses())
                .append(" biome_prepared=").append(biomeCounters.preparedColumns())
                .append(" biome_samples=").append(biomeCounters.biomeSamples())
                .append(" biome_ordinary_miss_retains=")
                .append(biomeCounters.ordinaryMissRetains())
                .append(" biome_budget_retains=").append(biomeCounters.budgetRetains())
                .append(" biome_unsupported_retains=")
                .append(biomeCounters.unsupportedRetains())
                .append(" sets=[");
        // Total entry count across the three groups; addExact throws on int overflow instead of
        // wrapping.
        int total = Math.addExact(Math.addExact(general.size(), physical.size()),
                certified.size());
        int processed = 0;
        for (Map.Entry<String, Integer> count : general.entrySet()) {
            // The remaining count includes the current entry, so a non-fitting entry is reported
            // with all later ones as omitted. Example: total 5, two entries fit, the third does
            // not, giving ",omitted=3"; processed is then set to total to skip the later groups.
            if (!appendPlanningCount(summary, "general", count, total - processed)) {
                processed = total;
                break;
            }
            processed++;
        }
        // Skipped once an earlier group ran out of room, because processed was set to total.
        if (processed < total) {
            for (Map.Entry<String, Integer> count : physical.entrySet()) {
                if (!appendPlanningCount(summary, "physical", count, total - processed)) {
                    processed = total;
                    break;
                }
                processed++;
            }
        }
        if (processed < total) {
            for (Map.Entry<String, Integer> count : certified.entrySet()) {
                if (!appendPlanningCount(summary, "certified", count, total - processed)) {
                    break;
                }
                processed++;
            }
        }
        // The final UTF-8 size check throws rather than returning text over
        // MAX_PLANNING_SCAN_SUMMARY_BYTES.
        summary.append(']');
        String result = summary.toString();
        if (result.getBytes(StandardCharsets.UTF_8).length > MAX_PLANNING_SCAN_SUMMARY_BYTES) {
            throw new IllegalStateException("Planning-scan diagnostic exceeded its byte bound");
        }
        return result;
    }

    /**
     * Turns two counter snapshots taken around a scan into per-scan differences, field by field;
     * for example requests 10 before and 14 after give 4.
     */
    private static DtcNativeSurfaceBiomeEligibility.Counters surfaceBiomeCounterDelta(
            DtcNativeSurfaceBiomeEligibility.Counters before,
            DtcNativeSurfaceBiomeEligibility.Counters after) {
        DtcNativeSurfaceBiomeEligibility.Counters required = Objects.requireNonNull(
                before, "surface-biome counters before scan");
        DtcNativeSurfaceBiomeEligibility.Counters terminal = Objects.requireNonNull(
                after, "surface-biome counters after scan");
        return new DtcNativeSurfaceBiomeEligibility.Counters(
                nonnegativeCounterDelta(required.requests(), terminal.requests(), "requests"),
                nonnegativeCounterDelta(required.cacheHits(), terminal.cacheHits(), "cache hits"),
                nonnegativeCounterDelta(required.cacheMisses(), terminal.cacheMisses(), "cache misses"),
                nonnegativeCounterDelta(required.preparedColumns(), terminal.preparedColumns(),
                        "prepared columns"),
                nonnegativeCounterDelta(required.biomeSamples(), terminal.biomeSamples(),
                        "biome samples"),
                nonnegativeCounterDelta(required.ordinaryMissRetains(),
                        terminal.ordinaryMissRetains(), "ordinary miss retains"),
                nonnegativeCounterDelta(required.budgetRetains(), terminal.budgetRetains(),
                        "budget retains"),
                nonnegativeCounterDelta(required.unsupportedRetains(),
                        terminal.unsupportedRetains(), "unsupported retains"));
    }

    private static long nonnegativeCounterDelta(long before, long after, String name) {
        // subtractExact throws on long overflow; a negative delta, such as before 7 and after 5,
        // means a counter went backwards and throws.
        long delta = Math.subtractExact(after, before);
        if (delta < 0L) {
            throw new IllegalStateException("Surface-biome " + name + " counter regressed");
        }
        return delta;
    }

    /**
     * Appends one source:setId=count entry if it fits and returns true; otherwise appends the
     * omitted marker and returns false so the caller stops.
     */
    private static boolean appendPlanningCount(
            StringBuilder summary,
            String source,
            Map.Entry<String, Integer> count,
            int remainingAfterIncluded) {
        String setId = Objects.requireNonNull(count.getKey(), "planning-scan structure-set ID");
        int matches = Objects.requireNonNull(count.getValue(), "planning-scan candidate count");
        // No leading comma right after the opening bracket, so the first entry follows "["
        // directly.
        String item = (summary.charAt(summary.length() - 1) == '[' ? "" : ",")
                + source + ":" + setId + "=" + matches;
        String marker = remainingAfterIncluded > 0
                ? ",omitted=" + remainingAfterIncluded : "";
        // The fit test adds the current text, the entry, a possible omitted marker and one byte
        // for the closing bracket. Example: 16,300 bytes written, a 70-byte entry and a 12-byte
        // marker give 16,383, which fits 16,384; one more entry byte would not.
        if (summary.toString().getBytes(StandardCharsets.UTF_8).length
                + item.getBytes(StandardCharsets.UTF_8).length
                + marker.getBytes(StandardCharsets.UTF_8).length + 1
                <= MAX_PLANNING_SCAN_SUMMARY_BYTES) {
            summary.append(item);
            return true;
        }
        summary.append(marker);
        return false;
    }

    /**
     * Delegates to the placement's additional chunk restrictions with the level seed; a null
     * placement throws NullPointerException with a descriptive message.
     */
    static boolean passesBoundFrequencyFilter(
            StructurePlacement placement, int chunkX, int chunkZ, long levelSeed) {
        return Objects.requireNonNull(placement, "structure placement")
                .applyAdditionalChunkRestrictions(chunkX, chunkZ, levelSeed);
    }

    /**
     * Applies three filters in order: the advisory drop for proven city-aware placements,
     * surface-biome eligibility, then the reservation decision. The reservation query is passed as
     * a supplier, so it runs only when retainPotentialStartDecision needs it.
     */
    private static boolean retainPotentialStart(
            ResolvedPlacement placement,
            ChunkPos pos,
            DtcSettlementsCityReservations reservations,
            DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
            boolean advisoryForecast,
            boolean stickyAdvisory) {
        boolean reservationGeometryAbility =
                requiresSurfaceBiomeEligibility(placement.isCityAware(),
                        placement.reservationSuppressionProven(), advisoryForecast);
        // Proven city-aware starts are dropped from advisory forecasts.
        if (!reservationGeometryAbility) {
            return false;
        }
        if (!retainForSurfaceBiomeEligibility(surfaceBiomeEligibility,
                placement.structureMemberIds(), pos, advisoryForecast)) {
            return false;
        }
        return retainPotentialStartDecision(
                placement.isCityAware(), placement.reservationSuppressionProven(),
                advisoryForecast, stickyAdvisory, () -> {
                    // Evaluated only for a city-aware, non-advisory candidate once publication is
                    // granted; an adapter must then exist, otherwise this throws instead of
                    // assuming the candidate is unblocked.
                    if (reservations == null) {
                        throw new IllegalStateException(
                                "Published reservation decision has no owned adapter");
                    }
                    // The query uses the placement's locate block position with the radius and
                    // clearance parsed from the encoded placement during resolution.
                    BlockPos locatePos = placement.placement().getLocatePos(pos);
                    return reservations.candidateBlocked(
                            placement.reservationStructureId(),
                            locatePos.getX(), locatePos.getZ(),
                            placement.reservationHorizontalRadiusBlocks(),
                            placement.reservationClearanceBlocks());
                });
    }

    /**
     * False only for a proven city-aware placement during an advisory forecast; every
     * other candidate goes through the surface-biome eligibility filter.
     */
    static boolean requiresSurfaceBiomeEligibility(boolean cityAware,
            boolean provenReservation, boolean advisoryForecast) {
        // Example: a city-aware, proven placement in an advisory forecast gives !true || !true ||
        // !true = false; setting any one flag to false makes the result true.
        return !cityAware || !provenReservation || !advisoryForecast;
    }

    static boolean retainForSurfaceBiomeEligibility(
            DtcNativeSurfaceBiomeEligibility eligibility,
            List<String> structureIds, ChunkPos pos, boolean advisoryForecast) {
        // A null owner, as in registry-only probes and in check, retains every candidate.
        // List.copyOf also rejects null member IDs before the owner sees them.
        return eligibility == null || eligibility.retainPotentialStart(
                List.copyOf(Objects.requireNonNull(structureIds, "structure member IDs")),
                Objects.requireNonNull(pos, "candidate chunk"), advisoryForecast);
    }

    /** Decides whether a potential start is retained after the eligibility filters. */
    static boolean retainPotentialStartDecision(boolean cityAware,
            boolean reservationSuppressionProven, boolean advisoryForecast,
            boolean advisoryPublicationGranted, BooleanSupplier candidateBlocked) {
        // A non-city-aware placement is always retained and must not claim proven geometry; a
        // city-aware one in an advisory forecast is retained only when unproven; otherwise it is
        // retained unless publication is granted and the candidate is blocked.
        Objects.requireNonNull(candidateBlocked, "candidate-blocked query");
        if (!cityAware) {
            if (reservationSuppressionProven) {
                throw new IllegalArgumentException(
                        "Non-reservation placement cannot have proven reservation geometry");
            }
            return true;
        }
        if (advisoryForecast) {
            return !reservationSuppressionProven;
        }
        // Example: owner view after publication (advisory false, granted true) with a blocked
        // locate position returns !true || !true = false; before publication the query is skipped
        // and true is returned.
        return !advisoryPublicationGranted || !candidateBlocked.getAsBoolean();
    }

    /**
     * Projects general and physical-envelope candidates onto the requested chunks. Once
     * reservations are published, reservation-proven candidates covered by a published
     * reservation are left out.
     */
    static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStartsWithReservationMask(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<PotentialStructureConflictProbe.Chunk> generalCandidates,
            List<PotentialStructureConflictProbe.Chunk> reservationCandidates,
            int planningNeighborMargin,
            boolean reservationsPublished,
            Predicate<PotentialStructureConflictProbe.Chunk> reservationCandidateBlocked) {
        return projectPotentialStartsWithReservationMask(
                requestedChunks,
                generalCandidates,
                reservationCandidates,
                List.of(),
                planningNeighborMargin,
                reservationsPublished,
                reservationCandidateBlocked);
    }

    /**
     * General and envelope candidates always block; reservation candidates block unless
     * reservations are published and the mask predicate reports them covered. All are projected
     * with the same planning margin.
     */
    static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStartsWithReservationMask(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<PotentialStructureConflictProbe.Chunk> generalCandidates,
            List<PotentialStructureConflictProbe.Chunk> reservationCandidates,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> physicalEnvelopeCandidates,
            int planningNeighborMargin,
            boolean reservationsPublished,
            Predicate<PotentialStructureConflictProbe.Chunk> reservationCandidateBlocked) {
        Objects.requireNonNull(reservationCandidateBlocked, "published reservation-mask query");
        // The TreeSet merges chunks blocked by more than one source into one entry.
        TreeSet<PotentialStructureConflictProbe.Chunk> blocked = new TreeSet<>(
                PotentialStructureStartGuardCore.projectPotentialStarts(
                requestedChunks, generalCandidates, planningNeighborMargin));
        blocked.addAll(PotentialStructureStartGuardCore.projectExactEnvelopes(
                requestedChunks, physicalEnvelopeCandidates, planningNeighborMargin));
        for (PotentialStructureConflictProbe.Chunk candidate
                : PotentialStructureStartGuardCore.projectPotentialStarts(
                requestedChunks, reservationCandidates, planningNeighborMargin)) {
            // The predicate is called only after publication, so before that every reservation
            // candidate blocks regardless of the adapter.
            if (reservationsPublished && reservationCandidateBlocked.test(candidate)) {
                continue; // Covered by a published reservation.
            }
            blocked.add(candidate);
        }
        // Set.copyOf returns an unmodifiable set with unspecified iteration order, so the TreeSet
        // ordering is not carried to the caller.
        return Set.copyOf(blocked);
    }

    /** A separate capital planning view exists when there is a reservation owner or a mineshaft forecast. */
    static boolean requiresCapitalPlanningView(
            boolean hasReservations,
            boolean hasMineshaftForecast) {
        // Registry-only probes have neither, so their planning view is the probe itself.
        return hasReservations || hasMineshaftForecast;
    }

    /** Only the owning (non-planning) view with a live reservation owner may publish. */
    static boolean grantsCapitalReservationPublication(
            boolean capitalPlanningOnly, boolean reservationOwnerLive) {
        return !capitalPlanningOnly && reservationOwnerLive;
    }

    private static ResolvedPolicy resolve(
            HolderLookup.Provider registries,
            ChunkGeneratorStructureState state) {
        // Builds the registry-level policy: avoided member IDs from the config and from
        // surface-step structures, one identity and resolved placement per possible set with an
        // avoided member, and the root hash over them. Registry or identity inconsistencies throw
        // IllegalArgumentException.
        Objects.requireNonNull(registries, "registry lookup");
        Objects.requireNonNull(state, "structure state");
        // The config is read here and again after the policy is built, so a config change during
        // resolution is detected.
        LostCitiesConfigSnapshot lostCitiesConfig = readLostCitiesConfig();
        HolderLookup.RegistryLookup<Structure> structures =
                registries.lookupOrThrow(Registries.STRUCTURE);
        HolderLookup.RegistryLookup<StructureSet> structureSets =
                registries.lookupOrThrow(Registries.STRUCTURE_SET);

        TreeSet<String> avoidedMembers = new TreeSet<>();
        TreeSet<String> unresolvedConfiguredIds = new TreeSet<>();
        // Each configured ID is tried first as a structure, then as a structure set whose members
        // are all added; an ID matching neither is kept as unresolved and still enters the policy
        // identity.
        for (String configuredId : lostCitiesConfig.configuredAvoidedIds()) {
            Identifier id = Identifier.parse(configuredId);
            Optional<Holder.Reference<Structure>> structure = structures.get(
                    ResourceKey.create(Registries.STRUCTURE, id));
            if (structure.isPresent()) {
                avoidedMembers.add(configuredId);
                continue;
            }
            Optional<Holder.Reference<StructureSet>> set = structureSets.get(
                    ResourceKey.create(Registries.STRUCTURE_SET, id));
            if (set.isPresent()) {
                for (StructureSet.StructureSelectionEntry entry
                        : set.orElseThrow().value().structures()) {
                    avoidedMembers.add(requireStructureId(entry.structure(), structures));
                }
            } else {
                unresolvedConfiguredIds.add(configuredId);
            }
        }
        // With village avoidance on, every registered structure tagged as a village is avoided,
        // whether or not a configured ID names it.
        if (lostCitiesConfig.avoidVillages()) {
            structures.listElements()
                    .filter(entry -> entry.is(StructureTags.VILLAGE))
                    .map(entry -> entry.key().identifier().toString())
                    .forEach(avoidedMembers::add);
        }

        List<PotentialStructureStartGuardCore.PlacementIdentity> identities = new ArrayList<>();
        List<ResolvedPlacement> placements = new ArrayList<>();
        Set<String> seenStructureSets = new HashSet<>();
        // Walks the sets the generator can place, not the whole registry, so avoided structures
        // the generator never places add no placement.
        for (Holder<StructureSet> generatorSetHolder : state.possibleStructureSets()) {
            ResourceKey<StructureSet> key = generatorSetHolder.unwrapKey()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Possible structure set has no registry identity"));
            StructureSet registrySet = structureSets.get(key)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Generator-state structure set is absent from registry: "
                                    + key.identifier()))
                    .value();
            // The generator's set must be the same object as the registry's, so the policy hashes
            // exactly what the generator uses.
            if (registrySet != generatorSetHolder.value()) {
                throw new IllegalArgumentException(
                        "Generator-state/registry structure-set identity differs: " + key.identifier());
            }
            String setId = key.identifier().toString();

            // Track each member rather than inferring from the set: one set may contain
            // both avoided and non-avoided members.
            StructureSet set = generatorSetHolder.value();
            List<PotentialStructureStartGuardCore.StructureMember> members = new ArrayList<>();
            List<String> avoidedSetMembers = new ArrayList<>();
            for (StructureSet.StructureSelectionEntry entry : set.structures()) {
                String memberId = requireStructureId(entry.structure(), structures);
                members.add(new PotentialStructureStartGuardCore.StructureMember(
                        memberId, entry.weight()));
                // Members generated in the surface-structures step are always avoided.
                boolean memberVerticallyLocalSurface = ((Structure) entry.structure().value()).step()
                        == GenerationStep.Decoration.SURFACE_STRUCTURES;
                if (memberVerticallyLocalSurface) {
                    avoidedMembers.add(memberId);
                }
                // Because surface-step members are added to avoidedMembers as they are met, the
                // final avoided-member list also holds structures no configured ID named.
                if (memberVerticallyLocalSurface || avoidedMembers.contains(memberId)) {
                    avoidedSetMembers.add(memberId);
                }
            }
            // Sets without any avoided member are skipped before the duplicate check, so they
            // never contribute a placement or identity.
            if (avoidedSetMembers.isEmpty()) {
                continue;
            }
            if (!seenStructureSets.add(setId)) {
                throw new IllegalArgumentException("Duplicate possible structure-set identity: " + setId);
            }
            StructurePlacement placement = Objects.requireNonNull(
                    set.placement(), "structure-set placement");
            // placementKind validates the runtime class, and encodeCanonicalPlacement turns the
            // placement into sorted-key JSON that becomes part of the identity; both throw for
            // unsupported placements.
            PotentialStructureStartGuardCore.PlacementKind kind = placementKind(placement);
            String codec = encodeCanonicalPlacement(registries, placement, kind);
            String reservationStructureId = null;
            int reservationHorizontalRadiusBlocks = 0;
            int reservationClearanceBlocks = 0;
            // Only the exact city-aware class carries reservation parameters, read back from its
            // canonical JSON. Other placements keep a null ID and zero distances, which
            // ResolvedPlacement requires.
            if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(
                    placement.getClass().getName())) {
                JsonObject encodedPlacement = JsonParser.parseString(codec).getAsJsonObject();
                reservationStructureId = requireCanonicalIdentifier(
                        requireJsonString(encodedPlacement, "structure_id"),
                        "reservation structure ID");
                reservationHorizontalRadiusBlocks = requireReservationDistance(
                        requireJsonInt(encodedPlacement, "horizontal_radius_blocks"),
                        "horizontal radius");
                reservationClearanceBlocks = requireReservationDistance(
                        requireJsonInt(encodedPlacement, "clearance_blocks"), "clearance");
                String boundReservationId = reservationStructureId;
                // The reservation structure must be one of this set's own members; the lambda
                // needs the effectively final copy.
                if (members.stream().noneMatch(member -> member.structureId().equals(boundReservationId))) {
                    throw new IllegalArgumentException(
                            "Settlements placement reservation ID is absent from its structure set: "
                                    + reservationStructureId);
                }
            }
            // Set ID, kind, codec JSON and members enter the identity; the placement object is
            // kept in the ResolvedPlacement for scanning, with proof false and no envelope.
            identities.add(new PotentialStructureStartGuardCore.PlacementIdentity(
                    setId, kind, codec, members, avoidedSetMembers));
            placements.add(new ResolvedPlacement(setId, kind, placement,
                    members.stream()
                            .map(PotentialStructureStartGuardCore.StructureMember::structureId)
                            .toList(),
                    reservationStructureId, reservationHorizontalRadiusBlocks,
                    reservationClearanceBlocks, false, null));
        }

        PotentialStructureStartGuardCore.PolicyIdentity identity =
                new PotentialStructureStartGuardCore.PolicyIdentity(
                        lostCitiesConfig.configuredAvoidedIds(),
                        List.copyOf(unresolvedConfiguredIds),
                        lostCitiesConfig.avoidVillages(),
                        lostCitiesConfig.avoidStructuresAdjacent(),
                        lostCitiesConfig.avoidVillagesAdjacent(),
                        List.copyOf(avoidedMembers),
                        identities);
        // LostCitiesConfigSnapshot is a record, so equals compares the sorted ID list and all
        // three flags.
        if (!lostCitiesConfig.equals(readLostCitiesConfig())) {
            throw new IllegalStateException("Lost Cities avoided-structure config changed during policy capture");
        }
        // Sorting by set ID fixes scan order, so the first conflict check reports does not depend
        // on generator iteration order.
        placements.sort(Comparator.comparing(ResolvedPlacement::structureSetId));
        // The capability root is fetched only when some placement is city-aware; otherwise it
        // stays null and the base root is used unchanged.
        String reservationCapability =
                placements.stream().anyMatch(ResolvedPlacement::isCityAware)
                        ? DtcSettlementsCityReservations.capabilityRootSha256() : null;
        String rootHash = bindReservationCapabilityRoot(
                PotentialStructureStartGuardCore.policyRootHashSha256(identity), reservationCapability);
        // At this level the raw and effective roots are the same value; geometry and surface-biome
        // fields stay null until the ServerLevel resolution binds them.
        return new ResolvedPolicy(identity, List.copyOf(placements), reservationCapability,
                null, null, null, null, rootHash, rootHash);
    }

    /**
     * Extends the registry-level policy in three steps: capture single-piece reservation geometry
     * and re-derive each placement's proof and envelope, bind the geometry root, then capture
     * surface-biome eligibility and bind its root. Each step hashes the previous root with the new
     * one, so the final root commits to all of them.
     */
    private static ResolvedPolicy resolve(ServerLevel level) {
        ServerLevel checkedLevel = Objects.requireNonNull(level, "server level");
        if (checkedLevel.getServer().overworld() != checkedLevel) {
            throw new IllegalArgumentException(
                    "Runtime structure-policy capture requires the exact server Overworld");
        }
        // Refused off the server thread with IllegalStateException before any capture starts.
        if (!checkedLevel.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "Runtime structure-policy capture requires the server thread");
        }
        RegistryAccess registries = checkedLevel.registryAccess();
        ChunkGeneratorStructureState state = checkedLevel.getChunkSource().getGeneratorState();
        ResolvedPolicy resolved = resolve(registries, state);
        ResolvedPolicy withGeometry = resolved;
        boolean hasCityAware = resolved.placements().stream()
                .anyMatch(ResolvedPlacement::isCityAware);
        // Without a city-aware placement no geometry is captured and withGeometry stays the
        // registry-level policy with null geometry fields.
        if (hasCityAware) {
            TreeMap<String, Integer> demandedRadii = new TreeMap<>();
            Set<String> reservationBearingSets = new HashSet<>();
            for (ResolvedPlacement placement : resolved.placements()) {
                // Only city-aware placements whose locate anchor is the chunk corner qualify.
                if (placement.isCityAware() && hasExactChunkAlignedLocateAnchor(
                        placement.placement())) {
                    reservationBearingSets.add(placement.structureSetId());
                    for (String member : placement.structureMemberIds()) {
                        // A member shared by several reservation-bearing sets demands the smallest
                        // radius among them; radii 48 and 32 merge to 32.
                        demandedRadii.merge(member, placement.reservationHorizontalRadiusBlocks(),
                                Math::min);
                    }
                }
            }
            // The geometry cache is keyed by sources and the registry-level root, not by the
            // demanded radii.
            DtcSinglePieceReservationGeometry.Snapshot geometry = captureReservationGeometry(
                    checkedLevel, registries, state, resolved.rootHashSha256(),
                    Map.copyOf(demandedRadii));
            String geometryRoot = requireCanonicalSha256(
                    geometry.rootSha256(), "single-piece reservation geometry root");
            Set<String> provenIds = Set.copyOf(Objects.requireNonNull(
                    geometry.provenStructureIds(), "proven reservation structure IDs"));
            Map<String, PotentialStructureStartGuardCore.BlockEnvelope> certifiedPhysicalEnvelopes =
                    Map.copyOf(Objects.requireNonNull(
                            geometry.certifiedPhysicalEnvelopes(),
                            "certified physical structure envelopes"));
            // Each proven ID must be canonical and one that was demanded; geometry proving more
            // than was asked for is rejected.
            for (String id : provenIds) {
                requireCanonicalIdentifier(id, "proven reservation structure ID");
                if (!demandedRadii.containsKey(id)) {
                    throw new IllegalStateException(
                            "Reservation geometry proved an unrequested structure ID: " + id);
                }
            }
            // Every proven ID needs a certified envelope, while envelopes may exist for IDs that
            // are not proven.
            if (!certifiedPhysicalEnvelopes.keySet().containsAll(provenIds)) {
                throw new IllegalStateException(
                        "Reservation-safe geometry is missing its physical envelope");
            }
            for (Map.Entry<String, PotentialStructureStartGuardCore.BlockEnvelope> envelope
                    : certifiedPhysicalEnvelopes.entrySet()) {
                requireCanonicalIdentifier(envelope.getKey(), "physical-envelope structure ID");
                Objects.requireNonNull(envelope.getValue(), "physical structure envelope");
                if (!demandedRadii.containsKey(envelope.getKey())) {
                    throw new IllegalStateException(
                            "Physical geometry proved an unrequested structure ID: " + envelope.getKey());
                }
            }
            // Rebuilds each placement with its proof flag and combined envelope; non-city-aware
            // placements and those outside reservation-bearing sets get false and null from the
            // helpers.
            List<ResolvedPlacement> placements = resolved.placements().stream()
                    .map(placement -> {
                        boolean memberOfReservationSet = reservationBearingSets.contains(
                                placement.structureSetId());
                        // The envelope is the union of every member's certified envelope and is
                        // null when any member lacks one.
                        PotentialStructureStartGuardCore.BlockEnvelope physicalEnvelope =
                                combineCertifiedPhysicalEnvelopes(
                                placement.isCityAware(), memberOfReservationSet,
                                placement.structureMemberIds(), certifiedPhysicalEnvelopes);
                        // A placement is proven either when all its members are proven or
                        // when the reservation query reaches its whole physical envelope.
                        boolean publishedProjection = provesPublishedReservationProjection(
                                placement.isCityAware(), memberOfReservationSet,
                                physicalEnvelope,
                                placement.reservationHorizontalRadiusBlocks(),
                                placement.reservationClearanceBlocks(),
                                1,
                                1);
                        // The projection check passes 1 for both the materialization and planning
                        // margins, equal to MATERIALIZATION_NEIGHBOR_MARGIN, so its margin
                        // condition holds and envelope reach decides it.
                        boolean proven = provesAllReservationMembers(
                                placement.isCityAware(), memberOfReservationSet,
                                placement.structureMemberIds(), provenIds)
                                || publishedProjection;
                        return new ResolvedPlacement(placement.structureSetId(),
                                placement.kind(), placement.placement(), placement.structureMemberIds(),
                                placement.reservationStructureId(),
                                placement.reservationHorizontalRadiusBlocks(),
                                placement.reservationClearanceBlocks(), proven, physicalEnvelope);
                    })
                    .toList();
            // The geometry root is hashed on top of the registry-level root; rawRootHashSha256
            // keeps the registry-level root for cache matching.
            String boundPolicyRoot = bindReservationGeometryRoot(
                    resolved.rootHashSha256(), geometryRoot);
            withGeometry = new ResolvedPolicy(
                    resolved.identity(), placements, resolved.reservationCapabilityRootSha256(),
                    geometryRoot, geometry, null, null,
                    resolved.rawRootHashSha256(), boundPolicyRoot);
        }
        // Eligibility covers members of every placement, city-aware or not, limited to structure
        // classes the eligibility owner supports.
        Map<String, Structure> eligibilityStructures =
                exactSurfaceBiomeStructures(registries, withGeometry.placements());
        DtcNativeSurfaceBiomeEligibility.Snapshot surfaceBiomeEligibility =
                captureSurfaceBiomeEligibility(checkedLevel, registries, state,
                        withGeometry.rootHashSha256(), eligibilityStructures);
        // The eligibility root is hashed on top of the geometry-bound root when one exists, else
        // on the registry-level root.
        String surfaceRoot = requireCanonicalSha256(
                surfaceBiomeEligibility.rootSha256(), "native surface-biome eligibility root");
        String boundPolicyRoot = bindSurfaceBiomeEligibilityRoot(
                withGeometry.rootHashSha256(), surfaceRoot);
        // rawRootHashSha256 stays the registry-level root while rootHashSha256 is now the fully
        // bound root that pins compare against.
        return new ResolvedPolicy(
                withGeometry.identity(), withGeometry.placements(),
                withGeometry.reservationCapabilityRootSha256(),
                withGeometry.reservationGeometryRootSha256(),
                withGeometry.reservationGeometrySnapshot(),
                surfaceRoot, surfaceBiomeEligibility,
                withGeometry.rawRootHashSha256(), boundPolicyRoot);
    }

    /**
     * Maps each supported member ID to the registry's Structure object, sorted by ID; the same ID
     * in several placements must resolve to the same object.
     */
    private static Map<String, Structure> exactSurfaceBiomeStructures(
            HolderLookup.Provider registries, List<ResolvedPlacement> placements) {
        HolderLookup.RegistryLookup<Structure> structures =
                Objects.requireNonNull(registries, "registry lookup").lookupOrThrow(Registries.STRUCTURE);
        TreeMap<String, Structure> result = new TreeMap<>();
        for (ResolvedPlacement placement : Objects.requireNonNull(placements, "resolved placements")) {
            for (String id : placement.structureMemberIds()) {
                Structure structure = structures.get(
                        ResourceKey.create(Registries.STRUCTURE, Identifier.parse(id)))
                        .orElseThrow(() -> new IllegalStateException(
                                "Resolved surface-biome member left the registry: " + id))
                        .value();
                // Unsupported structure classes are left out of the map rather than failing the
                // resolution.
                if (!DtcNativeSurfaceBiomeEligibility.supportedStructureClass(structure.getClass())) {
                    continue;
                }
                Structure previous = result.putIfAbsent(id, structure);
                if (previous != null && previous != structure) {
                    throw new IllegalStateException(
                            "Surface-biome structure identity changed during policy capture: " + id);
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Returns the cached snapshot only when every captured source is alive and the identical
     * object, the base root matches and the structure map is identical; otherwise captures anew
     * and replaces the cache.
     */
    private static synchronized DtcNativeSurfaceBiomeEligibility.Snapshot captureSurfaceBiomeEligibility(
            ServerLevel level, HolderLookup.Provider registries, ChunkGeneratorStructureState state,
            String rawPolicyRoot, Map<String, Structure> structures) {
        ResourceManager resourceManager = level.getServer().getResourceManager();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        BiomeSource biomeSource = level.getChunkSource().getGenerator().getBiomeSource();
        RandomState randomState = level.getChunkSource().randomState();
        Climate.Sampler climateSampler = PortRandomState.climate(level.getChunkSource().randomState());
        SurfaceBiomeEligibilityCache cache = surfaceBiomeEligibilityCache;
        // A cleared weak reference returns null and so fails its identity test, forcing a cold
        // capture.
        if (cache != null
                && cache.level().get() == level
                && cache.resourceManager().get() == resourceManager
                && cache.registryLookup().get() == registries
                && cache.structureState().get() == state
                && cache.generator().get() == generator
                && cache.biomeSource().get() == biomeSource
                && cache.randomState().get() == randomState
                && cache.climateSampler().get() == climateSampler
                && cache.basePolicyRootSha256().equals(rawPolicyRoot)
                && sameStructureIdentities(cache.structures(), structures)) {
            return cache.snapshot();
        }
        DtcNativeSurfaceBiomeEligibility.Snapshot bounded = Objects.requireNonNull(
                DtcNativeSurfaceBiomeEligibility.capture(level, structures),
                "native surface-biome eligibility snapshot");
        // After capture each source is fetched again and compared by identity; any source replaced
        // during capture throws instead of caching a snapshot built from mixed sources.
        if (level.getServer().getResourceManager() != resourceManager
                || level.registryAccess() != registries
                || level.getChunkSource().getGeneratorState() != state
                || level.getChunkSource().getGenerator() != generator
                || level.getChunkSource().getGenerator().getBiomeSource() != biomeSource
                || level.getChunkSource().randomState() != randomState
                || PortRandomState.climate(level.getChunkSource().randomState()) != climateSampler) {
            throw new IllegalStateException(
                    "Surface-biome source identity changed during cold capture");
        }
        // Structures are held weakly like the other sources, so the cache alone does not keep them
        // reachable.
        TreeMap<String, WeakReference<Structure>> retained = new TreeMap<>();
        structures.forEach((id, structure) -> retained.put(
                id, new WeakReference<>(Objects.requireNonNull(structure, "structure"))));
        surfaceBiomeEligibilityCache = new SurfaceBiomeEligibilityCache(
                new WeakReference<>(level), new WeakReference<>(resourceManager),
                new WeakReference<>(registries), new WeakReference<>(state),
                new WeakReference<>(generator), new WeakReference<>(biomeSource),
                new WeakReference<>(randomState), new WeakReference<>(climateSampler),
                Map.copyOf(retained), requireCanonicalSha256(
                        rawPolicyRoot, "biome-bound base policy root"), bounded);
        return bounded;
    }

    /**
     * True only when both maps have the same keys and each weak reference still points to the
     * identical Structure; a collected referent fails.
     */
    private static boolean sameStructureIdentities(
            Map<String, WeakReference<Structure>> expected,
            Map<String, Structure> actual) {
        if (!expected.keySet().equals(actual.keySet())) {
            return false;
        }
        for (Map.Entry<String, Structure> entry : actual.entrySet()) {
            WeakReference<Structure> reference = expected.get(entry.getKey());
            if (reference == null || reference.get() != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears only when the cached snapshot is the one this policy holds for the same structure
     * state, so an entry captured for another policy or level survives.
     */
    private static synchronized void clearSurfaceBiomeEligibilityCache(
            ChunkGeneratorStructureState state, ResolvedPolicy policy) {
        if (policy.surfaceBiomeEligibilitySnapshot() == null) {
            return;
        }
        SurfaceBiomeEligibilityCache cache = surfaceBiomeEligibilityCache;
        if (cache != null && cache.structureState().get() == state
                && cache.snapshot() == policy.surfaceBiomeEligibilitySnapshot()) {
            surfaceBiomeEligibilityCache = null;
        }
    }

    /**
     * Requires the exact chunk corner at y 0 on three samples: chunk (0,0) to (0,0,0), chunk
     * (1,-1) to (16,0,-16), chunk (-17,23) to (-272,0,368); multiplyExact guards the products.
     */
    private static boolean hasExactChunkAlignedLocateAnchor(StructurePlacement placement) {
        for (ChunkPos chunk : List.of(new ChunkPos(0, 0), new ChunkPos(1, -1), new ChunkPos(-17, 23))) {
            BlockPos anchor = Objects.requireNonNull(placement, "structure placement").getLocatePos(chunk);
            if (anchor.getX() != Math.multiplyExact(chunk.x(), 16)
                    || anchor.getY() != 0
                    || anchor.getZ() != Math.multiplyExact(chunk.z(), 16)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for a city-aware placement in a reservation-bearing set whose non-empty member
     * list is entirely proven; one unproven member makes it false.
     */
    static boolean provesAllReservationMembers(boolean cityAware, boolean placementHasReservationCandidate,
            List<String> structureMemberIds, Set<String> provenIds) {
        List<String> members = List.copyOf(Objects.requireNonNull(structureMemberIds, "structure member IDs"));
        Set<String> proven = Set.copyOf(Objects.requireNonNull(provenIds, "proven structure IDs"));
        return cityAware && placementHasReservationCandidate && !members.isEmpty()
                && proven.containsAll(members);
    }

    /**
     * True when a city-aware placement has a certified physical envelope, the planning
     * margin is at least the materialization margin, and the reservation query reaches
     * every chunk of the envelope.
     */
    static boolean provesPublishedReservationProjection(boolean cityAware,
            boolean placementHasReservationCandidate,
            PotentialStructureStartGuardCore.BlockEnvelope physicalEnvelope,
            int reservationHorizontalRadiusBlocks, int reservationClearanceBlocks,
            int materializationNeighborMargin, int planningNeighborMargin) {
        // Negative margins are rejected before the flag checks, so even a non-city-aware call with
        // a negative margin throws.
        if (planningNeighborMargin < 0 || materializationNeighborMargin < 0) {
            throw new IllegalArgumentException(
                    "Planning and publication margins must be non-negative");
        }
        // The reach test runs only after the cheaper flag, envelope and margin conditions pass.
        return cityAware && placementHasReservationCandidate && physicalEnvelope != null
                && planningNeighborMargin >= materializationNeighborMargin
                && PotentialStructureStartGuardCore.reservationQueryReachesEveryEnvelopeChunk(
                physicalEnvelope, reservationHorizontalRadiusBlocks,
                reservationClearanceBlocks);
    }

    /**
     * Combines one certified physical envelope per structure member. If any member lacks
     * an envelope, no envelope is returned.
     */
    static PotentialStructureStartGuardCore.BlockEnvelope combineCertifiedPhysicalEnvelopes(
            boolean cityAware, boolean placementHasReservationCandidate,
            List<String> structureMemberIds,
            Map<String, PotentialStructureStartGuardCore.BlockEnvelope> provenEnvelopes) {
        // Both copies also reject null members or null map entries, even when the city-aware check
        // below would return null.
        List<String> members = List.copyOf(Objects.requireNonNull(
                structureMemberIds, "structure member IDs"));
        Map<String, PotentialStructureStartGuardCore.BlockEnvelope> proofs =
                Map.copyOf(Objects.requireNonNull(provenEnvelopes, "certified physical envelopes"));
        if (!cityAware || !placementHasReservationCandidate || members.isEmpty()) {
            return null;
        }
        PotentialStructureStartGuardCore.BlockEnvelope union = null;
        for (String member : members) {
            PotentialStructureStartGuardCore.BlockEnvelope proof = proofs.get(member);
            if (proof == null) {
                return null;
            }
            // The first envelope seeds the union; each further member widens it via
            // BlockEnvelope.union.
            union = union == null ? proof : union.union(proof);
        }
        return union;
    }

    /**
     * Same caching pattern as the surface-biome capture, keyed only by resource manager, registry
     * lookup, structure state and registry-level root.
     */
    private static synchronized DtcSinglePieceReservationGeometry.Snapshot captureReservationGeometry(
            ServerLevel level, HolderLookup.Provider registries, ChunkGeneratorStructureState state,
            String rawPolicyRootSha256, Map<String, Integer> demandedReservationRadii) {
        ResourceManager resourceManager = level.getServer().getResourceManager();
        GeometryCache cache = reservationGeometryCache;
        if (cache != null && cache.resourceManager().get() == resourceManager
                && cache.registryLookup().get() == registries
                && cache.structureState().get() == state
                && cache.rawPolicyRootSha256().equals(rawPolicyRootSha256)) {
            return cache.snapshot();
        }
        DtcSinglePieceReservationGeometry.Snapshot bounded = Objects.requireNonNull(
                DtcSinglePieceReservationGeometry.capture(level, demandedReservationRadii),
                "single-piece reservation geometry snapshot");
        // The three sources are re-read after capture; a replaced source throws and the new
        // snapshot is not cached.
        if (level.getServer().getResourceManager() != resourceManager
                || level.registryAccess() != registries
                || level.getChunkSource().getGeneratorState() != state) {
            throw new IllegalStateException(
                    "Reservation geometry source identity changed during cold capture");
        }
        reservationGeometryCache = new GeometryCache(new WeakReference<>(resourceManager),
                new WeakReference<>(registries), new WeakReference<>(state),
                requireCanonicalSha256(rawPolicyRootSha256, "raw structure-policy root"), bounded);
        return bounded;
    }

    /**
     * Clears only when the cache matches this policy's structure state, raw root and geometry
     * snapshot object; policies without geometry leave the cache alone.
     */
    private static synchronized void clearReservationGeometryCache(
            ChunkGeneratorStructureState state, ResolvedPolicy policy) {
        if (policy.reservationGeometryRootSha256() == null) {
            return;
        }
        GeometryCache cache = reservationGeometryCache;
        if (cache != null && cache.structureState().get() == state
                && cache.rawPolicyRootSha256().equals(policy.rawRootHashSha256())
                && cache.snapshot() == policy.reservationGeometrySnapshot()) {
            reservationGeometryCache = null;
        }
    }

    /**
     * Without a capability root the base root is returned unchanged; with one, SHA-256 runs over a
     * fixed domain tag, the base root and the capability root.
     */
    static String bindReservationCapabilityRoot(
            String policyRootHashSha256, String reservationCapabilityRootSha256) {
        String basePolicyRoot = requireCanonicalSha256(policyRootHashSha256, "base policy root");
        if (reservationCapabilityRootSha256 == null) {
            return basePolicyRoot;
        }
        String capabilityRoot = requireCanonicalSha256(
                reservationCapabilityRootSha256, "reservation capability root");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateRootField(digest,
                    "dtc-cities:potential-structure-policy-with-reservation-capability:v1");
            updateRootField(digest, basePolicyRoot);
            updateRootField(digest, capabilityRoot);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", failure);
        }
    }

    /**
     * Hashes the domain tag, the capability-bound root, the geometry root and the margins as the
     * decimal strings "1" and "1", so those margins enter the runtime root.
     */
    static String bindReservationGeometryRoot(
            String policyRootHashSha256, String reservationGeometryRootSha256) {
        String capabilityPolicyRoot = requireCanonicalSha256(
                policyRootHashSha256, "reservation-bound policy root");
        String geometryRoot = requireCanonicalSha256(
                reservationGeometryRootSha256, "reservation geometry root");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateRootField(digest,
                    "dtc-cities:potential-structure-policy-with-reservation-geometry:v2");
            updateRootField(digest, capabilityPolicyRoot);
            updateRootField(digest, geometryRoot);
            updateRootField(digest, Integer.toString(1));
            updateRootField(digest, Integer.toString(1));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", failure);
        }
    }

    /**
     * Uses its own domain tag, so this binding never feeds the digest the same input as the other
     * two binding steps for the same roots.
     */
    static String bindSurfaceBiomeEligibilityRoot(
            String basePolicyRootSha256, String surfaceBiomeEligibilityRootSha256) {
        String basePolicyRoot = requireCanonicalSha256(
                basePolicyRootSha256, "surface-biome base policy root");
        String eligibilityRoot = requireCanonicalSha256(
                surfaceBiomeEligibilityRootSha256, "surface-biome eligibility root");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateRootField(digest,
                    "dtc-cities:potential-structure-policy-with-surface-biome-eligibility:v1");
            updateRootField(digest, basePolicyRoot);
            updateRootField(digest, eligibilityRoot);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", failure);
        }
    }

    /**
     * The zero byte after each field separates them, so fields "ab","c" and "a","bc" feed
     * different bytes to the digest.
     */
    private static void updateRootField(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    /**
     * Accepts exactly 64 lowercase hex digits; uppercase or shorter input throws
     * IllegalArgumentException, and null throws NullPointerException with the label.
     */
    private static String requireCanonicalSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " is not canonical SHA-256 hex");
        }
        return value;
    }

    /**
     * Requires a JSON string primitive; a missing field, a number, an object or a JSON null all
     * throw.
     */
    private static String requireJsonString(JsonObject encoded, String fieldName) {
        JsonElement value = Objects.requireNonNull(encoded, "encoded placement").get(fieldName);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(
                    "Settlements placement lacks exact string field " + fieldName);
        }
        return value.getAsString();
    }

    private static int requireJsonInt(JsonObject encoded, String fieldName) {
        JsonElement value = Objects.requireNonNull(encoded, "encoded placement").get(fieldName);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(
                    "Settlements placement lacks exact integer field " + fieldName);
        }
        try {
            // BigDecimal conversion accepts integral values such as 16 or 16.0 but rejects 16.5 or
            // anything outside int range.
            return value.getAsBigDecimal().intValueExact();
        } catch (NumberFormatException | ArithmeticException failure) {
            throw new IllegalArgumentException(
                    "Settlements placement field is not an exact integer: " + fieldName,
                    failure);
        }
    }

    private static String requireCanonicalIdentifier(String value, String label) {
        // Only accept values whose parsed identifier prints back as the same string.
        Identifier parsed = Identifier.tryParse(value);
        if (parsed == null || !parsed.toString().equals(value)) {
            throw new IllegalArgumentException(label + " is not a canonical identifier");
        }
        return value;
    }

    /**
     * Accepts 0 through 4096 inclusive; -1 or 4097 throws.
     */
    private static int requireReservationDistance(int value, String label) {
        if (value < 0 || value > 4096) {
            throw new IllegalArgumentException(
                    "Settlements reservation " + label + " is outside 0..4096");
        }
        return value;
    }

    /**
     * Checks the config fields read by readLostCitiesConfig: AVOID_STRUCTURES private static
     * final, accessible and typed ConfigValue, and the three flags public static final
     * BooleanValue.
     */
    static void requireRuntimeAbi() {
        Field requiredAvoidStructuresField = requireAvoidStructuresField();
        if (requiredAvoidStructuresField.getType() != ModConfigSpec.ConfigValue.class) {
            throw new IllegalStateException("Lost Cities AVOID_STRUCTURES field type differs");
        }
        requirePublicStaticFinalField("AVOID_VILLAGES", ModConfigSpec.BooleanValue.class);
        requirePublicStaticFinalField("AVOID_STRUCTURES_ADJACENT", ModConfigSpec.BooleanValue.class);
        requirePublicStaticFinalField("AVOID_VILLAGES_ADJACENT", ModConfigSpec.BooleanValue.class);
    }

    /**
     * getField finds only public fields, so a non-public field surfaces as NoSuchFieldException
     * and is rethrown as a missing capability.
     */
    private static void requirePublicStaticFinalField(String fieldName, Class<?> type) {
        try {
            Field field = Config.class.getField(fieldName);
            int modifiers = field.getModifiers();
            if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)
                    || !Modifier.isFinal(modifiers) || field.getType() != type) {
                throw new IllegalStateException(
                        "Lost Cities Config field capability differs: " + fieldName);
            }
        } catch (SecurityException | ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Missing Lost Cities Config field capability: " + fieldName, failure);
        }
    }

    /**
     * getDeclaredField finds the private field, and trySetAccessible must succeed so field.get can
     * read it; a non-private field is also rejected.
     */
    private static Field requireAvoidStructuresField() {
        try {
            Field field = Config.class.getDeclaredField(AVOID_STRUCTURES_FIELD);
            int modifiers = field.getModifiers();
            if (!Modifier.isPrivate(modifiers) || !Modifier.isStatic(modifiers)
                    || !Modifier.isFinal(modifiers) || !field.trySetAccessible()) {
                throw new IllegalStateException(
                        "Lost Cities AVOID_STRUCTURES field shape/access differs");
            }
            return field;
        } catch (SecurityException | ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Cannot access Lost Cities' raw " + AVOID_STRUCTURES_FIELD + " ConfigValue",
                    failure);
        }
    }

    /**
     * Reads the raw avoid list and the three flags into an immutable snapshot; the raw value must
     * be a List of canonical identifier strings, anything else throws IllegalStateException.
     */
    private static LostCitiesConfigSnapshot readLostCitiesConfig() {
        try {
            Field field = requireAvoidStructuresField();
            if (!(field.get(null) instanceof ModConfigSpec.ConfigValue<?> value)) {
                throw new IllegalStateException("Lost Cities AVOID_STRUCTURES is not a ConfigValue");
            }
            if (!(value.get() instanceof List<?> raw)) {
                throw new IllegalStateException("Lost Cities AVOID_STRUCTURES value is not a list");
            }
            // The TreeSet sorts and de-duplicates, so ["b:x","a:y","a:y"] becomes ["a:y","b:x"]
            // and reordering the config does not change the snapshot.
            TreeSet<String> ids = new TreeSet<>();
            for (Object entry : raw) {
                if (!(entry instanceof String id)) {
                    throw new IllegalStateException(
                            "Lost Cities AVOID_STRUCTURES contains a non-string");
                }
                Identifier parsed = Identifier.tryParse(id);
                if (parsed == null || !parsed.toString().equals(id)) {
                    throw new IllegalStateException(
                            "Lost Cities AVOID_STRUCTURES contains a non-canonical ID: " + id);
                }
                ids.add(id);
            }
            return new LostCitiesConfigSnapshot(
                    List.copyOf(ids),
                    Config.AVOID_VILLAGES.get(),
                    Config.AVOID_STRUCTURES_ADJACENT.get(),
                    Config.AVOID_VILLAGES_ADJACENT.get());
        } catch (SecurityException | ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Cannot read Lost Cities' raw " + AVOID_STRUCTURES_FIELD + " ConfigValue",
                    failure);
        }
    }

    /**
     * Returns the member's registry ID only if the holder is registered and the registry still
     * maps that key to the identical Structure object.
     */
    private static String requireStructureId(
            Holder<Structure> structure, HolderLookup.RegistryLookup<Structure> structures) {
        ResourceKey<Structure> key = structure.unwrapKey()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Structure-set member has no registry identity"));
        Structure registryStructure = structures.get(key)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Structure-set member is absent from registry: " + key.identifier()))
                .value();
        if (registryStructure != structure.value()) {
            throw new IllegalArgumentException(
                    "Structure-set member/registry identity differs: " + key.identifier());
        }
        return key.identifier().toString();
    }

    /**
     * Compares exact classes, so a subclass of either base-game placement is rejected unless it is
     * one of the two named random-spread classes that pass verification.
     */
    private static PotentialStructureStartGuardCore.PlacementKind placementKind(
            StructurePlacement placement) {
        Class<?> placementClass = Objects.requireNonNull(placement, "placement").getClass();
        if (placementClass == RandomSpreadStructurePlacement.class) {
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(placementClass.getName())) {
            // Matched by name so this class is never loaded here; its exact bytes are verified.
            requireExactCityAwareRandomSpreadAbi(placementClass);
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME.equals(placementClass.getName())) {
            // Accepted only as a final subclass that inherits Vanilla's random-spread lattice.
            requireRadioTowersRandomSpreadAbi(placementClass);
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (placementClass == ConcentricRingsStructurePlacement.class) {
            return PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS;
        }
        throw new IllegalArgumentException(
                "Unsupported structure placement type (fail closed): " + placementClass.getName());
    }

    /**
     * Encodes with registry-aware ops, canonicalizes the JSON, and checks that the codec's type
     * field agrees with the runtime class and the expected kind. Any runtime failure, including a
     * missing type field, is rethrown as IllegalArgumentException.
     */
    private static String encodeCanonicalPlacement(
            HolderLookup.Provider registries,
            StructurePlacement placement,
            PotentialStructureStartGuardCore.PlacementKind expectedKind) {
        try {
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
            JsonElement encoded = StructurePlacement.CODEC.encodeStart(ops, placement)
                    .getOrThrow();
            String canonical = canonicalJson(encoded);
            String type = encoded.getAsJsonObject().get("type").getAsString();
            if (requireBoundPlacementCodecType(placement.getClass(), type) != expectedKind) {
                throw new IllegalArgumentException("Placement codec type differs from runtime class");
            }
            return canonical;
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException("Could not bind structure-placement identity", failure);
        }
    }

    /**
     * Maps the encoded type to a kind while binding it to the runtime class: each named class must
     * carry its own codec ID, and other codec types go through PlacementKind.requireKnown and must
     * come from the exact base-game class.
     */
    static PotentialStructureStartGuardCore.PlacementKind requireBoundPlacementCodecType(
            Class<?> placementClass, String codecType) {
        Class<?> checkedClass = Objects.requireNonNull(placementClass, "placement class");
        String checkedCodecType = Objects.requireNonNull(codecType, "encoded placement type");
        if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(checkedClass.getName())) {
            requireExactCityAwareRandomSpreadAbi(checkedClass);
            if (!CITY_AWARE_RANDOM_SPREAD_CODEC_ID.equals(checkedCodecType)) {
                throw new IllegalArgumentException(
                        "Settlements placement codec type differs from its exact runtime class");
            }
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME.equals(checkedClass.getName())) {
            requireRadioTowersRandomSpreadAbi(checkedClass);
            if (!RADIO_TOWERS_RANDOM_SPREAD_CODEC_ID.equals(checkedCodecType)) {
                throw new IllegalArgumentException(
                        "RadioTowers placement codec type differs from its bound runtime class");
            }
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        PotentialStructureStartGuardCore.PlacementKind kind =
                PotentialStructureStartGuardCore.PlacementKind.requireKnown(checkedCodecType);
        if ((kind == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                && checkedClass != RandomSpreadStructurePlacement.class)
                || (kind == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                && checkedClass != ConcentricRingsStructurePlacement.class)) {
            throw new IllegalArgumentException(
                    "Placement codec type differs from exact supported runtime class");
        }
        return kind;
    }

    /**
     * The volatile read lets an already verified class skip the lock, and the second check inside
     * the lock stops two threads from both verifying. A different class object, for example from
     * another loader, is verified again and replaces the cached one.
     */
    private static void requireRadioTowersRandomSpreadAbi(Class<?> placementClass) {
        if (verifiedRadioTowersRandomSpreadClass == placementClass) {
            return;
        }
        // Locks the class object, the same monitor the static synchronized cache methods use.
        synchronized (PotentialStructureStartGuard.class) {
            if (verifiedRadioTowersRandomSpreadClass == placementClass) {
                return;
            }
            verifyNamedRandomSpreadSubtype(
                    placementClass, RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME,
                    "RadioTowers");
            verifiedRadioTowersRandomSpreadClass = placementClass;
        }
    }

    /**
     * Same double-checked pattern as the clear-ground check, but verification also hashes the
     * class bytes.
     */
    private static void requireExactCityAwareRandomSpreadAbi(Class<?> placementClass) {
        if (verifiedCityAwareRandomSpreadClass == placementClass) {
            return;
        }
        synchronized (PotentialStructureStartGuard.class) {
            if (verifiedCityAwareRandomSpreadClass == placementClass) {
                return;
            }
            verifyExactCityAwareRandomSpreadAbi(placementClass);
            verifiedCityAwareRandomSpreadClass = placementClass;
        }
    }

    /**
     * Binds the city-aware class three ways: it must be the class the guard's own loader resolves
     * for that name, it must have the final random-spread shape, and its bytecode must match the
     * expected length and SHA-256.
     */
    private static void verifyExactCityAwareRandomSpreadAbi(Class<?> placementClass) {
        Class<?> expectedClass;
        try {
            // Loads without initializing, so no static initializer of the class runs during the
            // check.
            expectedClass = Class.forName(
                    CITY_AWARE_RANDOM_SPREAD_CLASS_NAME, false,
                    PotentialStructureStartGuard.class.getClassLoader());
        } catch (LinkageError | SecurityException | ClassNotFoundException failure) {
            throw new IllegalArgumentException(
                    "Settlements placement runtime class is unavailable", failure);
        }
        if (placementClass != expectedClass) {
            throw new IllegalArgumentException("Settlements placement runtime class identity differs");
        }
        verifyFinalVanillaRandomSpreadSubtype(placementClass, "Settlements");

        // Bind the complete class bytes by size and SHA-256.
        String resource = "/" + placementClass.getName().replace('.', '/') + ".class";
        // A null stream throws. The read loop stops once more than MAX_PLACEMENT_CLASS_BYTES
        // arrive, so an oversized resource is never fully hashed.
        try (InputStream bytes = placementClass.getResourceAsStream(resource)) {
            if (bytes == null) {
                throw new IllegalArgumentException("Settlements placement class bytes are unavailable");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = bytes.read(buffer)) != -1;) {
                total = Math.addExact(total, read);
                if (total > MAX_PLACEMENT_CLASS_BYTES) {
                    throw new IllegalArgumentException(
                            "Settlements placement class exceeds the cold-binding byte limit");
                }
                digest.update(buffer, 0, read);
            }
            String actual = HexFormat.of().formatHex(digest.digest());
            // Both the byte count and the digest must match the stored values.
            if (total != CITY_AWARE_RANDOM_SPREAD_CLASS_BYTES
                    || !CITY_AWARE_RANDOM_SPREAD_CLASS_SHA256.equals(actual)) {
                throw new IllegalArgumentException(
                        "Settlements placement class content differs from the bound implementation");
            }
        } catch (NoSuchAlgorithmException | ArithmeticException | IOException failure) {
            throw new IllegalArgumentException("Could not hash the Settlements placement class", failure);
        }
    }

    /**
     * Name-and-loader binding plus shape checks, without any bytecode hash.
     */
    private static void verifyNamedRandomSpreadSubtype(
            Class<?> placementClass, String expectedClassName, String label) {
        Class<?> expectedClass;
        try {
            expectedClass = Class.forName(
                    expectedClassName, false,
                    PotentialStructureStartGuard.class.getClassLoader());
        } catch (LinkageError | SecurityException | ClassNotFoundException failure) {
            throw new IllegalArgumentException(
                    label + " placement runtime class is unavailable", failure);
        }
        if (placementClass != expectedClass) {
            throw new IllegalArgumentException(label + " placement runtime class identity differs");
        }
        verifyFinalVanillaRandomSpreadSubtype(placementClass, label);
    }

    /**
     * Requires a public final class whose direct superclass is RandomSpreadStructurePlacement and
     * which declares none of the lattice, frequency or locate methods, so the calls made by the
     * scans resolve to the inherited implementations.
     */
    private static void verifyFinalVanillaRandomSpreadSubtype(
            Class<?> placementClass, String label) {
        if (!Modifier.isPublic(placementClass.getModifiers())
                || !Modifier.isFinal(placementClass.getModifiers())
                || placementClass.getSuperclass() != RandomSpreadStructurePlacement.class) {
            throw new IllegalArgumentException(label + " placement runtime class shape differs");
        }
        try {
            // getDeclaredMethod succeeding means the class declares the method itself, which
            // throws; NoSuchMethodException is the accepted outcome.
            placementClass.getDeclaredMethod("getPotentialStructureChunk",
                    long.class, int.class, int.class);
            throw new IllegalArgumentException(
                    label + " placement unexpectedly overrides the potential-start lattice");
        } catch (NoSuchMethodException ignored) {
            // Not overridden.
        } catch (SecurityException failure) {
            throw new IllegalArgumentException("Cannot inspect " + label + " placement runtime class", failure);
        }
        try {
            placementClass.getDeclaredMethod("applyAdditionalChunkRestrictions",
                    int.class, int.class, long.class);
            throw new IllegalArgumentException(
                    label + " placement unexpectedly overrides the Vanilla frequency gate");
        } catch (NoSuchMethodException ignored) {
            // Not overridden.
        } catch (SecurityException failure) {
            throw new IllegalArgumentException("Cannot inspect " + label + " placement runtime class", failure);
        }
        try {
            placementClass.getDeclaredMethod("getLocatePos", ChunkPos.class);
            throw new IllegalArgumentException(
                    label + " placement unexpectedly overrides the locate anchor");
        } catch (NoSuchMethodException ignored) {
            // Not overridden.
        } catch (SecurityException failure) {
            throw new IllegalArgumentException("Cannot inspect " + label + " placement runtime class", failure);
        }
        // The three routines must be inherited from the exact Vanilla declarations.
        try {
            // getMethod resolves the public method actually inherited; its declaring class must be
            // the named base-game class, with the expected return type, public and non-static.
            Method inherited = placementClass.getMethod("getPotentialStructureChunk",
                    long.class, int.class, int.class);
            if (inherited.getDeclaringClass() != RandomSpreadStructurePlacement.class
                    || inherited.getReturnType() != ChunkPos.class
                    || !Modifier.isPublic(inherited.getModifiers())
                    || Modifier.isStatic(inherited.getModifiers())) {
                throw new IllegalArgumentException(
                        label + " placement does not inherit the exact Vanilla lattice ABI");
            }
        } catch (SecurityException | ReflectiveOperationException failure) {
            throw new IllegalArgumentException(
                    "Cannot bind " + label + " potential-start lattice ABI", failure);
        }
        try {
            Method inherited = placementClass.getMethod("applyAdditionalChunkRestrictions",
                    int.class, int.class, long.class);
            if (inherited.getDeclaringClass() != StructurePlacement.class
                    || inherited.getReturnType() != boolean.class
                    || !Modifier.isPublic(inherited.getModifiers())
                    || Modifier.isStatic(inherited.getModifiers())) {
                throw new IllegalArgumentException(
                        label + " placement does not inherit the exact Vanilla frequency ABI");
            }
        } catch (SecurityException | ReflectiveOperationException failure) {
            throw new IllegalArgumentException(
                    "Cannot bind " + label + " placement frequency ABI", failure);
        }
        try {
            Method inherited = placementClass.getMethod("getLocatePos", ChunkPos.class);
            if (inherited.getDeclaringClass() != StructurePlacement.class
                    || inherited.getReturnType() != BlockPos.class
                    || !Modifier.isPublic(inherited.getModifiers())
                    || Modifier.isStatic(inherited.getModifiers())) {
                throw new IllegalArgumentException(
                        label + " placement does not inherit the exact Vanilla locate ABI");
            }
        }
        catch (SecurityException | ReflectiveOperationException failure) {
            throw new IllegalArgumentException(
                    "Cannot bind " + label + " placement locate ABI", failure);
        }
    }

    /**
     * Produces a deterministic JSON string: object keys sorted, arrays in order, primitives in
     * Gson's JSON form; the UTF-8 size is checked once at the end.
     */
    private static String canonicalJson(JsonElement root) {
        StringBuilder result = new StringBuilder(1024);
        // A one-element array acts as a mutable node counter shared across the recursion.
        int[] nodes = {0};
        appendCanonical(result, Objects.requireNonNull(root, "placement JSON"), 0, nodes);
        if (result.toString().getBytes(StandardCharsets.UTF_8).length > MAX_CANONICAL_JSON_BYTES) {
            throw new IllegalArgumentException("Placement identity JSON is too large");
        }
        return result.toString();
    }

    private static void appendCanonical(
            StringBuilder result, JsonElement value, int depth, int[] nodes) {
        // The root is depth 0, so nesting is accepted up to depth 32; the counter is incremented
        // before the test, so the 100,001st node throws.
        if (depth > MAX_JSON_DEPTH || ++nodes[0] > MAX_JSON_NODES) {
            throw new IllegalArgumentException("Placement identity JSON exceeds structural limits");
        }
        if (value == null || value instanceof JsonNull || value.isJsonNull()) {
            result.append("null");
        } else if (value.isJsonObject()) {
            result.append('{');
            boolean first = true;
            // Sorting entries by key makes {"b":1,"a":2} and {"a":2,"b":1} produce the same text.
            for (Map.Entry<String, JsonElement> child : value.getAsJsonObject().entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey)).toList()) {
                if (!first) {
                    result.append(',');
                }
                first = false;
                // Wrapping the key in a JsonPrimitive appends it quoted and escaped as JSON.
                result.append(new JsonPrimitive(child.getKey()));
                result.append(':');
                appendCanonical(result, child.getValue(), depth + 1, nodes);
            }
            result.append('}');
        } else if (value.isJsonArray()) {
            result.append('[');
            boolean first = true;
            for (JsonElement child : value.getAsJsonArray()) {
                if (!first) {
                    result.append(',');
                }
                first = false;
                appendCanonical(result, child, depth + 1, nodes);
            }
            result.append(']');
        } else if (value.isJsonPrimitive()) {
            // A primitive's toString yields its JSON text, so strings come out quoted and escaped.
            result.append(value.getAsJsonPrimitive());
        } else {
            throw new IllegalArgumentException(
                    "Unsupported placement JSON node: " + value.getClass().getName());
        }
        // This running check counts chars as an early cut-off; the exact UTF-8 byte limit is
        // checked once in canonicalJson.
        if (result.length() > MAX_CANONICAL_JSON_BYTES) {
            throw new IllegalArgumentException("Placement identity JSON is too large");
        }
    }

    /**
     * Result of check; effectiveRootHashSha256 is null for a FAIL_CLOSED decision when no pin was
     * supplied, while status and detail are never null.
     */
    public record Decision(Status status, String effectiveRootHashSha256, String detail) {
        public Decision {
            Objects.requireNonNull(status, "guard status");
            Objects.requireNonNull(detail, "guard detail");
        }

        /**
         * Every status other than CLEAR, including FAIL_CLOSED, forbids materialization.
         */
        public boolean allowsMaterialization() {
            return status == Status.CLEAR;
        }
    }

    /**
     * Holds a root of exactly 64 lowercase hex digits, compared by string equality with freshly
     * resolved roots.
     */
    public record PolicyPin(String rootHashSha256) {
        public PolicyPin {
            Objects.requireNonNull(rootHashSha256, "policy root hash");
            if (rootHashSha256.length() != 64) {
                throw new IllegalArgumentException("Policy root hash must contain 64 hex digits");
            }
            // parseHex accepts uppercase, so the round trip through formatHex, which emits
            // lowercase, rejects uppercase forms; any exception in the try, including that one, is
            // rewrapped as an invalid-hash exception.
            try {
                byte[] decoded = HexFormat.of().parseHex(rootHashSha256);
                if (!HexFormat.of().formatHex(decoded).equals(rootHashSha256)) {
                    throw new IllegalArgumentException("Policy root hash must be lowercase canonical hex");
                }
            } catch (IllegalArgumentException failure) {
                throw new IllegalArgumentException("Invalid policy SHA-256 root hash", failure);
            }
        }
    }

    /**
     * CLEAR is returned only when no conflict, mismatch, margin shortfall or failure was found.
     */
    public enum Status {
        CLEAR,
        POTENTIAL_START,
        POLICY_ROOT_MISMATCH,
        INSUFFICIENT_NEIGHBOR_MARGIN,
        FAIL_CLOSED
    }

    /**
     * Immutable view of the config values that shape the policy; record equality lets resolve
     * detect a change between two reads.
     */
    private record LostCitiesConfigSnapshot(
            List<String> configuredAvoidedIds,
            boolean avoidVillages,
            boolean avoidStructuresAdjacent,
            boolean avoidVillagesAdjacent) {}

    /**
     * An owner probe plus, for runtime probes, a separate planning view sharing its policy,
     * adapters and forecast. The owner holds the lifecycle flags, read through lifecycleOwner; the
     * planning view scans as an advisory forecast and answers mineshaft queries, while only the
     * owner may publish reservations.
     */
    private static final class PreparedProbe implements PotentialStructureConflictProbe {
        private final ChunkGeneratorStructureState structureState;
        private final ResolvedPolicy policy;
        private final DtcSettlementsCityReservations reservations;
        private final DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility;
        private final MineshaftInterventionForecast mineForecast;
        /**
         * Points to itself on the owner and to the owner on the planning view; all lifecycle state
         * is read through it.
         */
        private final PreparedProbe lifecycleOwner;
        private final boolean capitalPlanningOnly;
        private final PotentialStructureConflictProbe planningView;
        /**
         * Set once publication succeeds and never cleared; scans read it to decide whether the
         * reservation mask and blocked query apply.
         */
        private volatile boolean reservationsPublished;
        /**
         * Set after a failed or mismatched publication; requireOpen then rejects every later call
         * on both views.
         */
        private volatile boolean poisoned;
        private volatile boolean closed;
        /**
         * Guarded by the synchronized close; true only after a close that finished without
         * failure.
         */
        private boolean cleanupComplete;

        private PreparedProbe(
                ChunkGeneratorStructureState structureState,
                ResolvedPolicy policy,
                DtcSettlementsCityReservations reservations,
                DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
                MineshaftInterventionForecast mineForecast) {
            this.structureState = Objects.requireNonNull(structureState, "structure state");
            this.policy = Objects.requireNonNull(policy, "resolved policy");
            this.reservations = reservations;
            this.surfaceBiomeEligibility = surfaceBiomeEligibility;
            this.mineForecast = mineForecast;
            this.lifecycleOwner = this;
            this.capitalPlanningOnly = false;
            // The planning view is built from the partly constructed owner and copies only fields
            // already assigned above.
            this.planningView = requiresCapitalPlanningView(
                    reservations != null, mineForecast != null)
                    ? new PreparedProbe(this) : this;
            // Publication compares against the capability root, so an adapter without one is
            // rejected at construction.
            if (reservations != null && policy.reservationCapabilityRootSha256() == null) {
                throw new IllegalArgumentException(
                        "Reservation adapter differs from the root-bound policy capability");
            }
            // Owner and snapshot must be present together: registry-only probes have neither,
            // runtime probes both.
            if ((surfaceBiomeEligibility == null)
                    != (policy.surfaceBiomeEligibilitySnapshot() == null)) {
                throw new IllegalArgumentException(
                        "Surface-biome owner differs from the root-bound policy snapshot");
            }
        }

        /** Planning-only view sharing the owner's state and lifecycle. */
        private PreparedProbe(PreparedProbe source) {
            PreparedProbe owner = Objects.requireNonNull(source, "probe owner");
            this.structureState = owner.structureState;
            this.policy = owner.policy;
            this.reservations = owner.reservations;
            this.surfaceBiomeEligibility = owner.surfaceBiomeEligibility;
            this.mineForecast = owner.mineForecast;
            this.lifecycleOwner = owner;
            this.capitalPlanningOnly = true;
            this.planningView = this;
        }

        @Override
        public String structurePolicyRootSha256() {
            return policy.rootHashSha256();
        }

        @Override
        public void requireLive() {
            // Delegates to the owner, so closing or poisoning the owner also ends the planning
            // view.
            lifecycleOwner.requireOpen();
        }

        @Override
        public PotentialStructureConflictProbe capitalPlanningView() {
            // On the planning view this returns the view itself, since its planningView field
            // points to itself.
            requireOpen();
            return planningView;
        }

        @Override
        public boolean isCapitalPlanningOnly() {
            return capitalPlanningOnly;
        }

        @Override
        public boolean canPublishCapitalReservations() {
            // Reads the owner's adapter, so a planning view always answers false and the owner
            // answers true only when it has an adapter.
            return grantsCapitalReservationPublication(
                    capitalPlanningOnly, lifecycleOwner.reservations != null);
        }

        @Override
        public MineInterventionResult definiteMineshaftConflict(
                Set<InterventionChunk> initialImpactChunks,
                int planningMaximumSubmergedBlocks) {
            PreparedProbe owner = lifecycleOwner;
            owner.requireOpen();
            // Only the planning view with a forecast answers from MineshaftInterventionForecast;
            // the owner view and registry-only probes fall back to the interface default.
            if (!capitalPlanningOnly || owner.mineForecast == null) {
                return PotentialStructureConflictProbe.super.definiteMineshaftConflict(
                        initialImpactChunks, planningMaximumSubmergedBlocks);
            }
            return owner.mineForecast.check(initialImpactChunks, planningMaximumSubmergedBlocks);
        }

        @Override
        public void publishCapitalReservations(CapitalSettlementLayout layout) {
            PreparedProbe owner = lifecycleOwner;
            owner.requireOpen();
            if (!canPublishCapitalReservations()) {
                throw new IllegalStateException(
                        "This probe view cannot publish capital reservations");
            }
            // A layout pinned to another root poisons the owner before throwing, so the probe
            // cannot be used afterwards.
            if (!owner.policy.rootHashSha256().equals(
                    Objects.requireNonNull(layout, "persisted capital settlement layout")
                            .structurePolicyRootSha256())) {
                owner.poisoned = true;
                throw new IllegalArgumentException(
                        "Capital layout differs from the reservation-bound structure policy");
            }
            try {
                // canPublishCapitalReservations guarantees an adapter, and the constructor
                // guarantees a capability root whenever there is one.
                DtcSettlementsCityReservations.Publication publication =
                        owner.reservations.publish(layout);
                if (!owner.policy.reservationCapabilityRootSha256()
                        .equals(publication.capabilityRootSha256())) {
                    throw new IllegalStateException(
                            "Published reservation capability differs from the policy root");
                }
                // The flag is set only after the capability check passes; any failure in between
                // poisons the owner and rethrows.
                owner.reservationsPublished = true;
            } catch (Error | RuntimeException failure) {
                owner.poisoned = true;
                throw failure;
            }
        }

        /**
         * Scans the rectangle expanded by MATERIALIZATION_NEIGHBOR_MARGIN, collects retained
         * starts of every placement, and projects them back as blocked chunks. The planning view
         * drops proven city-aware starts as an advisory forecast; on the owner after publication,
         * city-aware starts whose locate position is reservation-blocked are dropped.
         */
        @Override
        public Scan scan(Rectangle requestedChunks) {
            PreparedProbe owner = lifecycleOwner;
            owner.requireOpen();
            Objects.requireNonNull(requestedChunks, "requested chunks");
            PotentialStructureStartGuardCore.ScanBounds bounds =
                    PotentialStructureStartGuardCore.scanBounds(
                            new PotentialStructureStartGuardCore.Footprint(
                                    requestedChunks.minX(), requestedChunks.minZ(),
                                    requestedChunks.maxX(), requestedChunks.maxZ()),
                            MATERIALIZATION_NEIGHBOR_MARGIN);
            Set<PotentialStructureConflictProbe.Chunk> starts = new TreeSet<>();
            Set<PotentialStructureConflictProbe.Chunk> provenStarts = new TreeSet<>();
            List<PotentialStructureStartGuardCore.ChunkEnvelope> physicalEnvelopeStarts =
                    new ArrayList<>();
            // Per-set facts are gathered only on the planning view with debug logging on; that
            // view exists only for runtime probes, which always own a surface-biome eligibility,
            // so the counters below are present.
            boolean perSetPlanningFacts = capitalPlanningOnly && LOGGER.isDebugEnabled();
            Map<String, Integer> generalByStructureSet = perSetPlanningFacts ? new TreeMap<>() : null;
            Map<String, Integer> physicalByStructureSet = perSetPlanningFacts ? new TreeMap<>() : null;
            Map<String, Integer> provenByStructureSet = perSetPlanningFacts ? new TreeMap<>() : null;
            DtcNativeSurfaceBiomeEligibility.Counters biomeCountersBefore =
                    perSetPlanningFacts && lifecycleOwner.surfaceBiomeEligibility != null
                    ? lifecycleOwner.surfaceBiomeEligibility.counters() : null;
            for (ResolvedPlacement placement : policy.placements()) {
                // before receives the count collectPotentialStarts returns for this placement.
                int before = collectPotentialStarts(
                        structureState, placement, bounds, starts, provenStarts, physicalEnvelopeStarts,
                        lifecycleOwner.reservations, lifecycleOwner.surfaceBiomeEligibility,
                        capitalPlanningOnly, lifecycleOwner.reservationsPublished);
                if (perSetPlanningFacts) {
                    // Each placement's count goes to the group matching its output routing:
                    // proven, then physical envelope, then general.
                    Map<String, Integer> byStructureSet = placement.reservationSuppressionProven()
                            ? provenByStructureSet : placement.hasCertifiedPhysicalEnvelope()
                            ? physicalByStructureSet : generalByStructureSet;
                    byStructureSet.put(placement.structureSetId(), before);
                }
                // Bound the retained unique starts and envelopes.
                if (Math.addExact(Math.addExact(starts.size(), provenStarts.size()),
                        physicalEnvelopeStarts.size())
                        > 1_000_000L) {
                    throw new IllegalStateException(
                            "Prepared conflict probe exceeds bounded potential-start count");
                }
            }
            // Mask queries go to the owner's adapter and happen only after publication; projection
            // uses the same margin the bounds were expanded by.
            Set<PotentialStructureConflictProbe.Chunk> blocked =
                    projectPotentialStartsWithReservationMask(
                            requestedChunks, List.copyOf(starts), List.copyOf(provenStarts),
                            List.copyOf(physicalEnvelopeStarts), MATERIALIZATION_NEIGHBOR_MARGIN,
                            lifecycleOwner.reservationsPublished, chunk -> {
                                DtcSettlementsCityReservations publishedReservations =
                                        lifecycleOwner.reservations;
                                if (publishedReservations == null) {
                                    throw new IllegalStateException(
                                            "Published reservation mask has no owned adapter");
                                }
                                return publishedReservations.coversReservedChunk(chunk.x(), chunk.z());
                            });
            // The counter delta covers only this scan's eligibility work, and the summary is built
            // only inside this debug-only branch.
            if (perSetPlanningFacts) {
                DtcNativeSurfaceBiomeEligibility.Counters delta = surfaceBiomeCounterDelta(
                        biomeCountersBefore, lifecycleOwner.surfaceBiomeEligibility.counters());
                LOGGER.debug("{}", planningScanSummary(
                        requestedChunks, policy.rootHashSha256(), generalByStructureSet,
                        physicalByStructureSet, provenByStructureSet, starts.size(),
                        physicalEnvelopeStarts.size(), provenStarts.size(), blocked.size(), delta));
            }
            // The scan result carries the root of the policy that produced it.
            return new Scan(requestedChunks, policy.rootHashSha256(), blocked);
        }

        /**
         * Sets closed first so concurrent callers fail in requireOpen, closes the adapter then the
         * eligibility owner, and always clears the forecast and this policy's cache entries. An
         * Error is thrown in preference to a RuntimeException; cleanupComplete stays false after a
         * failure, so another close repeats every step.
         */
        @Override
        public synchronized void close() {
            PreparedProbe owner = lifecycleOwner;
            if (owner != this) {
                // A planning view forwards cleanup to its owner.
                owner.close();
                return;
            }
            if (cleanupComplete) {
                return;
            }
            closed = true;
            RuntimeException closeFailure = null;
            Error closeError = null;
            try {
                if (reservations != null) {
                    reservations.close();
                }
            } catch (RuntimeException failure) {
                closeFailure = failure;
            } catch (Error failure) {
                closeError = failure;
            }
            try {
                if (surfaceBiomeEligibility != null) {
                    surfaceBiomeEligibility.close();
                }
            } catch (RuntimeException failure) {
                if (closeFailure != null) {
                    closeFailure.addSuppressed(failure);
                } else if (closeError != null) {
                    closeError.addSuppressed(failure);
                } else {
                    closeFailure = failure;
                }
            } catch (Error failure) {
                // Example: if the adapter threw a RuntimeException and the eligibility owner
                // throws an Error, the Error is suppressed into the RuntimeException, which is
                // what close throws.
                if (closeFailure != null) {
                    closeFailure.addSuppressed(failure);
                } else if (closeError != null) {
                    closeError.addSuppressed(failure);
                } else {
                    closeError = failure;
                }
            } finally {
                // These run even when a close threw, so the forecast and cached snapshots are
                // released on every path.
                if (mineForecast != null) {
                    mineForecast.clear();
                }
                clearReservationGeometryCache(structureState, policy);
                clearSurfaceBiomeEligibilityCache(structureState, policy);
            }
            if (closeError != null) {
                throw closeError;
            }
            if (closeFailure != null) {
                throw closeFailure;
            }
            cleanupComplete = true;
        }

        /**
         * Checks the owner's flags, so either view gives the same answer; closed is reported
         * before poisoned.
         */
        private void requireOpen() {
            PreparedProbe owner = lifecycleOwner;
            if (owner.closed) {
                throw new IllegalStateException("Potential-structure probe is closed");
            }
            if (owner.poisoned) {
                throw new IllegalStateException("Potential-structure probe previously failed");
            }
        }
    }

    /**
     * rawRootHashSha256 is the registry-level root and rootHashSha256 the fully bound root; the
     * geometry and eligibility roots are each paired with their snapshot.
     */
    private record ResolvedPolicy(
            PotentialStructureStartGuardCore.PolicyIdentity identity,
            List<ResolvedPlacement> placements,
            String reservationCapabilityRootSha256,
            String reservationGeometryRootSha256,
            DtcSinglePieceReservationGeometry.Snapshot reservationGeometrySnapshot,
            String surfaceBiomeEligibilityRootSha256,
            DtcNativeSurfaceBiomeEligibility.Snapshot surfaceBiomeEligibilitySnapshot,
            String rawRootHashSha256,
            String rootHashSha256) {
        private ResolvedPolicy {
            Objects.requireNonNull(identity, "policy identity");
            placements = List.copyOf(Objects.requireNonNull(placements, "resolved placements"));
            // Both halves of a pair are null or both set; a root without its snapshot throws.
            if ((reservationGeometryRootSha256 == null)
                    != (reservationGeometrySnapshot == null)) {
                throw new IllegalArgumentException(
                        "Reservation geometry root and snapshot must be bound together");
            }
            if ((surfaceBiomeEligibilityRootSha256 == null)
                    != (surfaceBiomeEligibilitySnapshot == null)) {
                throw new IllegalArgumentException(
                        "Surface-biome eligibility root and snapshot must be bound together");
            }
            if (surfaceBiomeEligibilityRootSha256 != null) {
                requireCanonicalSha256(
                        surfaceBiomeEligibilityRootSha256, "surface-biome eligibility root");
            }
            requireCanonicalSha256(rawRootHashSha256, "raw policy root");
            requireCanonicalSha256(rootHashSha256, "effective policy root");
        }
    }

    /**
     * One avoided structure set ready for scanning; city-awareness means a non-null reservation ID
     * and must coincide with the exact city-aware runtime class.
     */
    private record ResolvedPlacement(
            String structureSetId,
            PotentialStructureStartGuardCore.PlacementKind kind,
            StructurePlacement placement,
            List<String> structureMemberIds,
            String reservationStructureId,
            int reservationHorizontalRadiusBlocks,
            int reservationClearanceBlocks,
            boolean reservationSuppressionProven,
            PotentialStructureStartGuardCore.BlockEnvelope certifiedPhysicalEnvelope) {
        private ResolvedPlacement {
            Objects.requireNonNull(structureSetId, "structure-set ID");
            Objects.requireNonNull(kind, "placement kind");
            Objects.requireNonNull(placement, "structure placement");
            structureMemberIds = List.copyOf(Objects.requireNonNull(
                    structureMemberIds, "structure member IDs"));
            if (structureMemberIds.isEmpty() || structureMemberIds.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException(
                        "Resolved placement has no complete structure-member identity");
            }
            // A mismatch in either direction throws: the city-aware class without a reservation
            // ID, or an ID on any other class.
            boolean cityAware = reservationStructureId != null;
            boolean exactCitySubtype = CITY_AWARE_RANDOM_SPREAD_CLASS_NAME
                    .equals(placement.getClass().getName());
            if (cityAware != exactCitySubtype) {
                throw new IllegalArgumentException(
                        "Reservation geometry differs from placement runtime type");
            }
            if (cityAware) {
                requireCanonicalIdentifier(reservationStructureId, "reservation structure ID");
                requireReservationDistance(reservationHorizontalRadiusBlocks, "horizontal radius");
                requireReservationDistance(reservationClearanceBlocks, "clearance");
                // Proven reservation geometry must come with its envelope, so every proven
                // placement also has a certified physical envelope.
                if (reservationSuppressionProven && certifiedPhysicalEnvelope == null) {
                    throw new IllegalArgumentException(
                            "Reservation-safe geometry lacks its exact physical envelope");
                }
            } else if (reservationHorizontalRadiusBlocks != 0 || reservationClearanceBlocks != 0
                    || reservationSuppressionProven || certifiedPhysicalEnvelope != null) {
                throw new IllegalArgumentException(
                        "Non-reservation placement carries reservation geometry");
            }
        }

        boolean isCityAware() {
            return reservationStructureId != null;
        }

        boolean hasCertifiedPhysicalEnvelope() {
            return certifiedPhysicalEnvelope != null;
        }
    }

    /** Cached reservation geometry snapshot together with the sources it was captured from. */
    private record GeometryCache(
            WeakReference<Object> resourceManager,
            WeakReference<HolderLookup.Provider> registryLookup,
            WeakReference<ChunkGeneratorStructureState> structureState,
            String rawPolicyRootSha256,
            DtcSinglePieceReservationGeometry.Snapshot snapshot) {}

    /** Cached surface-biome eligibility snapshot together with the sources it was captured from. */
    private record SurfaceBiomeEligibilityCache(
            WeakReference<ServerLevel> level,
            WeakReference<Object> resourceManager,
            WeakReference<HolderLookup.Provider> registryLookup,
            WeakReference<ChunkGeneratorStructureState> structureState,
            WeakReference<Object> generator,
            WeakReference<Object> biomeSource,
            WeakReference<Object> randomState,
            WeakReference<Object> climateSampler,
            Map<String, WeakReference<Structure>> structures,
            String basePolicyRootSha256,
            DtcNativeSurfaceBiomeEligibility.Snapshot snapshot) {}
}
