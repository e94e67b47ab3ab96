/*
 * Reads a player's skill-rank snapshot for trader pricing only while the player, trader, world,
 * menu and catalog bundle are exactly as they were when capture recorded them. capture stores that
 * state in a Context, and Context.read hands current() and a rank provider to observe. observe
 * checks current before, between and after two provider calls, and returns a snapshot only if both
 * calls agree. A thread-local marker rejects a nested read and invalidates the outer one, and
 * creative (instabuild) players always get an empty result.
 */
package de.quavero.settlements.runtime.economy;

import de.morau.dtccore.api.CharacterProgressionApi;
import de.morau.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;

/** Captures the trader-stage context and reads skill ranks only while that context stays current. */
final class TraderStageAccess {

    /**
     * The Read of the observe call running on this thread, or null when none is running.
     */
    private static final ThreadLocal<Read> READING = new ThreadLocal<>();

    private TraderStageAccess() {}

    static Context capture(ServerPlayer player, Villager trader,
            DtcRuntimeCatalogBundle bundle) {
        // Tick count, game time, clock, position, open menu and trader block position are
        // recorded, so any change makes current() false; the context therefore stays valid only
        // within the tick it was captured in.
        return new Context(player, trader, player.level(), player.connection, player.tickCount,
                player.level().getGameTime(), player.level().getOverworldClockTime(),
                player.position(), player.containerMenu, trader.blockPosition().immutable(),
                bundle, player.getAbilities().instabuild);
    }

    record Context(ServerPlayer player, Villager trader, ServerLevel level,
            ServerGamePacketListenerImpl connection, int tick, long gameTime, long clock,
            Vec3 playerPosition, AbstractContainerMenu menu, BlockPos position,
            DtcRuntimeCatalogBundle bundle, boolean instabuild) {

        /**
         * Must run on the server thread. Level, connection, player-list entry and trader entity
         * are compared by identity, while positions and times are compared by value.
         */
        boolean current() {
            MinecraftServer server = level.getServer();
            return server.isSameThread() && player.level() == level
                    && player.connection == connection && connection != null
                    && connection.player == player && !player.hasDisconnected()
                    && server.getPlayerList().getPlayer(player.getUUID()) == player
                    && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                    && player.tickCount == tick && level.getGameTime() == gameTime
                    && level.getOverworldClockTime() == clock
                    && player.position().equals(playerPosition) && player.containerMenu == menu
                    && player.getAbilities().instabuild == instabuild
                    && trader.level() == level && trader.isAlive() && !trader.isRemoved()
                    && level.getEntity(trader.getUUID()) == trader
                    && trader.blockPosition().equals(position)
                    && RuntimeCatalogContexts.get().require(level) == bundle;
        }

        Optional<CharacterSkillRanks.Snapshot> read() {
            // Instabuild players get an empty result without the progression API being called.
            return TraderStageAccess.observe(this::current, () -> instabuild
                    ? Optional.<CharacterSkillRanks.Snapshot>empty()
                    : CharacterProgressionApi.skillRanksSnapshot(
                            level.getServer(), player.getUUID()));
        }
    }

    static Optional<CharacterSkillRanks.Snapshot> observe(
            BooleanSupplier current, Supplier<Optional<CharacterSkillRanks.Snapshot>> provider) {
        // A nested read marks the outer read invalid, so the outer read fails at its next check as
        // well.
        Read parent = READING.get();
        if (parent != null) {
            parent.invalid = true;
            throw new IllegalStateException("Nested trader stage read");
        }
        Read read = new Read();
        READING.set(read);
        try {
            requireCurrent(current, read);
            Optional<CharacterSkillRanks.Snapshot> first;
            Optional<CharacterSkillRanks.Snapshot> second;
            try {
                // A null result throws a NullPointerException, which the catch below turns into an
                // empty result.
                first = Objects.requireNonNull(provider.get());
                requireCurrent(current, read);
                second = Objects.requireNonNull(provider.get());
            } catch (RuntimeException unavailable) {
                // An unavailable provider yields empty only if the context is still current;
                // otherwise requireCurrent throws.
                requireCurrent(current, read);
                return Optional.empty();
            }
            requireCurrent(current, read);
            // Two differing snapshots mean the ranks changed during the read, so nothing is
            // returned.
            return first.equals(second) ? first : Optional.empty();
        } finally {
            // Cleared even on exceptions, so the next read on this thread is not mistaken for a
            // nested one.
            READING.remove();
        }
    }

    private static void requireCurrent(BooleanSupplier current, Read read) {
        try {
            // The flag is checked again after current() because current() may itself trigger a
            // nested read that sets it.
            if (read.invalid || !current.getAsBoolean() || read.invalid) {
                read.invalid = true;
                throw new IllegalStateException("Trader stage context changed");
            }
        } catch (RuntimeException changed) {
            read.invalid = true;
            throw changed;
        }
    }

    private static final class Read {
        boolean invalid;
    }
}
