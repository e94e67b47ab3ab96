// Stand-in for the core mod b7_core (see README: stubs/): the character progression ledger (level,
// XP, one revision per change; no skill ranks are set here) and the mission reward book that trader missions write
// through revision-checked commands. State is kept in memory per player.
package de.morau.dtccore.api;

import de.morau.dtccore.api.mission.LegacyRewardCutover;
import de.morau.dtccore.api.mission.MissionPhysicalProgress;
import de.morau.dtccore.api.mission.MissionPreEnrollment;
import de.morau.dtccore.api.mission.MissionRewardLimits;
import de.morau.dtccore.api.mission.MissionRewardReceipt;
import de.morau.dtccore.api.mission.PlayerMissionRewardBook;
import de.morau.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Keeps two maps from player UUID to in-memory state, touched only inside synchronized methods,
 * with each entry created on first lookup. award grants XP once per claim id and only against the
 * caller's current revision. mission checks the owner and book revisions, then apply either
 * enrolls the player, confirms a pre-enrollment, or moves one receipt row through offer,
 * selection, XP, physical delivery and projections. Each committed command raises the owner
 * revision and each row change rebuilds the book at the next revision; the XP step writes into the
 * character ledger through the same grantXp.
 */
public final class CharacterProgressionApi {
    /** XP per level; levels stop at MAX_LEVEL. */
    public static final long XP_PER_LEVEL = 1_000L;
    public static final int MAX_LEVEL = 50;
    /**
     * Fixed here, so providerWitness always reports a bound provider whose witness is current.
     */
    private static final long PROVIDER_GENERATION = 1L;

    private static final Map<UUID, Character> CHARACTERS = new HashMap<>();
    private static final Map<UUID, MissionState> MISSIONS = new HashMap<>();

    private CharacterProgressionApi() {
    }

    // ---- character ledger -------------------------------------------------------------------

    public record Snapshot(UUID player, int level, long xp, long revision) {
    }

    public record ActivitySnapshot(UUID player, int level, long revision) {
    }

    /** Whether a progression provider is bound, and whether it is still the one bound now. */
    public record ProviderWitness(boolean bound, long generation) {
        public boolean current() {
            return bound && generation == PROVIDER_GENERATION;
        }
    }

    public enum AwardSource { CHALLENGE_CLAIMED, MISSION_COMPLETED, ADMIN }

    public record AwardRequest(AwardSource source, UUID claimId, long xp, long expectedRevision) {
    }

    /** code is "accepted", "already_applied", "at_cap", "stale_revision" or "invalid". */
    public record AwardResult(String code, long acceptedXp) {
    }

    private static final class Character {
        final UUID player;
        long xp;
        long revision = 1L;
        final Set<UUID> claims = new java.util.HashSet<>();

        Character(UUID player) {
            this.player = player;
        }

        int level() {
            // Level is 1 + xp / 1000, capped at 50: 0 XP is level 1, 2 500 XP is level 3, and 49
            // 000 XP or more is level 50.
            return (int) Math.min(MAX_LEVEL, 1L + xp / XP_PER_LEVEL);
        }

        Snapshot snapshot() {
            return new Snapshot(player, level(), xp, revision);
        }
    }

    /** Every player has a character; it is created at level 1 on first use. */
    private static Character character(UUID player) {
        return CHARACTERS.computeIfAbsent(Objects.requireNonNull(player, "player"), Character::new);
    }

    public static synchronized Optional<Snapshot> snapshot(UUID player) {
        return player == null ? Optional.empty() : Optional.of(character(player).snapshot());
    }

