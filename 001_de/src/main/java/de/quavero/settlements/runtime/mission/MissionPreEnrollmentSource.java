/*
 * Decides whether an active mission qualifies as a pre-enrollment source by cross-checking the
 * saved mission, its lifecycle progress and two caller-supplied history flags. It also decides
 * which loot context counts as belonging to the mission. It hashes the observed state into a
 * SHA-256 digest, so a change in any encoded field changes the result. The digest covers a fixed
 * tag, three caller digests, the player, quest and POI UUIDs, the lifecycle capability, phase and
 * revision, a progression revision and optional loot fields. A per-thread Attempt from open() lets
 * verify run an observation only while that attempt is the thread's active, unreplaced one.
 */
package de.quavero.settlements.runtime.mission;

import de.morau.dtccore.api.mission.MissionRewardLimits;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Eligibility checks, a SHA-256 observation digest and a thread-scoped attempt
 * for pre-enrollment mission sources of the listed mission kinds.
 */
final class MissionPreEnrollmentSource {

    /**
     * Mission types that can act as a source; any other type makes eligible return false.
     */
    private static final Set<String> KINDS = Set.of(
            "FETCH_SUPPLIES", "FETCH_MEDICAL", "FETCH_TOOLS", "CLEAR",
            "CLEAR_AND_FETCH", "GENERATOR_AND_CLEAR", "BURIED_SUPPLIES");
    /**
     * Innermost open attempt for the current thread, or null when none is open.
     */
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();

    private MissionPreEnrollmentSource() {}

    static boolean eligible(final UUID player,
                            final TraderMissionSavedData.ActiveMission mission,
                            final MissionProgress progress,
                            final boolean completedHistory,
                            final boolean countedProgress) {
        // Completed history or already counted progress disqualifies at once, as do a player
        // mismatch, a contract version other than 3, an unlisted type, a terminal phase on either
        // side, a revision at Long.MAX_VALUE, or a mismatched quest, POI or capability.
        if (mission == null || progress == null || completedHistory
                || countedProgress || !player.equals(mission.playerUuid())
                || mission.contractVersion() != 3 || !KINDS.contains(mission.type())
                || mission.phase().terminal() || progress.phase().terminal()
                || mission.revision() == Long.MAX_VALUE
                || progress.revision() == Long.MAX_VALUE
                || !mission.missionUuid().equals(progress.questUuid())
                || !mission.poiUuid().equals(progress.poiUuid())
                || !TraderMissionBoardService.capability(mission.type())
                        .equals(progress.capability())) {
            return false;
        }
        // True only when every objective the type requires is done; BURIED_SUPPLIES always needs
        // fetchDone and GENERATOR_AND_CLEAR always needs generatorDone, on top of what needsFetch
        // and needsClear demand.
        final boolean complete =
                (!TraderMissionBoardService.needsFetch(mission.type()) || mission.fetchDone())
                        && (!TraderMissionBoardService.needsClear(mission.type())
                                || mission.clearDone())
                        && (!mission.type().equals("GENERATOR_AND_CLEAR")
                                || mission.generatorDone())
                        && (!mission.type().equals("BURIED_SUPPLIES")
                                || mission.fetchDone());
        return switch (mission.phase()) {
            // Before the rally the mission must be untouched: no item choices, no objective flags,
            // no generator run, and a lifecycle of STARTED or RALLY_ACTIVE.
            case TRAVEL_TO_RALLY -> mission.itemChoices().isEmpty()
                    && !mission.fetchDone() && !mission.clearDone()
                    && !mission.generatorDone()
                    && mission.generatorRun() == null
                    && (progress.phase() == MissionPhase.STARTED
                            || progress.phase() == MissionPhase.RALLY_ACTIVE);
            case OBJECTIVE_ACTIVE -> mission.itemChoices().isEmpty()
                    && progress.phase() == MissionPhase.OBJECTIVE_ACTIVE;
            // The later phases all need complete objectives and a RETURN_REQUIRED lifecycle.
            // OBJECTIVE_COMPLETE needs no item choices, RETURN_TO_TRADER ignores them, and
            // REWARD_AVAILABLE needs exactly five.
            case OBJECTIVE_COMPLETE -> complete
                    && mission.itemChoices().isEmpty()
                    && progress.phase() == MissionPhase.RETURN_REQUIRED;
            case RETURN_TO_TRADER -> complete
                    && progress.phase() == MissionPhase.RETURN_REQUIRED;
            case REWARD_AVAILABLE -> complete && mission.itemChoices().size() == 5
                    && progress.phase() == MissionPhase.RETURN_REQUIRED;
            default -> false;
        };
    }

