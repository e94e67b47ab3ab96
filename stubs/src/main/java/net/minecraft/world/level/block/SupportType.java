// Stand-in for the game's enum (see README: stubs/): how much of a face supports something.
package net.minecraft.world.level.block;

public enum SupportType {
    FULL,
    CENTER,
    RIGID
}
