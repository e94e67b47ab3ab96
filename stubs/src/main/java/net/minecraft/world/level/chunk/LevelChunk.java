// Stand-in for the game's class (see README: stubs/): a fully generated chunk that belongs to a level.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded = true;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, UpgradeData.EMPTY, level, new PalettedContainerFactory(
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                level.getUncachedNoiseBiome(pos.x() << 2, 0, pos.z() << 2)), null, null);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    public net.minecraft.server.level.FullChunkStatus getFullStatus() {
        // Always FULL here, since loaded is never cleared; the game's chunk reports the status
        // that its holder gives, which can fall below FULL.
        return loaded ? net.minecraft.server.level.FullChunkStatus.FULL : net.minecraft.server.level.FullChunkStatus.INACCESSIBLE;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        synchronized (blockEntities) {
            return Map.copyOf(blockEntities);
        }
    }
}
