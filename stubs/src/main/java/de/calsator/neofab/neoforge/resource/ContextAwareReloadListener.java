// Stand-in for the mod loader (see README: stubs/): a reload listener that is handed the reload's registry lookup before it runs.
package de.calsator.neofab.neoforge.resource;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public abstract class ContextAwareReloadListener implements PreparableReloadListener {
    private HolderLookup.Provider registryLookup;

    /** Called by the host before each reload. */
    public void injectContext(HolderLookup.Provider registryLookup) {
        this.registryLookup = registryLookup;
    }

    /** The lookup of the current reload; throws before the host injected one. */
    protected HolderLookup.Provider getRegistryLookup() {
        if (registryLookup == null) throw new IllegalStateException("Reload listener " + this + " has no registry lookup yet");
        return registryLookup;
    }

    /** For Bruecke2.registryLookup. */
    public final HolderLookup.Provider registryLookupForBridge() {
        return getRegistryLookup();
    }
}
