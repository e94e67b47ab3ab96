// Stand-in for the game's class (see README: stubs/): registries kept in layers; the composite view sees them all.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LayeredRegistryAccess<T> {
    private final RegistryAccess.Frozen composite;

    public LayeredRegistryAccess(List<RegistryAccess.Frozen> values) {
        Map<net.minecraft.resources.ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
        for (RegistryAccess.Frozen layer : values) {
            layer.registries().forEach(entry -> all.put(entry.key(), entry.value()));
        }
        this.composite = new RegistryAccess.ImmutableRegistryAccess(all).freeze();
    }

    public RegistryAccess.Frozen compositeAccess() {
        return composite;
    }
}
