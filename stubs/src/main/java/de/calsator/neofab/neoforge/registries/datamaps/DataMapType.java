// Stand-in for the mod loader (see README: stubs/): a data map's descriptor (values per registry entry).
package de.calsator.neofab.neoforge.registries.datamaps;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record DataMapType<R, T>(ResourceKey<Registry<R>> registryKey, Identifier id, Codec<T> codec, Codec<T> networkCodec,
                                boolean mandatorySync) {
}
