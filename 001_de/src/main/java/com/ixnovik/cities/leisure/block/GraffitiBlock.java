/*
 * A wall sheet 0.25/16 thin that records the picture size in blocks; the size is only stored here
 * and read back through width() and height().
 */
package com.ixnovik.cities.leisure.block;

import java.util.function.Function;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A graffiti painted on the wall behind it. Its picture is {@code width} by {@code height} blocks;
 * this block is its lower left corner.
 */
public class GraffitiBlock extends FacingShapeBlock {
    private final int width;
    private final int height;

    public GraffitiBlock(BlockBehaviour.Properties properties, int width, int height) {
        super(properties, 0, 0, 15.75, 16, 16, 16);
        // Rejected after the super call, so a bad size fails as soon as the block is constructed.
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("graffiti size must be positive: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    /** The block factory of a graffiti of the given size, for the block register. */
    public static Function<BlockBehaviour.Properties, GraffitiBlock> sized(int width, int height) {
        // The size is captured in the factory: sized(3, 2) makes every instance it builds a 3 by 2
        // graffiti.
        return properties -> new GraffitiBlock(properties, width, height);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
