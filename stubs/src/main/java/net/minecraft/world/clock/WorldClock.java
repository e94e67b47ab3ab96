// Stand-in for the game's class (see README: stubs/): a clock of a world (its ticks are kept by the server).
package net.minecraft.world.clock;

public final class WorldClock {
}
