// Stand-in for the game's class (see README: stubs/): hands out a level's chunks (here: those the Level holds).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource implements AutoCloseable {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return level.getChunk(x, z, status, load);
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return load ? level.getChunk(x, z) : level.getChunkIfLoaded(x, z);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunkIfLoaded(x, z);
    }

    public boolean hasChunk(int x, int z) {
        return level.getChunkIfLoaded(x, z) != null;
    }

    public int getLoadedChunksCount() {
        return level.loadedChunks().size();
    }

    public String gatherStats() {
        return "chunks: " + getLoadedChunksCount();
    }

    @Override
    public void close() {
    }
}
