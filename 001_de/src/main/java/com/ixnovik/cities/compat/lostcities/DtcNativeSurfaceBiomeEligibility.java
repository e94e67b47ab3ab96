/*
 * Holds a snapshot of the biomes that each supported structure may start in, bound to one level's
 * generator, biome source and climate sampler. Each request is answered from a per-chunk cache of
 * sampled surface biomes. Only advisory requests may fill that cache, and only up to a fixed
 * column budget, so later ordinary requests reuse what planning sampled. Counters record how each
 * request was resolved. Once closed, the instance rejects requests and drops its cache.
 */
package com.ixnovik.cities.compat.lostcities;

import de.quavero.dtc.biomes.worldgen.PortRandomState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

// Drops potential starts whose structures cannot start in the native surface biome of their chunk.
// The supported structures check their biome on top of the chunk's center, so the biome there,
// sampled from the generator before anything is built, decides. Anything not certain is retained.
final class DtcNativeSurfaceBiomeEligibility implements AutoCloseable {
    /** Columns one owner samples at most; later misses are retained unsampled. */
    static final int MAX_PREPARED_COLUMNS = 65_536;

    /**
     * The level, generator, biome source, random state and climate sampler are resolved once at
     * construction. Every later sample therefore uses the same generator state.
     */
    private final ServerLevel level;
    private final Snapshot snapshot;
    private final ChunkGenerator generator;
    private final BiomeSource biomeSource;
    private final RandomState randomState;
    private final Climate.Sampler climateSampler;
    /** Surface biome ID by packed chunk; an empty string marks a biome without registry identity. */
    private final Map<Long, String> surfaceBiomes = new HashMap<>();
    /**
     * Diagnostic counts, read together through counters(). Each request ends in exactly one retain
     * counter, in a cache hit that decides, or in a miss that was sampled.
     */
    private long requests;
    private long cacheHits;
    private long cacheMisses;
    private long preparedColumns;
    private long biomeSamples;
    private long ordinaryMissRetains;
    private long budgetRetains;
    private long unsupportedRetains;
    private boolean closed;

    private DtcNativeSurfaceBiomeEligibility(ServerLevel level, Snapshot snapshot) {
        this.level = level;
        this.snapshot = snapshot;
        this.generator = level.getChunkSource().getGenerator();
        this.biomeSource = generator.getBiomeSource();
        this.randomState = level.getChunkSource().randomState();
        this.climateSampler = PortRandomState.climate(randomState);
    }

    /** Structure types whose biome check happens on top of the chunk center. */
    static boolean supportedStructureClass(Class<?> structureClass) {
        // Supported means that the class name appears in the single-piece size table. That table
        // is therefore the one list of types this filter can decide.
        return DtcSinglePieceReservationGeometry.SINGLE_PIECE_SIZES.containsKey(
                Objects.requireNonNull(structureClass, "structure class").getName());
    }

