/*
 * Collects the random-spread structure sets of one structure state that contain a mineshaft, and
 * uses them to decide whether a mineshaft starts in given chunks. The per-chunk answers are
 * computed on first use and cached until clear is called. A check first validates the submerged
 * budget, then tests each impact chunk, and returns the conflicting chunks in x-then-z order with
 * a detail naming the first.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.PotentialStructureConflictProbe.InterventionChunk;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.MineInterventionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

// Forecasts whether a capital's planned terrain intervention digs into a mineshaft: a mineshaft
// that starts in a chunk the planning cuts or floods is a definite conflict.
final class MineshaftInterventionForecast {
    private static final Set<String> MINESHAFT_IDS = Set.of("minecraft:mineshaft", "minecraft:mineshaft_mesa");

    private final ChunkGeneratorStructureState state;
    /**
     * This list is filled once in the constructor and only read afterwards.
     */
    private final List<RandomSpreadStructurePlacement> mineshaftPlacements = new ArrayList<>();
    /** Whether a mineshaft starts in the chunk, by packed chunk. */
    private final Map<Long, Boolean> startsByChunk = new HashMap<>();

    MineshaftInterventionForecast(ServerLevel level, ChunkGeneratorStructureState state) {
        Objects.requireNonNull(level, "server level");
        this.state = Objects.requireNonNull(state, "structure state");
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            // A set qualifies when any of its entries resolves to one of the two mineshaft ids.
            // Entries without a key never qualify.
            boolean mineshafts = set.value().structures().stream().anyMatch(entry ->
                    entry.structure().unwrapKey()
                            .map(key -> MINESHAFT_IDS.contains(key.identifier().toString()))
                            .orElse(false));
            // Only random-spread mineshaft sets can be forecast; the game places mineshafts so.
            if (mineshafts && set.value().placement() instanceof RandomSpreadStructurePlacement random) {
                mineshaftPlacements.add(random);
            }
        }
    }

    /** A definite conflict when a mineshaft starts in a chunk the planning submerges or cuts. */
    synchronized MineInterventionResult check(Set<InterventionChunk> initialImpactChunks,
            int planningMaximumSubmergedBlocks) {
        Objects.requireNonNull(initialImpactChunks, "initial impact chunks");
        // A negative budget is rejected before the zero case is reached.
        if (planningMaximumSubmergedBlocks < 0) {
            throw new IllegalArgumentException("Submerged block budget must be non-negative");
        }
        // When the budget is zero, nothing is checked and no chunk is ever reported.
        if (planningMaximumSubmergedBlocks == 0) {
            return MineInterventionResult.none("Planning reaches below no native surface");
        }
        // This comparator orders chunks by x and then by z, and it also removes duplicates. The
        // first element named in the detail is therefore the smallest chunk.
        TreeSet<InterventionChunk> conflicts = new TreeSet<>(
                (a, b) -> a.x() != b.x() ? Integer.compare(a.x(), b.x()) : Integer.compare(a.z(), b.z()));
        for (InterventionChunk chunk : initialImpactChunks) {
            // Each chunk is computed once and cached, so later checks over overlapping chunk sets
            // reuse the result.
            if (startsByChunk.computeIfAbsent(ChunkPos.pack(chunk.x(), chunk.z()),
                    ignored -> mineshaftStarts(chunk.x(), chunk.z()))) {
                conflicts.add(chunk);
            }
        }
        if (conflicts.isEmpty()) {
            return MineInterventionResult.none("No mineshaft starts in the intervention chunks");
        }
        return new MineInterventionResult(true, Set.copyOf(conflicts),
                "Mineshaft starts in " + conflicts.size() + " intervention chunk(s), first at "
                        + conflicts.first().x() + "," + conflicts.first().z());
    }

    private boolean mineshaftStarts(int chunkX, int chunkZ) {
        long seed = state.getLevelSeed();
        for (RandomSpreadStructurePlacement placement : mineshaftPlacements) {
            // A random-spread placement picks one candidate chunk per region. The chunk hosts a
            // start only when it is that candidate and also passes the placement's extra chunk
            // restrictions.
            ChunkPos start = placement.getPotentialStructureChunk(seed, chunkX, chunkZ);
            if (start.x() == chunkX && start.z() == chunkZ
                    && placement.applyAdditionalChunkRestrictions(chunkX, chunkZ, seed)) {
                // Any qualifying set is enough, and the remaining placements are not tested.
                return true;
            }
        }
        return false;
    }

    /** Forgets the forecast chunks. */
    synchronized void clear() {
        startsByChunk.clear();
    }
}
