/*
 * Wraps another fluid tint source and overrides only the in-world colour of water that sits above
 * pool lining. The positionless colour is always the wrapped one. onPoolFloor walks down from the
 * block until it leaves the fluid and checks the first non-fluid block it meets. The class holds
 * no state besides the wrapped source.
 */
package com.ixnovik.cities.b7;

import de.calsator.neofab.neoforge.client.fluid.FluidTintSource;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Water tint that shows swimming pools in clear turquoise: water standing on a pool lining
 * (block tag {@code b7_cities:pool_lining}) within a few blocks below. All other water keeps the
 * wrapped standard tint.
 */
public final class PoolWaterTint implements FluidTintSource {
    /**
     * Blocks in this tag count as a pool floor once the downward walk reaches them.
     */
    public static final TagKey<Block> POOL_LINING =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("b7_cities", "pool_lining"));
    /** Opaque turquoise. */
    static final int POOL_COLOR = 0xFF3FD0E0;
    /** How deep a pool may be, counted from the water block down to its floor. */
    static final int MAX_DEPTH = 4;

    /**
     * Supplies every colour that is not the pool colour.
     */
    private final FluidTintSource water;

    public PoolWaterTint(FluidTintSource water) {
        this.water = water;
    }

    @Override
    public int color(FluidState state) {
        // Without a position there is nothing below to inspect, so the wrapped colour is used.
        return water.color(state);
    }

    @Override
    public int colorInWorld(FluidState state, BlockState block, BlockAndTintGetter level, BlockPos pos) {
        return onPoolFloor(level, pos) ? POOL_COLOR : water.colorInWorld(state, block, level, pos);
    }

    /** Whether the first non-water block below lies within {@link #MAX_DEPTH} and lines a pool. */
    static boolean onPoolFloor(BlockAndTintGetter level, BlockPos pos) {
        // Checks at most MAX_DEPTH blocks, from pos.y-1 down to pos.y-4. Any block that still
        // holds fluid, including a waterlogged one, counts as water and the walk continues. For
        // example, water at 64 and 63 with lining at 62 is found at depth 1 and gives true. Four
        // fluid blocks in a row give false.
        BlockPos.MutableBlockPos cursor = pos.mutable();
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            cursor.move(0, -1, 0);
            BlockState below = level.getBlockState(cursor);
            if (below.getFluidState().isEmpty()) {
                // The first block without fluid decides at once: air or an untagged block gives
                // false and the walk stops there.
                return below.is(POOL_LINING);
            }
        }
        return false;
    }
}
