/*
 * Manages the live side of a buried-supplies search. activate stores a BuriedMissionRun and places
 * a quest satchel, under a per-mission lease, at a target chosen from the site. collect restores
 * the satchel cell and marks the fetch done, while finish and retryCleanup restore the leased
 * blocks before forgetting the run. target, showRing and describe read the run's current ring for
 * the player. The player-facing methods check the private current guard, and the lease string ties
 * placement, snapshot lookup and restoration together.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

/** Owns the generic live satchel for an accepted buried-supplies search. */
public final class BuriedMissionService {
    /**
     * One shared block service places and restores the satchel by its lease key.
     */
    private static final TemporaryBlockStateService BLOCKS = new TemporaryBlockStateService();

    private BuriedMissionService() {
    }

    public static MissionPropertyResetService.ResetResult reset(
            final ServerPlayer player,
            final TraderMissionSavedData.ActiveMission mission,
            final MissionPropertyResetService service,
            final MissionPropertyResetService.PreparedReset reset
    ) {
        // Other mission types reset directly, without a buried soil scope.
        if (!BuriedMissionRun.TYPE.equals(mission.type())) {
            return service.execute(player.level(), reset);
        }
        final BuriedSearchSite site = BuriedSearchSite.from(reset.poi());
        // A POI with no buried site yields a failed result with zero counts, and no reset is run.
        if (site == null) {
            return new MissionPropertyResetService.ResetResult(false, 0, 0, false);
        }
        // The scope stays open for the whole reset and is closed afterwards; a successful reset
        // whose scope is no longer current is reported as failed but keeps its counts.
        try (BuriedSoilOrigins.Reset scope = BuriedSoilOrigins.begin(player, mission, reset, site)) {
            final MissionPropertyResetService.ResetResult result =
                    service.execute(player.level(), reset);
            return result.success() && !scope.current()
                    ? new MissionPropertyResetService.ResetResult(
                    false,
                    result.clearedBlocks(),
                    result.placedParts(),
                    result.missionLootContextStarted()
            )
                    : result;
        }
    }

    public static boolean activate(
            final ServerPlayer player,
            final TraderMissionSavedData.ActiveMission mission,
            final PoiRecord record
    ) {
        final BuriedSearchSite site = BuriedSearchSite.from(record);
        final ServerLevel level = player.level();
        // The POI's dimension must match the level the player is in.
        if (site == null || !current(player, mission)
                || !record.dimension().equals(level.dimension().identifier().toString())) {
            return false;
        }
        if (!SettlementIndexSavedData.get(level.getServer())
                .ownsObjectiveLease(mission.poiUuid(), mission.missionUuid())) {
            return false;
        }
        if (site.wilderness()) {
            return activateWilderness(player, mission, record, site);
        }
        // A non-wilderness target qualifies only if it and the two cells above it all carry soil
        // origins for this mission and this player whose block type still matches.
        final List<BlockPos> targets = site.targets().stream()
                .filter(position -> {
                    for (int dy = 0; dy < 3; dy++) {
                        final BlockPos cell = position.above(dy);
                        final BuriedSoilChunkData.Origin origin = BuriedSoilOrigins.at(level, cell);
                        if (origin == null || !origin.missionId().equals(mission.missionUuid())
                                || !origin.ownerId().equals(player.getUUID())
                                || !origin.block().equals(BuriedSoilOrigins.block(level.getBlockState(cell)))) {
                            return false;
                        }
                    }
                    return true;
                })
                .toList();
        if (targets.isEmpty() || !current(player, mission)) {
            return false;
        }
        // The index comes from a name-based UUID built from a fixed prefix and the mission UUID,
        // so the same mission with the same candidate list always picks the same target; floorMod
        // keeps the index non-negative when the bits are negative.
        final BlockPos target = targets.get((int) Math.floorMod(
                UUID.nameUUIDFromBytes((
                                "dtc-buried-target-1:" + mission.missionUuid()
                        ).getBytes(StandardCharsets.UTF_8))
                        .getLeastSignificantBits(),
                targets.size()
        ));
        // The run constructor throws if the chosen target is not two blocks below the site center
        // or lies outside 1 to 3 blocks horizontally.
        final BuriedMissionRun run = new BuriedMissionRun(
                mission.missionUuid(),
                player.getUUID(),
                record.poiUuid(),
                record.dimension(),
                cell(site.center()),
                cell(target),
                List.of(),
                List.of()
        );
        // The run is recorded first; a false result from the placement or the checks after it does
        // not undo that record here.
        if (!TraderMissionSavedData.get(level.getServer()).beginBuriedSearch(mission, run)) {
            return false;
        }
        // Success needs the placement, a player who still passes current, and the satchel block
        // actually present at the target.
        return BLOCKS.place(
                level,
                target,
                RuntimeBlocks.QUEST_SATCHEL.get().defaultBlockState(),
                lease(run)
        )
                && current(player, mission)
                && level.getBlockState(target).is(RuntimeBlocks.QUEST_SATCHEL.get());
    }