    public static synchronized Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer server, UUID player) {
        if (player == null) {
            return Optional.empty();
        }
        Character character = character(player);
        return Optional.of(new CharacterSkillRanks.Snapshot(player, character.revision, Map.of()));
    }

    public static synchronized Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(
            MinecraftServer server, List<UUID> players) {
        if (players == null) {
            return Optional.empty();
        }
        Map<UUID, Optional<CharacterSkillRanks.Snapshot>> result = new LinkedHashMap<>();
        for (UUID player : players) {
            result.put(player, skillRanksSnapshot(server, player));
        }
        return Optional.of(result);
    }

    public static ProviderWitness providerWitness() {
        return new ProviderWitness(true, PROVIDER_GENERATION);
    }

    public static synchronized ActivitySnapshot activitySnapshot(MinecraftServer server, UUID player) {
        Character character = character(player);
        return new ActivitySnapshot(player, character.level(), character.revision);
    }

    /** Grants XP once per claim id, against the revision the caller read. */
    public static synchronized AwardResult award(UUID player, AwardRequest request) {
        if (player == null || request == null || request.claimId() == null || request.xp() < 0L) {
            return new AwardResult("invalid", 0L);
        }
        Character character = character(player);
        if (character.claims.contains(request.claimId())) {
            return new AwardResult("already_applied", 0L);
        }
        if (character.revision != request.expectedRevision()) {
            return new AwardResult("stale_revision", 0L);
        }
        long accepted = grantXp(character, request.claimId(), request.xp());
        return new AwardResult(accepted == 0L && request.xp() > 0L ? "at_cap" : "accepted", accepted);
    }

    private static long grantXp(Character character, UUID claimId, long xp) {
        // The cap is 49 000 XP, where level 50 begins: at 48 500 XP an award of 1 000 accepts 500,
        // and at the cap it accepts 0 yet still records the claim and raises the revision.
        long cap = (MAX_LEVEL - 1L) * XP_PER_LEVEL;
        long accepted = Math.max(0L, Math.min(xp, cap - character.xp));
        character.claims.add(claimId);
        character.xp += accepted;
        character.revision++;
        return accepted;
    }

    // ---- mission reward book ----------------------------------------------------------------

    public enum MissionReadStatus { UNENROLLED, RECOVERY_REQUIRED, READY }

    public enum MissionResultCode { COMMITTED, UNCHANGED, STALE, REJECTED }

    /** Expected revisions of owner, book and receipt; -1 where a command targets none. */
    public record MissionRevisions(long owner, long book, long receipt) {
    }

    public record MissionEnrollmentProof(LegacyRewardCutover.Origin origin, MissionRewardLimits.Bytes acceptance,
            boolean noUnresolvedMission, LegacyRewardCutover.View legacy,
            Optional<MissionPreEnrollment> preEnrollment) {
        public MissionEnrollmentProof {
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(acceptance, "acceptance");
            Objects.requireNonNull(legacy, "legacy");
            preEnrollment = preEnrollment == null ? Optional.empty() : preEnrollment;
            if (noUnresolvedMission == preEnrollment.isPresent()) {
                throw new IllegalArgumentException("a pre-enrollment is required exactly when a mission is unresolved");
            }
        }
    }

    public record MissionSnapshot(UUID player, MissionReadStatus status, long ownerRevision,
            Optional<PlayerMissionRewardBook.Stored> book, Optional<MissionEnrollmentProof> enrollment) {
    }

    public record MissionResult(MissionResultCode code, MissionSnapshot snapshot) {
    }

    public sealed interface MissionCommand permits AcceptMission, ReadyMission, SelectMission, CompleteMissionXp,
            BeginMissionPhysical, RecordMissionPhysical, AbortMission, ProjectMission, LockMissionUncertain,
            EnrollMission, ConfirmPreEnrollment {
        MissionRevisions revisions();
    }

    public record AcceptMission(MissionRevisions revisions, UUID mission, MissionRewardReceipt.Binding binding)
            implements MissionCommand {
    }

    public record ReadyMission(MissionRevisions revisions, MissionRewardReceipt.Key key, MissionRewardReceipt.Offer offer)
            implements MissionCommand {
    }

    public record SelectMission(MissionRevisions revisions, MissionRewardReceipt.Key key, int choice,
            MissionRewardReceipt.FrozenStack selected, MissionRewardReceipt.FrozenStack money, int extraChoice,
            MissionRewardReceipt.FrozenStack extra) implements MissionCommand {
    }

    public record CompleteMissionXp(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardLimits.Bytes payloadDigest) implements MissionCommand {
    }

    public record BeginMissionPhysical(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardLimits.Bytes payloadDigest, MissionPhysicalProgress.Channel channel) implements MissionCommand {
    }

    public record RecordMissionPhysical(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionPhysicalProgress.Completion completion) implements MissionCommand {
    }

    public record AbortMission(MissionRevisions revisions, MissionRewardReceipt.Key key) implements MissionCommand {
    }

    public record ProjectMission(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardReceipt.ProjectionCompletion completion) implements MissionCommand {
    }

    public record LockMissionUncertain(MissionRevisions revisions, MissionRewardReceipt.Key key)
            implements MissionCommand {
    }

    public record EnrollMission(MissionRevisions revisions, MissionEnrollmentProof proof) implements MissionCommand {
    }

    public record ConfirmPreEnrollment(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardLimits.Bytes record) implements MissionCommand {
    }

    private static final class MissionState {
        MissionReadStatus status = MissionReadStatus.UNENROLLED;
        long ownerRevision = 1L;
        PlayerMissionRewardBook book;
        MissionEnrollmentProof enrollment;

        MissionSnapshot snapshot(UUID player) {
            return new MissionSnapshot(player, status, ownerRevision,
                    book == null ? Optional.empty() : Optional.of(book.store()),
                    Optional.ofNullable(enrollment));
        }
    }

    public static synchronized MissionSnapshot missionSnapshot(UUID player) {
        return MISSIONS.computeIfAbsent(Objects.requireNonNull(player, "player"), ignored -> new MissionState())
                .snapshot(player);
    }

    /** Applies one command if the caller's revisions are still current. */
    public static synchronized MissionResult mission(UUID player, MissionCommand command) {
        Objects.requireNonNull(command, "command");
        MissionState state = MISSIONS.computeIfAbsent(Objects.requireNonNull(player, "player"), ignored -> new MissionState());
        MissionRevisions expected = command.revisions();
        // A book revision is only compared once a book exists; the receipt revision is checked
        // later per row, and a null revisions record counts as stale.
        if (expected == null || expected.owner() != state.ownerRevision
                || state.book != null && expected.book() != state.book.revision()) {
            return new MissionResult(MissionResultCode.STALE, state.snapshot(player));
        }
        MissionResultCode code;
        try {
            code = apply(player, state, command);
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            code = MissionResultCode.REJECTED;
        }
        // Only COMMITTED raises the owner revision, so UNCHANGED, STALE and REJECTED leave the
        // caller's owner revision valid.
        if (code == MissionResultCode.COMMITTED) {
            state.ownerRevision++;
        }
        return new MissionResult(code, state.snapshot(player));
    }

    private static MissionResultCode apply(UUID player, MissionState state, MissionCommand command) {
        if (command instanceof EnrollMission enroll) {
            if (state.status != MissionReadStatus.UNENROLLED) {
                return MissionResultCode.REJECTED;
            }
            MissionEnrollmentProof proof = enroll.proof();
            List<MissionRewardReceipt> rows = proof.preEnrollment()
                    .map(pre -> List.of(MissionRewardReceipt.accepted(
                            new MissionRewardReceipt.Key(player, pre.missionUuid()), pre.binding(), pre.offer())))
                    .orElse(List.of());
            state.book = new PlayerMissionRewardBook(player, 1L, rows);
            state.enrollment = proof;
            // A pre-enrollment seeds the book with its accepted row and requires
            // ConfirmPreEnrollment before any other command; without one the book starts empty and
            // READY.
            state.status = proof.preEnrollment().isPresent() ? MissionReadStatus.RECOVERY_REQUIRED : MissionReadStatus.READY;
            return MissionResultCode.COMMITTED;
        }
        if (command instanceof ConfirmPreEnrollment confirm) {
            MissionPreEnrollment pre = state.enrollment == null ? null : state.enrollment.preEnrollment().orElse(null);
            if (state.status != MissionReadStatus.RECOVERY_REQUIRED || pre == null
                    || !pre.record().equals(confirm.record()) || !confirm.key().mission().equals(pre.missionUuid())
                    || receipt(state, confirm.key(), confirm.revisions()) == null) {
                return MissionResultCode.REJECTED;
            }
            state.enrollment = new MissionEnrollmentProof(state.enrollment.origin(), state.enrollment.acceptance(),
                    false, state.enrollment.legacy(), Optional.of(pre.completed()));
            state.status = MissionReadStatus.READY;
            bump(state);
            return MissionResultCode.COMMITTED;
        }
        if (state.status != MissionReadStatus.READY) {
            return MissionResultCode.REJECTED;
        }
        if (command instanceof AcceptMission accept) {
            // AcceptMission must carry receipt revision -1 and name a mission not yet in the book.
            if (expectedReceipt(command) != -1L || state.book.slots().stream()
                    .anyMatch(row -> row.key().mission().equals(accept.mission()))) {
                return MissionResultCode.REJECTED;
            }
            MissionRewardReceipt row = MissionRewardReceipt.accepted(
                    new MissionRewardReceipt.Key(player, accept.mission()), accept.binding(), Optional.empty());
            List<MissionRewardReceipt> rows = new java.util.ArrayList<>(state.book.slots());
            rows.add(row);
            state.book = new PlayerMissionRewardBook(player, state.book.revision() + 1L, rows);
            return MissionResultCode.COMMITTED;
        }
        MissionRewardReceipt.Key key = switch (command) {
            case ReadyMission value -> value.key();
            case SelectMission value -> value.key();
            case CompleteMissionXp value -> value.key();
            case BeginMissionPhysical value -> value.key();
            case RecordMissionPhysical value -> value.key();
            case AbortMission value -> value.key();
            case ProjectMission value -> value.key();
            case LockMissionUncertain value -> value.key();
            default -> throw new IllegalArgumentException("unexpected mission command");
        };
        MissionRewardReceipt row = receipt(state, key, command.revisions());
        if (row == null) {
            // A missing row, or a receipt revision that no longer matches, returns STALE rather
            // than REJECTED.
            return MissionResultCode.STALE;
        }
        if (command instanceof LockMissionUncertain) {
            if (row.terminal() || row.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN) {
                return MissionResultCode.UNCHANGED;
            }
            return replace(state, row.with(MissionRewardReceipt.Stage.LOCKED_UNCERTAIN,
                    row.offer(), row.payload(), row.xpCompletion(),
                    row.physicalState() == MissionRewardReceipt.PhysicalState.APPLYING
                            ? MissionRewardReceipt.PhysicalState.LOCKED_UNCERTAIN : row.physicalState(),
                    row.physicalProgress(), row.projections()));
        }
        if (row.terminal() || row.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN) {
            return MissionResultCode.REJECTED;
        }
        return switch (command) {
            case ReadyMission ready -> {
                if (row.offer().isPresent()) {
                    yield row.offer().orElseThrow().equals(ready.offer()) ? MissionResultCode.UNCHANGED
                            : MissionResultCode.REJECTED;
                }
                yield replace(state, row.with(MissionRewardReceipt.Stage.READY,
                        Optional.of(ready.offer()), row.payload(), row.xpCompletion(), row.physicalState(),
                        row.physicalProgress(), row.projections()));
            }
            case SelectMission select -> {
                MissionRewardReceipt.Offer offer = row.offer().orElse(null);
                boolean two = offer != null && offer.choiceCount() == 2;
                // With a two-choice offer, extra must be given and extraChoice must differ from
                // choice; otherwise extraChoice must be -1 and extra null. A payload already
                // present rejects a second selection.
                if (offer == null || row.payload().isPresent() || select.choice() < 0
                        || select.choice() >= offer.choices().size()
                        || (two ? select.extra() == null || select.extraChoice() == select.choice()
                                : select.extraChoice() != -1 || select.extra() != null)) {
                    yield MissionResultCode.REJECTED;
                }
                MissionRewardReceipt.Payload payload = new MissionRewardReceipt.Payload(select.choice(),
                        select.extraChoice(), MissionRewardReceipt.payloadDigest(row.key(), select.choice(),
                                select.extraChoice(), select.money(), select.selected(), select.extra()),
                        select.money(), select.selected(), select.extra());
                MissionPhysicalProgress progress = MissionPhysicalProgress.start(
                        offer.money(), 1, select.extra() == null ? 0 : 1);
                yield replace(state, row.with(MissionRewardReceipt.Stage.SELECTED,
                        row.offer(), Optional.of(payload), row.xpCompletion(),
                        MissionRewardReceipt.PhysicalState.PENDING, Optional.of(progress), row.projections()));
            }
            case CompleteMissionXp xp -> {
                MissionRewardReceipt.Payload payload = row.payload().orElse(null);
                if (row.stage() != MissionRewardReceipt.Stage.SELECTED || payload == null
                        || !payload.digest().equals(xp.payloadDigest())) {
                    yield MissionResultCode.REJECTED;
                }
                if (row.xpCompletion().isPresent()) {
                    yield MissionResultCode.UNCHANGED;
                }
                Character character = character(player);
                // The claim id is a name-based UUID of the row key, so the same key always derives
                // the same id.
                long awarded = grantXp(character, UUID.nameUUIDFromBytes(("mission_xp:" + row.key())
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)), row.offer().orElseThrow().xp().amount());
                yield replace(state, row.with(row.stage(), row.offer(), row.payload(),
                        Optional.of(new MissionRewardReceipt.XpCompletion(payload.digest(), awarded)),
                        row.physicalState(), row.physicalProgress(), row.projections()));
            }
            case BeginMissionPhysical begin -> {
                MissionPhysicalProgress progress = row.physicalProgress().orElse(null);
                if (row.stage() != MissionRewardReceipt.Stage.SELECTED || row.xpCompletion().isEmpty()
                        || progress == null || row.physicalState() != MissionRewardReceipt.PhysicalState.PENDING
                        || !row.payload().orElseThrow().digest().equals(begin.payloadDigest())
                        || progress.remaining(begin.channel()) <= 0) {
                    yield MissionResultCode.REJECTED;
                }
                MissionPhysicalProgress.Attempt attempt = new MissionPhysicalProgress.Attempt(row.key(),
                        begin.payloadDigest(), row.revision() + 1L, begin.channel(),
                        progress.delivered(begin.channel()), progress.remaining(begin.channel()));
                yield replace(state, row.with(row.stage(), row.offer(), row.payload(),
                        row.xpCompletion(), MissionRewardReceipt.PhysicalState.APPLYING,
                        Optional.of(progress.begin(attempt)), row.projections()));
            }
            case RecordMissionPhysical record -> {
                MissionPhysicalProgress progress = row.physicalProgress().orElse(null);
                if (row.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING || progress == null
                        || !progress.inFlight().equals(Optional.of(record.completion().attempt()))) {
                    yield MissionResultCode.REJECTED;
                }
                MissionPhysicalProgress next = progress.record(record.completion());
                yield replace(state, row.with(row.stage(), row.offer(), row.payload(),
                        row.xpCompletion(), next.complete() ? MissionRewardReceipt.PhysicalState.DELIVERED
                                : MissionRewardReceipt.PhysicalState.PENDING,
                        Optional.of(next), row.projections()));
            }
            case AbortMission abort -> row.payload().isPresent() ? MissionResultCode.REJECTED
                    : replace(state, row.with(MissionRewardReceipt.Stage.ABORTED, row.offer(),
                            row.payload(), row.xpCompletion(), row.physicalState(), row.physicalProgress(),
                            row.projections()));
            case ProjectMission project -> {
                MissionRewardReceipt.ProjectionCompletion completion = project.completion();
                if (row.physicalState() != MissionRewardReceipt.PhysicalState.DELIVERED
                        || !completion.key().equals(row.key())
                        || !completion.payloadDigest().equals(row.payload().orElseThrow().digest())) {
                    yield MissionResultCode.REJECTED;
                }
                if (row.projections().containsKey(completion.projection())) {
                    yield MissionResultCode.UNCHANGED;
                }
                yield replace(state, row.withProjection(completion));
            }
            default -> MissionResultCode.REJECTED;
        };
    }

    private static long expectedReceipt(MissionCommand command) {
        return command.revisions().receipt();
    }

    /** The row for the key when the command's receipt revision is current, else null. */
    private static MissionRewardReceipt receipt(MissionState state, MissionRewardReceipt.Key key,
            MissionRevisions revisions) {
        if (state.book == null || key == null) {
            return null;
        }
        // A match needs both the key and the receipt revision, so a caller holding an older row
        // revision gets null.
        return state.book.slots().stream()
                .filter(row -> row.key().equals(key) && row.revision() == revisions.receipt())
                .findFirst().orElse(null);
    }

    private static MissionResultCode replace(MissionState state, MissionRewardReceipt next) {
        List<MissionRewardReceipt> rows = state.book.slots().stream()
                .map(row -> row.key().equals(next.key()) ? next : row).toList();
        state.book = new PlayerMissionRewardBook(state.book.player(), state.book.revision() + 1L, rows);
        return MissionResultCode.COMMITTED;
    }

    private static void bump(MissionState state) {
        state.book = new PlayerMissionRewardBook(state.book.player(), state.book.revision() + 1L, state.book.slots());
    }
}
