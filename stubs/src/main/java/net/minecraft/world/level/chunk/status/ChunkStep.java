// Stand-in for the game's record (see README: stubs/): one generation step and what it depends on.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies,
        ChunkDependencies accumulatedDependencies, int blockStateWriteRadius) {
}