    public static boolean collect(
            final ServerPlayer player,
            final TraderMissionSavedData.ActiveMission mission,
            final BlockPos position
    ) {
        // Collection is refused outside the objective phase and once the fetch is done.
        if (!current(player, mission)
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || mission.fetchDone()) {
            return false;
        }
        final TraderMissionSavedData data = TraderMissionSavedData.get(player.level().getServer());
        final BuriedMissionRun run = data.buriedSearch(mission.missionUuid());
        // Only the run's target cell counts.
        if (run == null || !cell(position).equals(run.target())) {
            return false;
        }
        final SettlementIndexSavedData index = SettlementIndexSavedData.get(player.level().getServer());
        final StoredBlockSnapshot snapshot = index.blockSnapshot(lease(run)).orElse(null);
        // The lease must still belong to this mission, and its stored snapshot must sit at this
        // exact position with the satchel still in place.
        if (!index.ownsObjectiveLease(mission.poiUuid(), mission.missionUuid()) || snapshot == null
                || !snapshot.position().equals(WorldPoint.of(player.level(), position))
                || !player.level().getBlockState(position).is(RuntimeBlocks.QUEST_SATCHEL.get())) {
            return false;
        }
        // The restore runs first; the fetch is marked done only if the player still passes current
        // and the stored run is the same object afterwards.
        return BLOCKS.restore(player.level(), lease(run))
                && current(player, mission)
                && data.buriedSearch(mission.missionUuid()) == run
                && data.markFetchDone(player.getUUID(), mission.missionUuid());
    }

    public static boolean finish(
            final ServerLevel level,
            final TraderMissionSavedData.ActiveMission mission
    ) {
        // Missions of another type, and buried missions with no stored run, have nothing to clean
        // up.
        if (!BuriedMissionRun.TYPE.equals(mission.type())) {
            return true;
        }
        final TraderMissionSavedData data =
                TraderMissionSavedData.get(level.getServer());
        final BuriedMissionRun run = data.buriedSearch(mission.missionUuid());
        if (run == null) {
            return true;
        }
        // A failed restore keeps the run stored, so a later call can try again.
        if (!restoreRun(level, run)) {
            return false;
        }
        data.forgetBuriedSearch(run.missionId());
        return true;
    }

    public static boolean mayStart(
            final MinecraftServer server,
            final UUID poiId,
            final UUID missionId
    ) {
        // Blocks a start only when another mission already holds a run on the same POI; the same
        // mission may start again.
        return TraderMissionSavedData.get(server).buriedSearches().stream()
                .noneMatch(run -> run.poiId().equals(poiId) && !run.missionId().equals(missionId));
    }

    public static void retryCleanup(
            final MinecraftServer server,
            final TraderMissionSavedData data
    ) {
        for (final BuriedMissionRun run : data.buriedSearches()) {
            final TraderMissionSavedData.ActiveMission active = data.active(run.ownerId());
            // A run is orphaned when its owner has no active mission, a different one, or one in a
            // terminal phase.
            final boolean orphan = active == null || !active.missionUuid().equals(run.missionId())
                    || active.phase().terminal();
            // A still-active wilderness run is also cleaned up once its satchel has been fetched.
            final boolean wildernessDone = !orphan && active.fetchDone()
                    && BuriedSearchSite.wilderness(SettlementIndexSavedData.get(server).poi(run.poiId()).orElse(null));
            // Runs still in progress are skipped.
            if (!orphan && !wildernessDone) {
                continue;
            }
            // Only the first level whose dimension id matches is tried; a run whose dimension is
            // not among the server's levels stays stored.
            for (final ServerLevel level : server.getAllLevels()) {
                if (!run.dimension().equals(level.dimension().identifier().toString())) {
                    continue;
                }
                if (restoreRun(level, run)) {
                    // Only orphaned runs release the POI's objective lease; a fetched wilderness
                    // run keeps it.
                    if (orphan) {
                        SettlementIndexSavedData.get(server)
                                .release(run.poiId(), run.missionId());
                    }
                    // The run is forgotten only after a successful restore, so a failed one is
                    // retried on the next call.
                    data.forgetBuriedSearch(run.missionId());
                }
                break;
            }
        }
    }

    public static WorldPoint target(
            final ServerPlayer player,
            final TraderMissionSavedData.ActiveMission mission
    ) {
        // Returns null when the player fails the guard or the mission has no run.
        if (!current(player, mission)) {
            return null;
        }
        final BuriedMissionRun run = TraderMissionSavedData.get(player.level().getServer())
                .buriedSearch(mission.missionUuid());
        if (run == null) {
            return null;
        }
        final BuriedSupplySearch.Ring ring = run.ring();
        // Points one block above the center cell's height at the floored ring center; a ring
        // center of x 1.5 and z 1.0 gives x 1 and z 1.
        return new WorldPoint(
                run.dimension(),
                (int) Math.floor(ring.centerX()),
                run.center().y() + 1,
                (int) Math.floor(ring.centerZ())
        );
    }

