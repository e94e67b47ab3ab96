// Stand-in for the mod loader (see README: stubs/): a registry entry that is bound once its
// DeferredRegister has registered it (on RegisterEvent).
package de.calsator.neofab.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** The registered value; throws while registration has not run yet. */
    @Override
    public T get() {
        T bound = value;
        // Throws IllegalStateException while unbound; NeoForge's DeferredHolder throws a
        // NullPointerException there instead.
        if (bound == null) throw new IllegalStateException("Registry entry not present yet: " + key);
        return bound;
    }

    void bind(T registered) {
        value = registered;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public Identifier getId() {
        return key.identifier();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
