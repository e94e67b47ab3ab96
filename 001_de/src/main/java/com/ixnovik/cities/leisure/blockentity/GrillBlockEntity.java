package com.ixnovik.cities.leisure.blockentity;

import com.ixnovik.cities.leisure.LeisureBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** What lies on the grill's grate, in the order it was put there. */
public class GrillBlockEntity extends BlockEntity {
    /** Places on the grate. */
    public static final int SLOTS = 4;
    private final List<ItemStack> items = new ArrayList<>();

    public GrillBlockEntity(BlockPos pos, BlockState state) {
        super(LeisureBlockEntities.GRILL.get(), pos, state);
    }

    public boolean hasRoom() {
        return items.size() < SLOTS;
    }

    /** Puts one stack on the grate; ignored when the grate is full. */
    public void put(ItemStack stack) {
        if (hasRoom() && !stack.isEmpty()) {
            items.add(stack);
            changed();
        }
    }

    /** Takes back the stack put there last, or an empty stack. */
    public ItemStack takeLast() {
        if (items.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = items.remove(items.size() - 1);
        changed();
        return stack;
    }

    /** The stacks on the grate, in grate order; read-only. */
    public List<ItemStack> items() {
        return List.copyOf(items);
    }

    private void changed() {
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        input.read("Items", ItemStack.CODEC.listOf()).ifPresent(list -> list.stream()
                .filter(stack -> !stack.isEmpty()).limit(SLOTS).forEach(items::add));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("Items", ItemStack.CODEC.listOf(), List.copyOf(items));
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
