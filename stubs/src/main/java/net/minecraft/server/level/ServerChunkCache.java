// Stand-in for the game's class (see README: stubs/): a server level's chunks, its generator and the chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private ChunkGenerator generator;
    private RandomState randomState;
    private ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.chunkMap = new ChunkMap(this);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    public <T> void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.addTicket(type, pos);
    }

    public <T> void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.removeTicket(type, pos);
    }
}
