// Stand-in for the game's class (see README: stubs/): the status each neighbour ring must have reached.
package net.minecraft.world.level.chunk.status;

import java.util.List;

public final class ChunkDependencies {
    private final List<ChunkStatus> byRadius;

    public ChunkDependencies(List<ChunkStatus> byRadius) {
        this.byRadius = List.copyOf(byRadius);
    }

    /** The status needed at the given chessboard distance (0 = the chunk itself). */
    public ChunkStatus get(int distance) {
        return byRadius.get(distance);
    }

    public int size() {
        return byRadius.size();
    }

    public int getRadius() {
        return byRadius.size() - 1;
    }
}
