// Stand-in for the game's class (see README: stubs/): DynamicOps that also let codecs look up registries
// (to read and write holders by id).
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final RegistryInfoLookup lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, RegistryInfoLookup lookupProvider) {
        super(delegate);
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider provider) {
        return create(delegate, new HolderLookupAdapter(provider));
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryInfoLookup lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return lookupProvider.lookup(registryKey);
    }

    public interface RegistryInfoLookup {
        <E> Optional<HolderGetter<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey);

        <E> Optional<HolderLookup<E>> fullLookup(ResourceKey<? extends Registry<? extends E>> registryKey);
    }

    /**
     * Unlike the game's adapter, which caches each registry's lookup in a map, this one asks the
     * provider again on every call to lookup or fullLookup.
     */
    public record HolderLookupAdapter(HolderLookup.Provider lookupProvider) implements RegistryInfoLookup {
        @Override
        public <E> Optional<HolderGetter<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey) {
            return lookupProvider.<E>lookup(registryKey).map(lookup -> lookup);
        }

        @Override
        public <E> Optional<HolderLookup<E>> fullLookup(ResourceKey<? extends Registry<? extends E>> registryKey) {
            return lookupProvider.<E>lookup(registryKey).map(lookup -> lookup);
        }
    }
}
