// Stand-in for the mod loader (see README: stubs/): names a model loaded on its own (not for a block state); the baked model would be found by it.
package de.calsator.neofab.neoforge.client.model.standalone;

import java.util.function.Supplier;

import net.minecraft.client.resources.model.ModelManager;

public final class StandaloneModelKey<T> {
    private final Supplier<String> name;

    public StandaloneModelKey(Supplier<String> name) {
        this.name = name;
    }

    public String name() {
        return name.get();
    }

    /** The model baked for this key in the manager: none here (no models are baked). */
    public T baked(ModelManager models) {
        return null;
    }

    @Override
    public String toString() {
        return "StandaloneModelKey[" + name() + "]";
    }
}
