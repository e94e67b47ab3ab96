/*
 * A wall sign that stores its width in blocks and its construction kind. Only create builds one,
 * and it rejects widths below one.
 */
package com.ixnovik.cities.signs;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A shop's fascia sign on the wall behind it, {@code width} blocks wide (this block is its left end). */
public class ShopSignBlock extends SignBlock {
    private final int width;
    private final SignKind kind;

    private ShopSignBlock(BlockBehaviour.Properties properties, int width, SignKind kind) {
        // The kind's depth sets the front of the box: a light box of depth 4 spans z 12 to 16,
        // while a fascia board of depth 1 spans only z 15 to 16.
        super(properties, 0, 4, 16 - kind.depth(), 16, 12, 16);
        this.width = width;
        this.kind = kind;
    }

    public static ShopSignBlock create(int width, SignKind kind, BlockBehaviour.Properties properties) {
        if (width < 1) {
            throw new IllegalArgumentException("sign width must be positive: " + width);
        }
        return new ShopSignBlock(properties, width, kind);
    }

    public int width() {
        return width;
    }

    public SignKind kind() {
        return kind;
    }
}
