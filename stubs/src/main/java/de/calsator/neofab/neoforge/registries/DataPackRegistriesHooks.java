// Stand-in for the mod loader (see README: stubs/): the data-pack (worldgen and dimension) registries.
package de.calsator.neofab.neoforge.registries;

import java.util.stream.Stream;

import net.minecraft.resources.RegistryDataLoader;

public final class DataPackRegistriesHooks {
    private DataPackRegistriesHooks() {
    }

    public static Stream<RegistryDataLoader.RegistryData<?>> getWorldRegistriesWithDimensions() {
        return Stream.concat(RegistryDataLoader.WORLDGEN_REGISTRIES.stream(), RegistryDataLoader.DIMENSION_REGISTRIES.stream());
    }
}
