/*
 * A single-method hook that yields the plan revision to activate for a level, or empty when none
 * is ready.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Supplies the current road plan revision of a level, when there is one. The coordinator asks its
 * bound assembler for every level that has no current binding yet.
 */
@FunctionalInterface
public interface CurrentRoadPlanRevisionAssembler {
    Optional<RoadRuntimePlanActivation.Request> assemble(ServerLevel level);
}
