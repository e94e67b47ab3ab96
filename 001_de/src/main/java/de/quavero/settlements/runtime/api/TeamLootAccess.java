/*
 * Builds a loot quote for a player from the player's own ranks and those of teammates. capture
 * records the player's frame together with a personal search-rank Selection. quote collects
 * teammates on the same level whose frames are current and hands their ids to TeamLootRead. It
 * also passes a guard that rechecks every frame, a batch skill-rank provider and the personal rank
 * as a fallback. A Frame goes stale when the player's connection, team, game time, tick count or
 * position changes, so capture and quote must run on the server thread within the same game tick.
 */
package de.quavero.settlements.runtime.api;

import de.morau.dtccore.api.CharacterProgressionApi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

final class TeamLootAccess {
    private TeamLootAccess() {}

    static Selection capture(ServerPlayer player) {
        return new Selection(new Frame(player, player.level()), SearchMethodAccess.capture(player));
    }
    record Selection(Frame owner, SearchMethodAccess.Selection personal) {
        TeamLootRead.Quote quote() {
            ArrayList<Frame> frames = new ArrayList<>();
            frames.add(owner);
            // Teammates are gathered only when the owner is still current and on a team; otherwise
            // the list holds only the owner.
            if (owner.current() && owner.team != null) {
                for (ServerPlayer candidate
                        : List.copyOf(owner.level.getServer().getPlayerList().getPlayers())) {
                    // Teams are compared by identity, so a teammate counts only if it holds the
                    // same PlayerTeam instance as the owner's frame.
                    if (candidate == owner.player || candidate.level() != owner.level
                            || candidate.getTeam() != owner.team) continue;
                    // A fresh frame is checked at once, which mainly drops dead, removed,
                    // spectator, instabuild or disconnected players.
                    Frame frame = new Frame(candidate, owner.level);
                    if (frame.current()) frames.add(frame);
                }
            }
            List<UUID> ids = frames.stream().map(f -> f.player.getUUID()).toList();
            // The guard fails if any frame has gone stale or its team differs from the owner's
            // captured team, which voids the batch result.
            return TeamLootRead.read(owner.player.getUUID(), ids,
                    () -> frames.stream().allMatch(f -> f.current() && f.team == owner.team),
                    () -> CharacterProgressionApi.skillRanksBatchSnapshot(owner.level.getServer(), ids),
                    personal::rank);
        }
    }
    private static final class Frame {
        final ServerPlayer player;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final PlayerTeam team;
        /**
         * tick is the level's game time and playerTick the player's own counter; both must still
         * match for current() to hold.
         */
        final long tick;
        final int playerTick;
        final Vec3 position;
        Frame(ServerPlayer player, ServerLevel level) {
            this.player = player;
            this.level = level;
            this.connection = player.connection;
            this.team = player.getTeam();
            this.tick = level.getGameTime();
            this.playerTick = player.tickCount;
            this.position = player.position();
        }
        boolean current() {
            // Position is compared exactly, so any movement since the frame was taken makes it
            // stale.
            return level.getServer().isSameThread() && player.level() == level
                    && player.connection == connection && connection != null
                    && !player.hasDisconnected() && player.tickCount == playerTick
                    && level.getGameTime() == tick && player.position().equals(position)
                    && player.getTeam() == team
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                    && !player.getAbilities().instabuild;
        }
    }
}
