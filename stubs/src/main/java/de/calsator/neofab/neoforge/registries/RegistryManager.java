// Stand-in for the mod loader (see README: stubs/): the registered data-map types per registry.
package de.calsator.neofab.neoforge.registries;

import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class RegistryManager {
    /** No mod of this pack registers a data-map type, so the table stays empty. */
    private static final Map<ResourceKey<Registry<?>>, Map<Identifier, DataMapType<?, ?>>> DATA_MAPS = Map.of();

    private RegistryManager() {
    }

    /**
     * NeoForge fills this table from RegisterDataMapTypesEvent instead.
     */
    public static Map<ResourceKey<Registry<?>>, Map<Identifier, DataMapType<?, ?>>> getDataMaps() {
        return DATA_MAPS;
    }
}
