// Stand-in for the game's record (see README: stubs/): one generation step and what it depends on.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies,
        ChunkDependencies accumulatedDependencies, int blockStateWriteRadius) {
    public int getAccumulatedRadiusOf(ChunkStatus status) {
        for (int radius = accumulatedDependencies.size() - 1; radius >= 0; radius--) {
            if (accumulatedDependencies.get(radius).isOrAfter(status)) return radius;
        }
        return 0;
    }
}
