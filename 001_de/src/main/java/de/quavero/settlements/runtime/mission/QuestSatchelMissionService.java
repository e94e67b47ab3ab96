/*
 * Asks the settlement API to pick a fetch location for a mission and places a quest satchel there
 * as a temporary block leased to "fetch:" plus the mission UUID. Collecting or finishing the
 * mission restores the original block through that lease. The satchel's supply kind comes from the
 * mission type. activate must run before collect or finish, since both rely on the lease snapshot
 * that placement creates.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.QuestSupplyKind;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Anchor-specific quest-supply mission. */
public final class QuestSatchelMissionService {
    private final TemporaryBlockStateService temporaryBlocks;

    public QuestSatchelMissionService() { this(new TemporaryBlockStateService()); }

    public QuestSatchelMissionService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    /**
     * Overload that uses the "FETCH_SUPPLIES" mission type.
     */
    public Optional<FetchAssignment> activate(
            ServerLevel level,
            UUID poiUuid,
            UUID missionUuid,
            int missionLevel,
            Predicate<WorldFetchCandidate> currentlyValid
    ) {
        return activate(
                level,
                poiUuid,
                missionUuid,
                missionLevel,
                "FETCH_SUPPLIES",
                currentlyValid);
    }

    public Optional<FetchAssignment> activate(
            ServerLevel level,
            UUID poiUuid,
            UUID missionUuid,
            int missionLevel,
            String missionType,
            Predicate<WorldFetchCandidate> currentlyValid
    ) {
        SettlementApi api = DtcSettlementsApi.get(level.getServer());
        Objects.requireNonNull(currentlyValid, "currentlyValid");
        // A candidate is offered to the API only if it is in this dimension, its chunk is loaded
        // and its block is replaceable. The caller's predicate runs last, only for positions that
        // pass these checks.
        Predicate<WorldFetchCandidate> currentPhysicalState = candidate -> {
            WorldPoint candidateLocation = candidate.position();
            if (!candidateLocation.dimension().equals(level.dimension().identifier().toString())) {
                return false;
            }
            BlockPos blockPos = candidateLocation.blockPos();
            return level.hasChunkAt(blockPos)
                    && level.getBlockState(blockPos).canBeReplaced()
                    && currentlyValid.test(candidate);
        };
        Optional<FetchAssignment> selected = api.selectFetchCandidate(
                poiUuid,
                missionUuid,
                missionLevel,
                currentPhysicalState);
        if (selected.isEmpty()) return Optional.empty();

        FetchAssignment assignment = selected.get();
        WorldPoint location = assignment.position();
        // The chosen assignment's dimension is checked again before placing, since the API could
        // return a position in another dimension.
        if (!location.dimension().equals(level.dimension().identifier().toString())) {
            return Optional.empty();
        }
        boolean placed = temporaryBlocks.place(
                level,
                location.blockPos(),
                RuntimeBlocks.QUEST_SATCHEL.get().defaultBlockState()
                        .setValue(
                                RuntimeBlocks.QUEST_SUPPLY_KIND,
                                QuestSupplyKind.forMissionType(missionType)),
                leaseId(missionUuid));
        // A failed placement reports no assignment to the caller.
        return placed ? selected : Optional.empty();
    }


    public boolean collect(ServerLevel level, UUID poiUuid, UUID missionUuid) {
        var index = SettlementIndexSavedData.get(level.getServer());
        return collectKeepingMissionLease(
                index,
                poiUuid,
                missionUuid,
                level.dimension().identifier().toString(),
                () -> temporaryBlocks.restore(level, leaseId(missionUuid)));
    }

    /**
     * Collects in a fixed order, and any failed check returns false before the world is touched.
     * The order is: the mission must own the objective lease, its assignment must belong to this
     * property and dimension, and the stored snapshot must sit at the assigned position. Only then
     * is the block restored. The assignment is cleared only after a successful restore, so a
     * failed restore leaves it in place for another try. The objective lease itself is not
     * released here.
     */
    static boolean collectKeepingMissionLease(
            SettlementIndexSavedData index, UUID poiUuid, UUID missionUuid,
            String expectedDimension, BooleanSupplier restoreSecretBlock) {
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(restoreSecretBlock, "restoreSecretBlock");
        synchronized (index) {
            // Check lease ownership first and restore only while holding the index lock.
            if (!index.ownsObjectiveLease(poiUuid, missionUuid)) return false;
            FetchAssignment assignment = index.fetchAssignment(missionUuid).orElse(null);
            if (assignment == null
                    || !assignment.poiUuid().equals(poiUuid)
                    || expectedDimension == null
                    || !assignment.position().dimension().equals(expectedDimension)) {
                return false;
            }
            StoredBlockSnapshot snapshot = index.blockSnapshot(leaseId(missionUuid)).orElse(null);
            if (snapshot == null || !snapshot.position().equals(assignment.position())) {
                return false;
            }
            if (!restoreSecretBlock.getAsBoolean()) return false;
            return index.clearFetchAssignment(missionUuid, poiUuid);
        }
    }

    /**
     * Restores first, and a failed restore leaves the index untouched. After that, the assignment
     * is cleared and the lease released, and the result is true whatever those two calls return.
     */
    public boolean finish(ServerLevel level, UUID poiUuid, UUID missionUuid) {
        if (!temporaryBlocks.restore(level, leaseId(missionUuid))) return false;
        var index = SettlementIndexSavedData.get(level.getServer());
        index.clearFetchAssignment(missionUuid, poiUuid);
        index.release(poiUuid, missionUuid);
        return true;
    }

    public static String leaseId(UUID missionUuid) { return "fetch:" + missionUuid; }
}
