/*
 * Moves a mission quest through its phases with compare-and-set transitions in the settlement
 * index: offered, started, rally active, objective active, return required, then completed.
 * Failing or abandoning is possible from any non-terminal phase. Every transition succeeds only if
 * the stored phase equals the expected one. Completion and termination first restore the temporary
 * blocks leased for the mission and transition only if that restore succeeded, so a failed restore
 * leaves the phase unchanged.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class MissionLifecycleService {
    private final TemporaryBlockStateService temporaryBlocks;

    public MissionLifecycleService() {
        this(new TemporaryBlockStateService());
    }

    public MissionLifecycleService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    public Optional<MissionProgress> offer(ServerLevel level, UUID poiUuid, UUID questUuid, String capability) {
        return SettlementIndexSavedData.get(level.getServer()).offerMission(poiUuid, questUuid, capability);
    }

    public boolean start(ServerLevel level, UUID questUuid) {
        return transition(level, questUuid, MissionPhase.OFFERED, MissionPhase.STARTED);
    }

    public boolean activateRally(ServerLevel level, UUID questUuid) {
        return transition(level, questUuid, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE);
    }

    public boolean beginObjective(ServerLevel level, UUID questUuid) {
        return transition(level, questUuid, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE);
    }

    public boolean completeObjective(ServerLevel level, UUID questUuid) {
        return transition(level, questUuid, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.RETURN_REQUIRED);
    }

    public boolean claimCompletion(ServerLevel level, UUID questUuid) {
        return finish(level, questUuid, MissionPhase.RETURN_REQUIRED, MissionPhase.COMPLETED);
    }

    public boolean fail(ServerLevel level, UUID questUuid) {
        return terminate(level, questUuid, MissionPhase.FAILED);
    }

    public boolean abandon(ServerLevel level, UUID questUuid) {
        return terminate(level, questUuid, MissionPhase.ABANDONED);
    }

    /**
     * Restores the mission's temporary blocks without changing its phase. It requires the server
     * thread and a phase other than RETURN_REQUIRED or COMPLETED. The passed progress must also be
     * the very instance currently stored (reference equality), so a stale or replaced snapshot is
     * refused before any cleanup runs.
     */
    boolean preparePreEnrollmentAbandon(ServerLevel level, MissionProgress progress) {
        return level.getServer().isSameThread()
            && progress != null
            && progress.phase() != MissionPhase.RETURN_REQUIRED
            && progress.phase() != MissionPhase.COMPLETED
            && SettlementIndexSavedData.get(level.getServer())
                .missionProgress(progress.questUuid())
                .orElse(null) == progress
            && cleanup(level, progress.questUuid());
    }

    public Optional<MissionProgress> progress(ServerLevel level, UUID questUuid) {
        return SettlementIndexSavedData.get(level.getServer()).missionProgress(questUuid);
    }

    private boolean transition(ServerLevel level, UUID questUuid, MissionPhase expected, MissionPhase target) {
        return SettlementIndexSavedData.get(level.getServer()).transitionMission(questUuid, expected, target);
    }

    private boolean finish(ServerLevel level, UUID uuid, MissionPhase phase, MissionPhase target) {
        // Cleanup runs before the transition; if it fails, the phase stays RETURN_REQUIRED and
        // nothing is marked completed.
        if (!cleanup(level, uuid)) return false;
        return transition(level, uuid, phase, target);
    }

    private boolean terminate(ServerLevel level, UUID uuid, MissionPhase phase) {
        var data = SettlementIndexSavedData.get(level.getServer());
        // The source phase is read from the index, so termination works from any non-terminal
        // phase. Unknown quests and terminal missions return false without any cleanup.
        var progress = data.missionProgress(uuid).orElse(null);
        return progress != null
            && !progress.phase().terminal()
            && cleanup(level, uuid)
            && data.transitionMission(uuid, progress.phase(), phase);
    }

    private boolean cleanup(ServerLevel level, UUID uuid) {
        var data = SettlementIndexSavedData.get(level.getServer());
        // If the mission or its POI is missing, null is passed to the wilderness check. Wilderness
        // sites restore only the rally sign lease through WildernessTemporaryBlocks. Other sites
        // restore the rally sign lease and then the satchel lease through the shared service.
        if (BuriedSearchSite.wilderness(data.missionProgress(uuid).flatMap(mission -> data.poi(mission.poiUuid())).orElse(null))) {
            return WildernessTemporaryBlocks.restore(
                level, RallySignMissionService.leaseId(uuid), RuntimeBlocks.RALLY_SIGN.get());
        }
        // && short-circuits, so the satchel lease is not restored when the rally sign restore
        // fails.
        return temporaryBlocks.restore(level, RallySignMissionService.leaseId(uuid))
            && temporaryBlocks.restore(level, QuestSatchelMissionService.leaseId(uuid));
    }
}
