// Stand-in for the mod loader (see README: stubs/): names a model loaded on its own (not for a block state); the baked model is found by it.
package de.calsator.neofab.neoforge.client.model.standalone;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.resources.model.ModelManager;

public final class StandaloneModelKey<T> {
    /** The baked models per model manager, filled when models are baked. */
    private static final Map<ModelManager, Map<StandaloneModelKey<?>, Object>> BAKED = new WeakHashMap<>();

    private final Supplier<String> name;

    public StandaloneModelKey(Supplier<String> name) {
        this.name = name;
    }

    public String name() {
        return name.get();
    }

    /** The model baked for this key in the manager, or null. */
    @SuppressWarnings("unchecked")
    public T baked(ModelManager models) {
        synchronized (BAKED) {
            Map<StandaloneModelKey<?>, Object> forManager = BAKED.get(models);
            return forManager == null ? null : (T) forManager.get(this);
        }
    }

    @Override
    public String toString() {
        return "StandaloneModelKey[" + name() + "]";
    }
}
