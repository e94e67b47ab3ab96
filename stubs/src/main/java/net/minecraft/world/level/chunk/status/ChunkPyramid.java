// Stand-in for the game's record (see README: stubs/): the step to reach each status, with its neighbour needs.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record ChunkPyramid(Map<ChunkStatus, ChunkStep> steps) {
    /** Each step needs its parent status on the chunk itself; a few also need a ring of neighbours. */
    public static final ChunkPyramid GENERATION_PYRAMID = build(Map.of(
            ChunkStatus.STRUCTURE_REFERENCES, List.of(ChunkStatus.STRUCTURE_STARTS, ChunkStatus.STRUCTURE_STARTS),
            ChunkStatus.SURFACE, List.of(ChunkStatus.NOISE, ChunkStatus.BIOMES),
            ChunkStatus.CARVERS, List.of(ChunkStatus.SURFACE, ChunkStatus.BIOMES),
            ChunkStatus.FEATURES, List.of(ChunkStatus.CARVERS, ChunkStatus.CARVERS)));

    private static ChunkPyramid build(Map<ChunkStatus, List<ChunkStatus>> special) {
        Map<ChunkStatus, ChunkStep> steps = new HashMap<>();
        for (ChunkStatus status : ChunkStatus.getStatusList()) {
            List<ChunkStatus> direct = special.getOrDefault(status, List.of(status.getParent()));
            ChunkDependencies dependencies = new ChunkDependencies(new ArrayList<>(direct));
            // Accumulated needs equal the direct ones here; the game folds in the needs of earlier
            // steps.
            steps.put(status, new ChunkStep(status, dependencies, dependencies, direct.size() > 1 ? 1 : 0));
        }
        return new ChunkPyramid(Map.copyOf(steps));
    }

    public ChunkStep getStepTo(ChunkStatus status) {
        return steps.get(status);
    }
}
