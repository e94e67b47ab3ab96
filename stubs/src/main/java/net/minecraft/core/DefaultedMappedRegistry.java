// Stand-in for the game's class (see README: stubs/): a mapped registry with a default entry (e.g. air).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * getId is not overridden here, so an unregistered value gives -1. The game's defaulted registry
 * gives the default entry's id instead.
 */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.parse(defaultKey);
    }

    @Override
    public Identifier getDefaultKey() {
        return defaultKey;
    }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public T getValue(Identifier id) {
        T value = id == null ? null : super.getValue(id);
        return value != null ? value : super.getValue(defaultKey);
    }

    @Override
    public T getValue(ResourceKey<T> key) {
        return key == null ? super.getValue(defaultKey) : getValue(key.identifier());
    }

    @Override
    public java.util.Optional<T> getOptional(Identifier id) {
        return java.util.Optional.ofNullable(id == null ? null : super.getValue(id));
    }
}
