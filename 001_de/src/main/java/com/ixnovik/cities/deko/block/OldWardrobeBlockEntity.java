package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoWardrobe;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Remembers when the wardrobe doors last moved, so the door swing can be drawn from that tick. */
public class OldWardrobeBlockEntity extends BlockEntity {
    /** Ticks a door swing takes. */
    public static final int SWING_TICKS = 10;
    private long doorMovedAt = Long.MIN_VALUE;

    public OldWardrobeBlockEntity(BlockPos pos, BlockState state) {
        super(DekoWardrobe.BLOCK_ENTITY.get(), pos, state);
    }

    void doorMoved(long gameTime) {
        doorMovedAt = gameTime;
        setChanged();
    }

    /** How far the doors stand open at the given time, 0 (shut) to 1 (open). */
    public float openness(long gameTime, float partialTick) {
        boolean open = getBlockState().getValue(OldWardrobeBlock.OPEN);
        float progress = doorMovedAt == Long.MIN_VALUE ? 1F
                : Math.min(1F, (gameTime - doorMovedAt + partialTick) / SWING_TICKS);
        return open ? progress : 1F - progress;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        doorMovedAt = input.read("DoorMovedAt", Codec.LONG).orElse(Long.MIN_VALUE);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("DoorMovedAt", Codec.LONG, doorMovedAt);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** The saved data, which the client's renderer draws from. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
}
