/*
 * Remembers, per world seed and dimension, the last activation request committed for a level, and
 * hands it back when that level asks again. Commit and assemble share one map under the instance
 * lock.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * The assembler used in play: it hands out the revision last committed for a level (same world
 * seed and dimension), so a plan activated once is bound again when its level comes back.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    public static final ProductionCurrentRoadPlanRevisionAssembler INSTANCE =
            new ProductionCurrentRoadPlanRevisionAssembler();

    /**
     * Keyed by seed and dimension; a later commit for the same key replaces the earlier request.
     */
    private final Map<String, RoadRuntimePlanActivation.Request> committed = new HashMap<>();

    private ProductionCurrentRoadPlanRevisionAssembler() {
    }

    synchronized void commit(ServerLevel level, RoadRuntimePlanActivation.Request request) {
        committed.put(key(level), request);
    }

    @Override
    public synchronized Optional<RoadRuntimePlanActivation.Request> assemble(ServerLevel level) {
        // Empty when nothing was committed under this level's key.
        return Optional.ofNullable(committed.get(key(level)));
    }

    private static String key(ServerLevel level) {
        // For seed 42 in the overworld this gives "42/" followed by the dimension identifier. So
        // two dimensions of one world never share a key, and the same dimension in worlds with
        // different seeds never does either.
        return level.getSeed() + "/" + level.dimension().identifier();
    }
}
