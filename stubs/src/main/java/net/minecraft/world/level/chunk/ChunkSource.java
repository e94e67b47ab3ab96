// Stand-in for the game's class (see README: stubs/): hands out a level's chunks (here: those the Level holds).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource implements AutoCloseable {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunkIfLoaded(x, z);
    }

    public int getLoadedChunksCount() {
        return level.loadedChunks().size();
    }

    @Override
    public void close() {
    }
}
