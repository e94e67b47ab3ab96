/*
 * Wraps one player block break in a thread-local frame so that a buried-search dig counts only
 * when the break is confirmed from start to end. destroy captures a Frame when the player,
 * mission, run and tagged soil all match, runs the wrapped break, and then asks the frame to
 * complete. While the break runs, replaced and then harvested must fire for the same position,
 * once each, with the captured state going to air. Any other sequence marks the frame invalid.
 * complete rechecks every condition before it swaps in an advanced run.
 */
package de.quavero.settlements.runtime.mission;

import de.morau.dtccore.api.CharacterProgressionApi;
import de.morau.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Ties one player block destruction to its confirmed removal and harvest before advancing the buried search. */
public final class BuriedDigScope {
    /**
     * Holds the frame of the outermost tracked destroy on this thread; while it is null, replaced
     * and harvested ignore their calls.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private BuriedDigScope() {
    }

    public static boolean destroy(
            final ServerPlayer player,
            final ServerLevel level,
            final BlockPos position,
            final BooleanSupplier original
    ) {
        // A destroy nested inside another one spoils the outer dig: the outer frame is invalidated
        // and the inner call tracks nothing.
        final Frame parent = ACTIVE.get();
        if (parent != null) {
            parent.invalid = true;
        }
        final Frame created = parent == null ? capture(player, level, position) : null;
        // With no frame the slot is cleared rather than left holding the parent, so hooks fired by
        // a nested break cannot touch the outer frame.
        if (created == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(created);
        }
        try {
            final boolean broken = original.getAsBoolean();
            // Only a break that the wrapped action reports as successful is offered to complete; a
            // false result leaves the run unchanged.
            if (broken && created != null) {
                created.complete();
            }
            return broken;
        } finally {
            // Restores the previous slot even when the wrapped action throws, so a later destroy
            // on this thread never sees a stale frame.
            if (parent == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(parent);
            }
        }
    }

    private static Frame capture(final ServerPlayer player, final ServerLevel level, final BlockPos raw) {
        // Returns null for off-thread calls or a player in another level, which makes destroy run
        // the break untracked.
        if (!level.getServer().isSameThread() || player.level() != level) {
            return null;
        }
        final TraderMissionSavedData data = TraderMissionSavedData.get(level.getServer());
        final TraderMissionSavedData.ActiveMission mission = data.active(player.getUUID());
        // Only a non-legacy buried mission in its objective phase, whose satchel has not been
        // fetched yet, can be advanced by digging.
        if (mission == null || mission.legacyContract()
                || !BuriedMissionRun.TYPE.equals(mission.type())
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || mission.fetchDone()) {
            return null;
        }
        final BuriedMissionRun run = data.buriedSearch(mission.missionUuid());
        final BuriedSoilChunkData.Origin origin = BuriedSoilOrigins.at(level, raw);
        // The block must be soil tagged for this mission and this player, in the run's dimension,
        // and still of the block type recorded in its origin.
        if (run == null || origin == null
                || !origin.missionId().equals(run.missionId())
                || !origin.ownerId().equals(player.getUUID())
                || !run.dimension().equals(level.dimension().identifier().toString())
                || !origin.block().equals(BuriedSoilOrigins.block(level.getBlockState(raw)))) {
            return null;
        }
        final Frame frame = new Frame(
                player,
                level,
                raw.immutable(),
                data,
                mission,
                run,
                origin,
                level.getBlockState(raw)
        );
        // Runs the full current check once up front, so a frame that already fails it is never
        // installed.
        return frame.current() ? frame : null;
    }

    static void replaced(
            final ServerLevel level,
            final BlockPos position,
            final BlockState before,
            final BlockState after
    ) {
        final Frame frame = ACTIVE.get();
        // Hooks for other levels or positions are ignored, and so are hooks with no tracked dig;
        // levels are compared by identity.
        if (frame == null || frame.level != level || !frame.position.equals(position)) {
            return;
        }
        // Exactly one change is accepted: the very state object captured at the start going to
        // air. A second change, a different prior state or a non-air result invalidates the dig.
        if (!frame.changed && before == frame.state && after.isAir()) {
            frame.changed = true;
        } else {
            frame.invalid = true;
        }
    }

    public static void harvested(
            final Level level,
            final Player player,
            final BlockPos position,
            final BlockState state
    ) {
        final Frame frame = ACTIVE.get();
        // Beyond level and position, the hook must report the same player object that started the
        // dig.
        if (frame == null || frame.level != level || frame.player != player
                || !frame.position.equals(position)) {
            return;
        }
        // The harvest must follow the air replacement, happen only once, and report the captured
        // state instance; otherwise the dig is void.
        if (!frame.changed || frame.harvested || state != frame.state) {
            frame.invalid = true;
        } else {
            frame.harvested = true;
        }
    }

    /**
     * Snapshot of one tracked dig plus three flags set by the hooks; complete acts only when
     * changed and harvested are set.
     */
    private static final class Frame {
        final ServerPlayer player;
        final ServerLevel level;
        final BlockPos position;
        final TraderMissionSavedData data;
        final TraderMissionSavedData.ActiveMission mission;
        final BuriedMissionRun run;
        final BuriedSoilChunkData.Origin origin;
        final BlockState state;
        /**
         * Connection and tick count are kept so that current rejects a reconnect, or any tick
         * passing, between capture and completion.
         */
        final ServerGamePacketListenerImpl connection;
        final int tick;
        boolean changed;
        boolean harvested;
        boolean invalid;

