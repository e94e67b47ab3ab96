// Stand-in for the game's interface (see README: stubs/): a network packet (kept in memory by the stand-in).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
