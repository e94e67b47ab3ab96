// Stand-in for the game's enum (see README: stubs/): true, false or default (undecided).
package net.minecraft.util;

public enum TriState {
    TRUE,
    FALSE,
    DEFAULT;
}
