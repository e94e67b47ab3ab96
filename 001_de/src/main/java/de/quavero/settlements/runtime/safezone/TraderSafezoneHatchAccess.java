/*
 * Decides whether a trader bunker hatch may be toggled and lets server-side egress toggles pass
 * the block. allowsToggle is the guard that registerSurvivalGuard hands to the bunker door API by
 * reflection. It asks lockedSite, which resolves the hatch's settlement binding or, without one,
 * the settlement index. egressToggle sets a per-thread scope around a native toggle so the guard
 * admits that exact level and position while the action runs. All entry points require the server
 * thread.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.TraderIdentity;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/** Player gate for trader bunker hatches plus optional Survival toggle-guard registration. */
public final class TraderSafezoneHatchAccess {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Registry id a block must have for lockedSite to treat it as a guarded hatch; any other block
     * at the position is never locked.
     */
    static final String CLASSIC_HATCH = "b7_furniture:bunker_hatch_classic";
    /**
     * Per-thread marker that is set only while egressToggle runs its action, so allowsToggle
     * admits that one level and position even when a site would lock it.
     */
    private static final ThreadLocal<ToggleScope> EGRESS = new ThreadLocal<>();

    private TraderSafezoneHatchAccess() {}

    /**
     * Looks up the bunker door access class by name and passes it allowsToggle as a guard under
     * the trader hatch id. A missing class only logs, which leaves the interaction lock as the
     * only gate. A class that is present but lacks the method or fails to link raises
     * IllegalStateException.
     */
    public static void registerSurvivalGuard() {
        try {
            Class<?> access = Class.forName("de.calsator.deko.bunker.BunkerDoorAccess");
            BiPredicate<ServerLevel, BlockPos> guard = TraderSafezoneHatchAccess::allowsToggle;
            access.getMethod("registerToggleGuard", String.class, BiPredicate.class)
                    .invoke(null, "b7_settlements:trader_hatch", guard);
            LOGGER.info("Trader bunker hatch guard registered with Survival");
        } catch (ClassNotFoundException absent) {
            LOGGER.info("Survival hatch guard API absent; player interaction lock only");
        } catch (ReflectiveOperationException | LinkageError brokenApi) {
            throw new IllegalStateException("Survival bunker hatch guard registration failed", brokenApi);
        }
    }

    /** Allows the toggle inside a matching egress scope or when no site locks the hatch; never loads a chunk. */
    public static boolean allowsToggle(ServerLevel level, BlockPos position) {
        requireThread(level);
        ToggleScope scope = EGRESS.get();
        // && binds tighter than ||, so a matching egress scope is enough on its own. Otherwise the
        // toggle is allowed exactly when lockedSite finds no site.
        return scope != null && scope.level == level && scope.position.equals(position)
                || lockedSite(level, position).isEmpty();
    }

    /**
     * Returns the settlement that currently keeps the hatch shut, or empty when nothing does.
     */
    static Optional<UUID> lockedSite(ServerLevel level, BlockPos position) {
        requireThread(level);
        // getChunkNow returns null rather than loading the chunk, and an unloaded chunk counts as
        // unlocked. The shift turns block coordinates into chunk coordinates: x = -1 gives chunk
        // -1, and x = 33 gives chunk 2.
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
        if (chunk == null) return Optional.empty();
        if (!BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(position).getBlock()).toString()
                .equals(CLASSIC_HATCH)) return Optional.empty();
        Optional<TraderSafezoneSavedData.View> binding =
                TraderSafezoneService.hatchState(level, position);
        if (binding.isPresent()) {
            TraderSafezoneSavedData.View view = binding.get();
            Entity entity = level.getEntity(TraderIdentity.entityUuid(view.settlementUuid()));
            // The bound trader counts as arrived only if it is a live villager that has been added
            // to the level, has AI off, carries the expected identity tags and stands exactly on
            // the canonical anchor.
            boolean arrived = entity instanceof Villager trader && trader.isAlive() && !trader.isRemoved()
                    && Bruecke2.isAddedToLevel(trader) && trader.isNoAi()
                    && TraderIdentity.isExpected(trader.getUUID(), trader.entityTags())
                    && trader.blockPosition().equals(view.canonicalTraderAnchor());
            return mayOpen(view.phase(), view.releasedTrader(),
                    TraderSafezoneEgress.ownsHatch(level.getServer(), view.settlementUuid()), arrived)
                    ? Optional.empty() : Optional.of(view.settlementUuid());
        }
        // With no hatch binding, a settlement whose bounds hold the position and that still misses
        // a required binding locks the hatch, and the first such site is returned.
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        return index.findSettlements(level.dimension().identifier().toString(), position, 0).stream()
                .filter(site -> site.worldBounds().contains(position))
                .map(site -> site.settlementUuid())
                .filter(site -> TraderSafezoneService.missingRequiredBinding(level.getServer(), site))
                .findFirst();
    }

    /**
     * All four conditions must hold. A secured, released site stays shut while egress owns the
     * hatch or while the canonical trader is absent.
     */
    static boolean mayOpen(TraderSafezonePhase phase, boolean released,
                           boolean egressOwnsHatch, boolean canonicalTraderPresent) {
        return phase == TraderSafezonePhase.SECURED && released && !egressOwnsHatch
                && canonicalTraderPresent;
    }

    /**
     * Runs the native toggle inside an egress scope for this level and position, so the registered
     * guard admits it. The earlier scope is restored afterwards, even when the action throws,
     * which keeps nested calls correct. The position is stored immutable so that a mutable
     * BlockPos the caller reuses cannot shift the scope.
     */
    static boolean egressToggle(ServerLevel level, BlockPos position, NativeToggle action)
            throws ReflectiveOperationException {
        requireThread(level);
        ToggleScope previous = EGRESS.get();
        EGRESS.set(new ToggleScope(level, position.immutable()));
        try {
            return action.run();
        } finally {
            if (previous == null) EGRESS.remove();
            else EGRESS.set(previous);
        }
    }

    @FunctionalInterface
    interface NativeToggle {
        boolean run() throws ReflectiveOperationException;
    }

    /**
     * The thread-local scope and the chunk lookups assume the server thread, so a call from any
     * other thread fails at once.
     */
    private static void requireThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("hatch access requires server thread");
        }
    }

    private record ToggleScope(ServerLevel level, BlockPos position) {}
}
