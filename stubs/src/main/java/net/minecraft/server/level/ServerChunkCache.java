// Stand-in for the game's class (see README: stubs/): a server level's chunks and the chunk map (no generator).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.chunkMap = new ChunkMap(this);
    }

    /** None: chunks here are made by the level, not through a generator of the cache. */
    public ChunkGenerator getGenerator() {
        return null;
    }

    public RandomState randomState() {
        // Null, unlike the game, where the cache always has a random state built from the seed.
        return null;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return null;
    }

    public <T> void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // The radius is ignored; the game's ticket covers the chunks around pos.
        chunkMap.addTicket(type, pos);
    }

    public <T> void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.removeTicket(type, pos);
    }
}
