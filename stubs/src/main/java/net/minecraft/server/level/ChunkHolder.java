// Stand-in for the game's class (see README: stubs/): holds one loaded chunk of a server level.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder {
    private final LevelChunk chunk;

    public ChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    LevelChunk chunk() {
        return chunk;
    }

    /** Chunks here are full as soon as they exist. */
    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        // The status is ignored. The game's holder gives null until the chunk has reached that
        // status.
        return chunk;
    }
}
