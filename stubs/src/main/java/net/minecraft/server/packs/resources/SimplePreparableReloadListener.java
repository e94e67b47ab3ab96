// Stand-in for the game's class (see README: stubs/): a reload listener that prepares a value off-thread and applies it.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final CompletableFuture<Void> reload(SharedState currentReload, Executor taskExecutor,
                                                PreparationBarrier barrier, Executor reloadExecutor) {
        ResourceManager manager = currentReload.resourceManager();
        // Always hands ProfilerFiller.EMPTY to prepare and apply, where the game passes its active
        // profiler.
        return CompletableFuture.supplyAsync(() -> prepare(manager, ProfilerFiller.EMPTY), taskExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(prepared -> apply(prepared, manager, ProfilerFiller.EMPTY), reloadExecutor);
    }

    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);
}
