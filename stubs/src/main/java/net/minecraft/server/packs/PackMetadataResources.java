// Stand-in for the game's interface (see README: stubs/): the part of a pack that holds its pack.mcmeta.
package net.minecraft.server.packs;

public interface PackMetadataResources {
    PackLocationInfo location();
}
