// Stand-in for the game's enum (see README: stubs/): whether a pack's format fits the game.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD,
    TOO_NEW,
    UNKNOWN,
    COMPATIBLE;
}
