/*
 * Forwards server lifecycle callbacks from specific loader call sites into the v9 lifecycle and
 * the V10 pilot-region authority. Most hooks first use a stack walk to check that their immediate
 * caller is one exact class, and throw otherwise. The level-load hook instead checks that it runs
 * inside a LevelEvent.Load constructor reached from MinecraftServer.createLevels, and silently
 * returns when it does not. The reload hooks ask the authority whether a live reload is rejected,
 * then turn a rejection into a failed future or into a failure message on the command source. All
 * state lives in the called authorities; the class itself holds only a shared StackWalker.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.brigadier.context.CommandContext;

import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import de.quavero.settlements.runtime.worldgen.authority.DtcRuntimeContextActivation;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.v10.V10LiveReloadRejectedException;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

/**
 * Loader-edge callbacks for the v9 load/generation contour.
 *
 * <p>Hooks guarded by {@code requireExactCaller} reject any caller other than
 * the expected loader class before touching the server or authority objects.
 */
public final class V9RuntimeLoadGenerationLoaderHooks {
    /**
     * Class references are retained because both stack checks compare frame classes by identity,
     * and StackWalker only exposes declaring classes when created with RETAIN_CLASS_REFERENCE.
     */
    private static final StackWalker STACK_WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private V9RuntimeLoadGenerationLoaderHooks() {
    }

    public static void afterComponentsAndStaticRegistryTags(
            ReloadableServerResources resources) {
        requireExactCaller(ReloadableServerResources.class);
        V9RuntimeLoadGenerationLifecycle.onReloadApplyTail(resources);
    }

    public static void afterServerAboutToStart(MinecraftServer server) {
        requireExactCaller(ServerLifecycleHooks.class);
        V9RuntimeLoadGenerationLifecycle.onInitialModifierTail(server);
    }

    /**
     * Publishes a server level to the V10 authority when it is reached from the
     * {@code LevelEvent.Load} constructor during {@code MinecraftServer.createLevels},
     * on the server thread, and the level is the one registered for its dimension.
     *
     * <p>A level using the V10 chunk generator must publish as ready, otherwise
     * loading fails.
     */
    public static void beforeLevelLoadEvent(LevelAccessor level) {
        // The cheap type test runs first, so the stack walk happens only for server levels. Any
        // other accessor, or a load not reached through createLevels, is ignored rather than
        // rejected.
        if (!(level instanceof ServerLevel serverLevel)
                || !hasExactInitialLevelProvenance()) {
            return;
        }
        MinecraftServer server = serverLevel.getServer();
        // Publishing is limited to the server thread and to the instance the server has registered
        // for that dimension. For example, a ServerLevel whose dimension maps to a different
        // instance in the server is skipped.
        if (server == null || !server.isSameThread()
                || server.getLevel(serverLevel.dimension()) != serverLevel) {
            return;
        }
        V10PilotRegionAuthority.CaptureSummary result =
                V10PilotRegionAuthority.publishRegisteredLevel(serverLevel);
        // Publication happens for every qualifying level, but a non-READY status is only fatal
        // when the level's generator is the V10 one. Other generators continue with whatever
        // status was returned.
        boolean selectedV10 = serverLevel.getChunkSource().getGenerator()
                instanceof DtcCityWorldV10ChunkGenerator;
        if (selectedV10 && result.status()
                != V10PilotRegionAuthority.Status.READY) {
            throw new IllegalStateException(
                    "V10 level-bound publication failed before LevelEvent.Load: "
                            + result.status() + "/" + result.reason()
                            + " " + result.detail());
        }
        // Pinning runs after publication, and only for levels the activation reports as needing a
        // pinned context.
        if (DtcRuntimeContextActivation.requiresPinnedContext(serverLevel)) {
            PinnedWorldgenContexts.get().pinCurrent(serverLevel);
        }
    }

    /**
     * Requires the V10 authority to be ready before the server prepares its
     * levels.
     */
    public static void beforePrepareLevels(MinecraftServer server) {
        requireExactCaller(MinecraftServer.class);
        V10PilotRegionAuthority.requireReadyAtPrepareLevels(server);
    }

    /**
     * Returns a failed future when a live reload is rejected, otherwise
     * {@code null} so the reload proceeds.
     */
    public static CompletableFuture<Void> beforeServerReloadResources(
            MinecraftServer server) {
        requireExactCaller(MinecraftServer.class);
        Optional<V10LiveReloadRejectedException> rejection =
                V10PilotRegionAuthority.rejectLiveReloadIfFrozen(server);
        // The explicit type witness types the mapped failed future as CompletableFuture<Void>, so
        // orElse(null) compiles.
        return rejection
                .<CompletableFuture<Void>>map(CompletableFuture::failedFuture)
                .orElse(null);
    }

    public static boolean beforeServerReloadCommand(
            CommandContext<CommandSourceStack> context) {
        requireExactCaller(ReloadCommand.class);
        // A missing context or source is treated as a programming error rather than as a reason to
        // allow the reload.
        if (context == null || context.getSource() == null) {
            throw new IllegalStateException("server reload command context is required");
        }
        MinecraftServer server = context.getSource().getServer();
        Optional<V10LiveReloadRejectedException> rejection =
                V10PilotRegionAuthority.rejectLiveReloadIfFrozen(server);
        // False lets the command continue. True is returned only after the rejection message has
        // been sent to the command's source.
        if (rejection.isEmpty()) {
            return false;
        }
        // orElseThrow cannot throw here because the empty case has already returned above.
        V10LiveReloadRejectedException failure = rejection.orElseThrow();
        context.getSource().sendFailure(
                Component.literal(failure.getMessage()));
        return true;
    }

    private static boolean hasExactInitialLevelProvenance() {
        // Frames arrive innermost first, so the LevelEvent.Load constructor must be found before
        // any createLevels frame. A createLevels frame seen earlier than the constructor does not
        // count.
        return STACK_WALKER.walk(frames -> {
            boolean loadConstructorSeen = false;
            for (StackWalker.StackFrame frame : frames.toList()) {
                if (!loadConstructorSeen
                        && frame.getDeclaringClass() == LevelEvent.Load.class
                        && frame.getMethodName().equals("<init>")) {
                    loadConstructorSeen = true;
                    continue;
                }
                if (loadConstructorSeen
                        && frame.getDeclaringClass() == MinecraftServer.class
                        && frame.getMethodName().equals("createLevels")) {
                    // The first createLevels frame after the constructor settles the check, and
                    // frames further out are not examined.
                    return true;
                }
            }
            return false;
        });
    }

    private static void requireExactCaller(Class<?> expectedCaller) {
        // Frames from this class, including requireExactCaller and the public hook, are dropped,
        // so the first remaining frame is the hook's direct caller. An empty remainder yields
        // null, which never equals the expected class.
        Class<?> caller = STACK_WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .dropWhile(type -> type == V9RuntimeLoadGenerationLoaderHooks.class)
                .findFirst()
                .orElse(null));
        // Comparison is by class identity, so a call arriving from any class other than the exact
        // expected one fails.
        if (caller != expectedCaller) {
            throw new IllegalStateException(
                    "V10 runtime load-generation tail may only run from "
                            + "its exact loader hook");
        }
    }
}
