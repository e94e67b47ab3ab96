/*
 * Defines the integer block-state properties that choose a poster's motif. All of them share the
 * name variant, so every poster's state keys on the same name, and the bounds are inclusive, so
 * 0..55 gives 56 values.
 */
package com.ixnovik.cities.deko;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** The motif properties of the poster blocks; each range covers that poster type's variants. */
public final class PosterProps {
    private PosterProps() {
    }

    /** Edge sheet, 56 motifs. */
    public static final IntegerProperty SHEET_VARIANT = IntegerProperty.create("variant", 0, 55);
    /** Tear-off poster, 52 motifs; the pole shows the same motifs. */
    public static final IntegerProperty TEAROFF_VARIANT = IntegerProperty.create("variant", 0, 51);
    /** Wide poster, 50 motifs. */
    public static final IntegerProperty WIDE_VARIANT = IntegerProperty.create("variant", 0, 49);
    /** Tall poster, 50 motifs. */
    public static final IntegerProperty TALL_VARIANT = IntegerProperty.create("variant", 0, 49);
}
