// Stand-in for the game's enum (see README: stubs/): which way packets travel.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