    /** Records the biomes each supported structure may start in. */
    static Snapshot capture(ServerLevel level, Map<String, Structure> structures) {
        Objects.requireNonNull(level, "server level");
        // A sorted map is used here, and the input is copied into one in the loop below. This
        // makes the digest independent of the caller's map iteration order.
        TreeMap<String, Set<String>> allowed = new TreeMap<>();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            field(digest, "dtc-cities:native-surface-biome-eligibility:v1");
            for (Map.Entry<String, Structure> entry : new TreeMap<>(structures).entrySet()) {
                Structure structure = Objects.requireNonNull(entry.getValue(), "structure");
                // Unsupported structures get no entry and add nothing to the digest. Requests that
                // name them are retained later.
                if (!supportedStructureClass(structure.getClass())) {
                    continue;
                }
                TreeSet<String> biomes = new TreeSet<>();
                for (Holder<Biome> biome : structure.biomes()) {
                    // Biome holders without a registry key are skipped, so they never count as
                    // allowed.
                    biome.unwrapKey().ifPresent(key -> biomes.add(key.identifier().toString()));
                }
                allowed.put(entry.getKey(), Set.copyOf(biomes));
                field(digest, entry.getKey());
                field(digest, structure.getClass().getName());
                // The biome count is hashed ahead of the biomes themselves, so the boundary
                // between one structure's list and the next entry's fields cannot be ambiguous.
                field(digest, Integer.toString(biomes.size()));
                biomes.forEach(biome -> field(digest, biome));
            }
            return new Snapshot(HexFormat.of().formatHex(digest.digest()), Map.copyOf(allowed));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", failure);
        }
    }

    /** Binds an owner of the snapshot to the level's generator. */
    static DtcNativeSurfaceBiomeEligibility prepare(ServerLevel level, Snapshot snapshot) {
        return new DtcNativeSurfaceBiomeEligibility(
                Objects.requireNonNull(level, "server level"), Objects.requireNonNull(snapshot, "snapshot"));
    }

    /**
     * False only when every member is supported and none may start in the chunk's surface biome.
     * Only advisory (planning) scans sample new columns; other scans use what planning sampled.
     */
    synchronized boolean retainPotentialStart(List<String> structureIds, ChunkPos pos, boolean advisoryForecast) {
        if (closed) {
            throw new IllegalStateException("Surface-biome eligibility is closed");
        }
        requests++;
        // A request is retained as soon as it names no structures or names any structure that the
        // snapshot does not cover. Only fully supported requests are decided.
        if (structureIds.isEmpty() || !snapshot.allowedBiomes().keySet().containsAll(structureIds)) {
            unsupportedRetains++;
            return true;
        }
        String biome = surfaceBiomes.get(pos.pack());
        if (biome != null) {
            cacheHits++;
        } else {
            cacheMisses++;
            // Ordinary scans never sample. A miss is retained, so a start is only dropped on a
            // biome that planning already looked up.
            if (!advisoryForecast) {
                ordinaryMissRetains++;
                return true;
            }
            // Once 65,536 columns have been sampled, further new columns are retained unsampled.
            // Cached columns still answer as before.
            if (preparedColumns >= MAX_PREPARED_COLUMNS) {
                budgetRetains++;
                return true;
            }
            biome = sampleSurfaceBiome(pos);
            preparedColumns++;
            // Every sampled column is cached, the keyless result included, so each chunk is
            // sampled at most once.
            surfaceBiomes.put(pos.pack(), biome);
        }
        if (biome.isEmpty()) {
            unsupportedRetains++;
            return true;
        }
        // The start is retained when any named structure may start in the sampled biome. For
        // example, if one of two ids allows it, the result is true.
        for (String id : structureIds) {
            if (snapshot.allowedBiomes().get(id).contains(biome)) {
                return true;
            }
        }
        return false;
    }

    private String sampleSurfaceBiome(ChunkPos pos) {
        int blockX = pos.getMiddleBlockX();
        int blockZ = pos.getMiddleBlockZ();
        // The height comes from the generator's world-surface heightmap for worldgen at the
        // chunk's middle block, so nothing has to be built to read it.
        int surfaceY = generator.getBaseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
        biomeSamples++;
        // Block coordinates are converted to quart (biome-cell) coordinates before the noise biome
        // is queried with the level's climate sampler.
        Holder<Biome> biome = biomeSource.getNoiseBiome(QuartPos.fromBlock(blockX), QuartPos.fromBlock(surfaceY),
                QuartPos.fromBlock(blockZ), climateSampler);
        return biome.unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * Reads all counters under the same lock as requests, so the values are consistent with one
     * another.
     */
    synchronized Counters counters() {
        return new Counters(requests, cacheHits, cacheMisses, preparedColumns, biomeSamples,
                ordinaryMissRetains, budgetRetains, unsupportedRetains);
    }

    @Override
    public synchronized void close() {
        closed = true;
        // The cache is cleared, and the flag set above makes every later request throw.
        surfaceBiomes.clear();
    }

    private static void field(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        // A zero byte ends each field, so "ab"+"c" and "a"+"bc" hash differently.
        digest.update((byte) 0);
    }

    /** The allowed surface biomes of each supported structure, and their root hash. */
    record Snapshot(String rootSha256, Map<String, Set<String>> allowedBiomes) {}

    record Counters(
            long requests,
            long cacheHits,
            long cacheMisses,
            long preparedColumns,
            long biomeSamples,
            long ordinaryMissRetains,
            long budgetRetains,
            long unsupportedRetains) {}
}