        Frame(
                final ServerPlayer player,
                final ServerLevel level,
                final BlockPos position,
                final TraderMissionSavedData data,
                final TraderMissionSavedData.ActiveMission mission,
                final BuriedMissionRun run,
                final BuriedSoilChunkData.Origin origin,
                final BlockState state
        ) {
            this.player = player;
            this.level = level;
            this.position = position;
            this.data = data;
            this.mission = mission;
            this.run = run;
            this.origin = origin;
            this.state = state;
            this.connection = player.connection;
            this.tick = player.tickCount;
        }

        /**
         * Every comparison here is by identity, so a replaced mission, run, connection or player
         * object breaks the frame even if it holds equal data; spectators and instant-build
         * players are excluded.
         */
        boolean current() {
            return !invalid && level.getServer().isSameThread()
                    && player.level() == level && player.connection == connection
                    && player.tickCount == tick && player.isAlive() && !player.isRemoved()
                    && !player.hasDisconnected() && !player.isSpectator()
                    && !player.getAbilities().instabuild
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && data.active(player.getUUID()) == mission
                    && data.buriedSearch(run.missionId()) == run
                    && SettlementIndexSavedData.get(level.getServer())
                    .ownsObjectiveLease(mission.poiUuid(), mission.missionUuid());
        }

        void complete() {
            // The block must still be air at completion, not only when the replacement hook saw
            // it.
            if (!current() || !changed || !harvested || !level.getBlockState(position).isAir()) {
                return;
            }
            int rank = 0;
            try {
                // The rank is read twice, with current rechecked after each read, and is used only
                // if both reads are equal; otherwise it stays 0, which digsPerReduction turns into
                // the slowest rate of 10 digs per stage.
                final Optional<CharacterSkillRanks.Snapshot> firstSnapshot =
                        CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
                if (!current()) {
                    return;
                }
                final Optional<CharacterSkillRanks.Snapshot> secondSnapshot =
                        CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
                if (!current()) {
                    return;
                }
                if (firstSnapshot.equals(secondSnapshot)) {
                    rank = firstSnapshot
                            .map(value -> value.rank(CharacterSkillRanks.Role.BURIED_CLUES))
                            .orElse(0);
                }
            } catch (final RuntimeException progressionUnavailable) {
                // A progression lookup that throws leaves the rank at 0 instead of aborting the
                // dig.
                rank = 0;
            }
            // Rechecked because the progression calls ran after the previous check.
            if (!current() || !level.getBlockState(position).isAir()) {
                return;
            }
            // afterConfirmedDig returns the same run when the cell is not acceptable, so the
            // identity test below tells whether anything changed.
            final BuriedMissionRun next = run.afterConfirmedDig(
                    new BuriedSupplySearch.Cell(position.getX(), position.getY(), position.getZ()),
                    rank
            );
            // The ring message and radar update go out only when advanceBuriedSearch actually
            // swapped in the new run.
            if (next != run && data.advanceBuriedSearch(mission, run, next)) {
                BuriedMissionService.describe(player, next);
                DtcSettlements.radar().send(player, false);
            }
        }
    }
}