    public static void showRing(
            final ServerPlayer player,
            final TraderMissionSavedData.ActiveMission mission
    ) {
        // Runs once every 20 player ticks, and only while the objective is active and not yet
        // fetched.
        if (player.tickCount % 20 != 0 || !current(player, mission)
                || mission.fetchDone()
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) {
            return;
        }
        final BuriedMissionRun run = TraderMissionSavedData.get(player.level().getServer())
                .buriedSearch(mission.missionUuid());
        if (run == null) {
            return;
        }
        final BuriedSupplySearch.Ring ring = run.ring();
        // Skips players more than 24 blocks, measured horizontally, from the ring center.
        if (Math.hypot(player.getX() - ring.centerX(), player.getZ() - ring.centerZ()) > 24.0) {
            return;
        }
        // Draws 24 single particles at 15-degree steps on the ring radius, just above the center
        // cell's height, sent to this player only.
        for (int index = 0; index < 24; index++) {
            final double angle = index * Math.PI / 12.0;
            player.level().sendParticles(
                    player,
                    ParticleTypes.END_ROD,
                    false,
                    false,
                    ring.centerX() + Math.cos(angle) * ring.radius(),
                    run.center().y() + 1.05,
                    ring.centerZ() + Math.sin(angle) * ring.radius(),
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }
    }

    static void describe(
            final ServerPlayer player,
            final BuriedMissionRun run
    ) {
        // The radius is truncated to an int; stage radii are whole numbers from 5 down to 1.
        player.sendOverlayMessage(Component.translatable(
                "message.b7_settlements.buried_search",
                (int) run.ring().radius(),
                run.stageEnds().size(),
                BuriedMissionRun.STAGES
        ));
    }

    /**
     * The same key places, looks up and restores the satchel block of one mission.
     */
    private static String lease(final BuriedMissionRun run) {
        return "buried:" + run.missionId();
    }

    private static BuriedSupplySearch.Cell cell(final BlockPos position) {
        return new BuriedSupplySearch.Cell(position.getX(), position.getY(), position.getZ());
    }

    private static boolean current(
            final ServerPlayer player,
            final TraderMissionSavedData.ActiveMission mission
    ) {
        final ServerLevel level = player.level();
        // Besides requiring a live, connected, non-spectator player without instant build on the
        // server thread, the mission must be the player's exact active mission object and must
        // target the player's current dimension.
        return level.getServer().isSameThread()
                && player.isAlive() && !player.isRemoved()
                && !player.hasDisconnected() && !player.isSpectator()
                && !player.getAbilities().instabuild
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && BuriedMissionRun.TYPE.equals(mission.type())
                && !mission.legacyContract()
                && mission.targetDimension().equals(level.dimension().identifier().toString())
                && TraderMissionSavedData.get(level.getServer()).active(player.getUUID()) == mission;
    }

    private static boolean activateWilderness(
            final ServerPlayer player,
            final TraderMissionSavedData.ActiveMission mission,
            final PoiRecord record,
            final BuriedSearchSite site
    ) {
        final ServerLevel level = player.level();
        // Uses the same seed as activate but picks from all site targets, without checking soil
        // origins.
        final UUID choiceSeed = UUID.nameUUIDFromBytes((
                "dtc-buried-target-1:" + mission.missionUuid()
        ).getBytes(StandardCharsets.UTF_8));
        final BlockPos target = site.targets().get((int) Math.floorMod(
                choiceSeed.getLeastSignificantBits(),
                site.targets().size()
        ));
        final BuriedMissionRun run = new BuriedMissionRun(
                mission.missionUuid(), player.getUUID(), record.poiUuid(), record.dimension(),
                cell(site.center()), cell(target), List.of(), List.of()
        );
        if (!TraderMissionSavedData.get(level.getServer()).beginBuriedSearch(mission, run)) {
            return false;
        }
        // The wilderness soil is claimed first, and the satchel is placed only if the claim
        // succeeds.
        return WildernessBuriedSoil.claim(
                        player, mission,
                        site,
                        () -> WildernessBuriedSites.safe(level, record)
                )
                && BLOCKS.place(level, target, RuntimeBlocks.QUEST_SATCHEL.get().defaultBlockState(),
                lease(run))
                && current(player, mission)
                && level.getBlockState(target).is(RuntimeBlocks.QUEST_SATCHEL.get());
    }

    private static boolean restoreRun(ServerLevel level, BuriedMissionRun run) {
        final PoiRecord record = SettlementIndexSavedData.get(level.getServer())
                .poi(run.poiId()).orElse(null);
        // Non-wilderness POIs are restored by lease alone. A wilderness POI, or one no longer in
        // the index, takes the wilderness path, where the satchel restore and then the soil
        // release must both succeed; the soil is released only after a successful restore.
        if (record != null && !BuriedSearchSite.wilderness(record)) {
            return BLOCKS.restore(level, lease(run));
        }
        return WildernessTemporaryBlocks.restore(
                        level,
                        lease(run),
                        RuntimeBlocks.QUEST_SATCHEL.get()
                )
                && WildernessBuriedSoil.release(level, run);
    }
}
