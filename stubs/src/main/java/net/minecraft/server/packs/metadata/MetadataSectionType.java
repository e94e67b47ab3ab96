// Stand-in for the game's record (see README: stubs/): a named section of a .mcmeta file and its codec.
package net.minecraft.server.packs.metadata;

import com.mojang.serialization.Codec;

public record MetadataSectionType<T>(String name, Codec<T> codec) {
}