    /**
     * Accepts loot bound to this mission; while travelling to the rally before
     * the rally starts, missing loot or loot of another mission is accepted too.
     */
    static boolean acceptsLoot(final TraderMissionSavedData.ActiveMission mission,
                               final MissionProgress lifecycle,
                               final LootNodeSavedData.MissionLootContext loot) {
        // Bound means an active loot lifecycle carrying this mission's UUID, type and tier; null
        // loot is never bound.
        final boolean bound = loot != null && loot.lifecycleActive()
                && loot.missionUuid().equals(mission.missionUuid())
                && loot.missionType().equals(mission.type())
                && loot.tier() == mission.tier();
        if (mission.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                && lifecycle.phase() == MissionPhase.STARTED) {
            // Here loot fails only when it carries this mission's UUID without being bound; e.g.
            // the same UUID with a different tier gives false, while null loot gives true.
            return loot == null || !loot.missionUuid().equals(mission.missionUuid()) || bound;
        }
        return bound;
    }

    static MissionRewardLimits.Bytes observation(
            final TraderMissionSavedData.ActiveMission mission,
            final MissionProgress lifecycle,
            final MissionRewardLimits.Bytes missionDigest,
            final long progressionRevision,
            final LootNodeSavedData.MissionLootContext loot,
            final MissionRewardLimits.Bytes moneyDigest,
            final MissionRewardLimits.Bytes itemDigest) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                // The leading tag keeps this encoding distinct from other streams that share the
                // later fields.
                out.writeUTF("DTC_PRE_ENROLLMENT_OBSERVATION_V1");
                out.write(missionDigest.copy());
                out.write(moneyDigest.copy());
                out.write(itemDigest.copy());
                // Each UUID is written as two longs, most significant half first, so the field
                // order fixes the byte layout.
                out.writeLong(mission.playerUuid().getMostSignificantBits());
                out.writeLong(mission.playerUuid().getLeastSignificantBits());
                out.writeLong(lifecycle.questUuid().getMostSignificantBits());
                out.writeLong(lifecycle.questUuid().getLeastSignificantBits());
                out.writeLong(lifecycle.poiUuid().getMostSignificantBits());
                out.writeLong(lifecycle.poiUuid().getLeastSignificantBits());
                // writeUTF prefixes each string with its length, so adjacent strings cannot run
                // together.
                out.writeUTF(lifecycle.capability());
                out.writeUTF(lifecycle.phase().name());
                out.writeLong(lifecycle.revision());
                out.writeLong(progressionRevision);
                // The presence flag makes absent loot and present loot encode differently.
                out.writeBoolean(loot != null);
                if (loot != null) {
                    out.writeLong(loot.missionUuid().getMostSignificantBits());
                    out.writeLong(loot.missionUuid().getLeastSignificantBits());
                    out.writeUTF(loot.missionType());
                    out.writeInt(loot.tier());
                    out.writeLong(loot.startDay());
                    out.writeBoolean(loot.lifecycleActive());
                }
            }
            // The hash is taken after the DataOutputStream closes, so every written byte is in the
            // buffer.
            return new MissionRewardLimits.Bytes(MessageDigest.getInstance("SHA-256")
                    .digest(bytes.toByteArray()));
        } catch (final IOException | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("Cannot bind pre-enrollment observation", impossible);
        }
    }

    static Attempt open() {
        final Attempt outer = ACTIVE.get();
        if (outer != null) {
            // As in open elsewhere in this package, the outer attempt and the new nested one both
            // end up invalid.
            outer.invalid = true;
        }
        final Attempt attempt = new Attempt(outer, outer != null);
        ACTIVE.set(attempt);
        return attempt;
    }

    static final class Attempt implements AutoCloseable {
        private final Attempt previous;
        private boolean invalid;
        private boolean closed;

        private Attempt(final Attempt previous, final boolean invalid) {
            this.previous = previous;
            this.invalid = invalid;
        }

        boolean current() {
            return !invalid && !closed && ACTIVE.get() == this;
        }

        /** Runs the observation only while this attempt is current and re-checks afterwards. */
        boolean verify(final BooleanSupplier observation) {
            // The observation runs only if the attempt is current first, and the result counts
            // only if it is still current afterwards.
            return current() && observation.getAsBoolean() && current();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            if (ACTIVE.get() != this) {
                // Out-of-order close invalidates only this attempt; its previous attempt and the
                // thread's active attempt are left unchanged.
                invalid = true;
            } else if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
            // closed is set after the thread's active attempt is restored, so a repeated close
            // does nothing.
            closed = true;
        }
    }
}
