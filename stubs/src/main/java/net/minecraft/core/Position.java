// Stand-in for the game's interface (see README: stubs/): a point in double coordinates.
package net.minecraft.core;

public interface Position {
}
