// Stand-in for the game's enum (see README: stubs/): the layers of a server's registries.
package net.minecraft.server;

public enum RegistryLayer {
    STATIC,
    WORLDGEN,
    DIMENSIONS,
    RELOADABLE
}
