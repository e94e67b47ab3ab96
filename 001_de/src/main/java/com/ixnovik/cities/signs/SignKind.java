/*
 * Gives each shop sign kind a depth in sixteenths and a lower-case serialized name taken from the
 * constant, such as light_box.
 */
package com.ixnovik.cities.signs;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** How a shop sign is built, which also sets its depth off the wall. */
public enum SignKind implements StringRepresentable {
    /** A painted wooden board flat on the wall. */
    FASCIA_BOARD(1),
    /** A backlit metal box. */
    LIGHT_BOX(4),
    /** Single metal letters mounted on the wall. */
    LETTERS(2);

    /** Depth off the wall in {@code /16}. */
    private final int depth;

    SignKind(int depth) {
        this.depth = depth;
    }

    public int depth() {
        return depth;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
