/*
 * A block entity with no data of its own; it exists so the cabin has an entity, created with the
 * CRANE_CABIN_BOX type.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.KranBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of the crane cabin, registered as {@link KranBlocks#CRANE_CABIN_BOX}. */
public class CraneCabinBlockEntity extends BlockEntity {
    public CraneCabinBlockEntity(BlockPos pos, BlockState state) {
        // The type is looked up on construction, so it must be registered before any cabin entity
        // is made.
        super(KranBlocks.CRANE_CABIN_BOX.get(), pos, state);
    }
}
