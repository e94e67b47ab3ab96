// Stand-in for the game's class (see README: stubs/): a chunk still being generated, with its status.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;

/**
 * Only the generation status is kept; the game's proto chunk also holds entities, pending block
 * and fluid ticks and lighting data.
 */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            PalettedContainerFactory containerFactory, BlendingData blendingData) {
        this(pos, upgradeData, null, heightAccessor, containerFactory, blendingData);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections,
            LevelHeightAccessor heightAccessor, PalettedContainerFactory containerFactory, BlendingData blendingData) {
        super(pos, upgradeData, heightAccessor, containerFactory, sections, blendingData);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
        markUnsaved();
    }
}
