/*
 * Singleton giving access to the catalog bundle pinned for a world: require rejects a null world
 * and returns the bundle of that world's PinnedWorldgenContexts entry.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.util.Objects;

public final class RuntimeCatalogContexts {
    private static final RuntimeCatalogContexts INSTANCE = new RuntimeCatalogContexts();

    private RuntimeCatalogContexts() {
    }

    public static RuntimeCatalogContexts get() {
        return INSTANCE;
    }

    public DtcRuntimeCatalogBundle require(Object world) {
        return PinnedWorldgenContexts.get().require(Objects.requireNonNull(world, "world identity")).bundle();
    }
}
