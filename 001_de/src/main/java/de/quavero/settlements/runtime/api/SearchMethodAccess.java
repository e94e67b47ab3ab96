/*
 * Reads a player's search-method skill rank from character progression data. capture records the
 * player's level, connection and tick count in a Selection. Selection.rank compares those against
 * the live player and passes the check to read. read checks the guard, takes two snapshots with a
 * guard check between them, and returns a rank only when both snapshots agree. A thread-local
 * marker makes a nested call on the same thread return 0 and also voids the outer call.
 */
package de.quavero.settlements.runtime.api;

import de.morau.dtccore.api.CharacterProgressionApi;
import de.morau.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

final class SearchMethodAccess {
    /**
     * Holds the read in progress on this thread; a nested read finds it, marks it invalid so the
     * outer read returns 0, and returns 0 itself.
     */
    private static final ThreadLocal<Read> READING = new ThreadLocal<>();
    private SearchMethodAccess() {}

    static Selection capture(ServerPlayer player) {
        return new Selection(player, player.level(), player.connection, player.tickCount);
    }
    record Selection(ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl connection, int tick) {
        int rank() {
            MinecraftServer server = level.getServer();
            // The guard fails once the player's tick count moves, so a Selection only yields a
            // rank within the tick it was captured; spectators and instabuild players always get
            // 0.
            return read(() -> server.isSameThread() && player.level() == level && player.connection == connection
                    && player.tickCount == tick && server.getPlayerList().getPlayer(player.getUUID()) == player
                    && player.isAlive() && !player.isRemoved() && !player.hasDisconnected()
                    && !player.isSpectator() && !player.getAbilities().instabuild,
                () -> CharacterProgressionApi.skillRanksSnapshot(server, player.getUUID()));
        }
    }
    static int read(BooleanSupplier current,
            Supplier<Optional<CharacterSkillRanks.Snapshot>> provider) {
        Read outer = READING.get();
        if (outer != null) {
            outer.invalid = true;
            return 0;
        }
        Read read = new Read();
        READING.set(read);
        try {
            if (!current.getAsBoolean()) return 0;
            Optional<CharacterSkillRanks.Snapshot> first = provider.get();
            // The guard is checked again between the two snapshot reads, and only equal snapshots
            // give a rank, so any change between the reads yields 0.
            if (read.invalid || !current.getAsBoolean()) return 0;
            Optional<CharacterSkillRanks.Snapshot> second = provider.get();
            return !read.invalid && current.getAsBoolean() && first.equals(second)
                    ? first.map(s -> s.rank(CharacterSkillRanks.Role.SEARCH_METHOD)).orElse(0) : 0;
        } catch (RuntimeException unavailable) {
            // Any runtime failure from the guard or the provider yields 0 rather than propagating.
            return 0;
        } finally {
            // Removing the marker in finally lets the next top-level call on this thread start
            // fresh even after an exception.
            READING.remove();
        }
    }
    private static final class Read { boolean invalid; }
}
