/*
 * Builds a fresh runtime asset reload listener for each reload, bound to compatibility data
 * captured from the registry lookup available when that reload starts, and hands the whole reload
 * to it.
 */
package de.quavero.settlements.runtime.asset;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.resource.ContextAwareReloadListener;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Reloads the runtime asset catalog bound to the compatibility captured from the current registry lookup. */
public final class ContextAwareRuntimeAssetReloadListener extends ContextAwareReloadListener {
    @Override
    public CompletableFuture<Void> reload(
            PreparableReloadListener.SharedState currentReload,
            Executor taskExecutor,
            PreparableReloadListener.PreparationBarrier preparationBarrier,
            Executor reloadExecutor
    ) {
        // A new delegate is created on every call, so nothing carries over between reloads.
        RuntimeAssetReloadListener delegate = new RuntimeAssetReloadListener(
                RuntimeCatalogCompatibility.capture(Bruecke2.registryLookup(this)));
        // All four reload arguments pass through unchanged, and the delegate's future is returned
        // as is.
        return delegate.reload(
                currentReload, taskExecutor, preparationBarrier, reloadExecutor);
    }
}
