package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.Codec;

import de.morau.dtccore.api.mission.LegacyRewardCutover;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.LegacyPendingDeliveries;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class TraderMissionSavedData extends GuardedTraderSavedData {
    private static final int COMPLETED_HISTORY_LIMIT = 64;
    private static final String ABSENT_ACCEPTANCE_SHA256 = Hashing.sha256(
            "DTC_TRADER_MISSIONS_ACCEPTANCE_V1\u0000ABSENT".getBytes(StandardCharsets.UTF_8)
    );
    public static final int CURRENT_CONTRACT_VERSION = 3;
    private static final Codec<TraderMissionSavedData> CODEC = Codec.STRING.xmap(TraderMissionSavedData::decode,
            TraderMissionSavedData::encode);
    public static final SavedDataType<TraderMissionSavedData> TYPE = new SavedDataType<>(
            DtcSettlements.id("trader_missions"),
            TraderSavedDataAccess::rejectDefaultFactory,
            CODEC,
            null);

    private final Map<UUID, ActiveMission> active = new HashMap<>();
    private final LegacyPendingDeliveries pendingDeliveries;
    private final Map<UUID, BuriedMissionRun> buriedSearches = new HashMap<>();
    private final Map<UUID, List<PendingItem>> pendingItems = new HashMap<>();
    private final Map<UUID, List<CompletedMission>> completedMissions = new HashMap<>();
    private final Set<UUID> unlockedRoutes = new HashSet<>();
    private final Set<UUID> pendingNightGeneratorLightCleanup = new HashSet<>();

    public TraderMissionSavedData() {
        this.pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.ITEMS, List.of());
    }

    private TraderMissionSavedData(final Persistence persistence) { this(persistence, List.of()); }

    private TraderMissionSavedData(final Persistence persistence,
            final List<LegacyPendingDeliveries.Receipt> deliveries) {
        super(Origin.DECODED_VALID);
        this.pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.ITEMS, deliveries);
        final Set<UUID> missionUuids = new HashSet<>();
        safe(persistence.active()).forEach(value -> {
            if (this.active.putIfAbsent(value.playerUuid(), value) != null
                    || !missionUuids.add(value.missionUuid())) {
                throw new IllegalArgumentException("duplicate persisted active mission receipt");
            }
        });
        safe(persistence.pendingItems()).forEach(value -> {
            if (value.playerUuid() == null || value.itemId() == null
                    || value.itemId().isBlank()
                    || value.quantity() <= 0) {
                throw new IllegalArgumentException("invalid pending mission item");
            }
            this.pendingItems.computeIfAbsent(value.playerUuid(), ignored -> new ArrayList<>()).add(value);
        });
        safe(persistence.completedMissions()).forEach(value -> {
            if (!missionUuids.add(value.missionUuid())) {
                throw new IllegalArgumentException(
                        "duplicate persisted completed mission receipt");
            }
            this.completedMissions.computeIfAbsent(value.playerUuid(),
                    ignored -> new ArrayList<>()).add(value);
        });
        for (final BuriedMissionRun run : safe(persistence.buriedSearches())) {
            if (this.buriedSearches.putIfAbsent(run.missionId(), run) != null
                    || this.buriedSearches.size() > 4096) {
                throw new IllegalArgumentException("duplicate or excessive buried search receipts");
            }
            final ActiveMission owner = this.active.get(run.ownerId());
            if (owner != null && owner.missionUuid().equals(run.missionId())
                    && (!"BURIED_SUPPLIES".equals(owner.type()) || !owner.poiUuid().equals(run.poiId())
                            || !owner.targetDimension().equals(run.dimension()))) {
                throw new IllegalArgumentException("buried search disagrees with mission identity");
            }
        }
        for (final UUID playerUuid : safe(persistence.unlockedRoutes())) {
            if (!this.unlockedRoutes.add(playerUuid)) {
                throw new IllegalArgumentException(
                        "duplicate persisted unlocked-route receipt");
            }
        }
        for (final UUID missionUuid : safe(persistence.pendingNightGeneratorLightCleanup())) {
            if (missionUuid == null || !this.pendingNightGeneratorLightCleanup.add(missionUuid)) {
                throw new IllegalArgumentException(
                        "duplicate or null night-generator light-cleanup receipt");
            }
        }
    }

    private TraderMissionSavedData(final TraderSavedDataAccess.NewDataPermit permit) {
        super(permit);
        this.pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.ITEMS, List.of());
    }

    private TraderMissionSavedData(final String raw, final RuntimeException failure) {
        super(raw, failure);
        this.pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.ITEMS, List.of());
    }

    public static TraderMissionSavedData get(final MinecraftServer server) {
        return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderMissionSavedData::new);
    }

    public static AcceptanceSnapshot snapshot(final MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        final TraderMissionSavedData existing = TraderSavedDataAccess.find(server, TYPE);
        return existing == null ? AcceptanceSnapshot.absent() : existing.acceptanceSnapshot();
    }

    public synchronized AcceptanceSnapshot acceptanceSnapshot() {
        requireUsable();
        final long pendingItemCount = pendingItems.values().stream().mapToLong(List::size).sum();
        final long completedMissionCount = completedMissions.values().stream().mapToLong(List::size).sum();
        final Set<UUID> uniqueMissionUuids = new HashSet<>();
        long duplicateCount = 0;
        for (final ActiveMission mission : active.values()) {
            if (!uniqueMissionUuids.add(mission.missionUuid())) {
                duplicateCount++;
            }
        }
        for (final List<CompletedMission> history : completedMissions.values()) {
            for (final CompletedMission mission : history) {
                if (!uniqueMissionUuids.add(mission.missionUuid())) {
                    duplicateCount++;
                }
            }
        }
        return new AcceptanceSnapshot(true, Hashing.sha256(encode().getBytes(StandardCharsets.UTF_8)),
                active.size(), pendingItemCount, completedMissionCount, unlockedRoutes.size(),
                duplicateCount, false, isDirty());
    }

    public synchronized ActiveMission active(final UUID playerUuid) {
        requireUsable();
        return active.get(playerUuid);
    }

    public synchronized List<UUID> activePlayers() {
        requireUsable();
        return active.entrySet().stream().filter(entry -> !entry.getValue().phase().terminal()).map(Map.Entry::getKey).sorted().toList();
    }

    public synchronized List<BuriedMissionRun> buriedSearches() {
        requireUsable();
        return buriedSearches.values().stream()
                .sorted(Comparator.comparing(BuriedMissionRun::missionId))
                .toList();
    }

    public synchronized BuriedMissionRun buriedSearch(final UUID missionId) {
        requireUsable();
        return buriedSearches.get(missionId);
    }

    public synchronized boolean beginBuriedSearch(final ActiveMission expected,
            final BuriedMissionRun run) {
        requireUsable();
        if (active.get(expected.playerUuid()) != expected || expected.legacyContract()
                || !"BURIED_SUPPLIES".equals(expected.type())
                || expected.phase() != Phase.TRAVEL_TO_RALLY
                || !run.ownerId().equals(expected.playerUuid())
                || !run.missionId().equals(expected.missionUuid())
                || !run.poiId().equals(expected.poiUuid())
                || !run.dimension().equals(expected.targetDimension())
                || buriedSearches.size() >= 4096
                || buriedSearches.containsKey(run.missionId())) return false;
        buriedSearches.put(run.missionId(), run);
        setDirty();
        return true;
    }

    public synchronized boolean advanceBuriedSearch(final ActiveMission expected,
            final BuriedMissionRun before, final BuriedMissionRun after) {
        requireUsable();
        if (active.get(expected.playerUuid()) != expected || expected.legacyContract()
                || !"BURIED_SUPPLIES".equals(expected.type())
                || expected.phase() != Phase.OBJECTIVE_ACTIVE
                || expected.fetchDone()
                || buriedSearches.get(expected.missionUuid()) != before
                || !after.missionId().equals(before.missionId())
                || !after.ownerId().equals(before.ownerId())
                || !after.poiId().equals(before.poiId())
                || !after.dimension().equals(before.dimension())
                || !after.center().equals(before.center())
                || !after.target().equals(before.target())
                || after.accepted().size() != before.accepted().size() + 1
                || !after.accepted().subList(0, before.accepted().size()).equals(before.accepted())) return false;
        buriedSearches.put(after.missionId(), after);
        setDirty();
        return true;
    }

    public synchronized void forgetBuriedSearch(final UUID missionId) {
        requireUsable();
        if (buriedSearches.remove(missionId) != null) setDirty();
    }

    public synchronized boolean accept(final ActiveMission mission) {
        requireUsable();
        final ActiveMission current = active.get(mission.playerUuid());
        if (current != null && !current.phase().terminal()) return false;
        active.put(mission.playerUuid(), mission);
        setDirty();
        return true;
    }

    public synchronized boolean transition(final UUID playerUuid,
            final UUID missionUuid, final Phase expected, final Phase target) {
        requireUsable();
        final ActiveMission current = active.get(playerUuid);
        if (current == null || !current.missionUuid().equals(missionUuid)
                || current.phase() != expected || !expected.canTransitionTo(target)) {
            return false;
        }
        active.put(playerUuid, current.withPhase(target));
        setDirty();
        return true;
    }

    public synchronized boolean markFetchDone(final UUID playerUuid,
            final UUID missionUuid) {
        requireUsable();
        final ActiveMission current = active.get(playerUuid);
        if (current == null || !current.missionUuid().equals(missionUuid)
                || current.phase() != Phase.OBJECTIVE_ACTIVE) {
            return false;
        }
        active.put(playerUuid, current.withObjectives(true, current.clearDone(),
                current.generatorDone()));
        setDirty();
        return true;
    }

    public synchronized boolean markClearDone(final UUID playerUuid,
            final UUID missionUuid) {
        requireUsable();
        final ActiveMission current = active.get(playerUuid);
        if (current == null || !current.missionUuid().equals(missionUuid)
                || current.phase() != Phase.OBJECTIVE_ACTIVE) {
            return false;
        }
        active.put(playerUuid, current.withObjectives(current.fetchDone(), true,
                current.generatorDone()));
        setDirty();
        return true;
    }

    public synchronized boolean markGeneratorDone(final UUID playerUuid,
            final UUID missionUuid) {
        requireUsable();
        final ActiveMission current = active.get(playerUuid);
        if (current == null || !current.missionUuid().equals(missionUuid)
                || current.phase() != Phase.OBJECTIVE_ACTIVE
                || current.generatorRun() == null
                || current.generatorRun().stage()
                != NightGeneratorRun.Stage.SUCCEEDED) return false;
        active.put(playerUuid, current.withObjectives(current.fetchDone(),
                current.clearDone(), true));
        setDirty();
        return true;
    }

    public synchronized boolean compareAndSetGeneratorRun(final UUID playerUuid,
            final UUID missionUuid, final NightGeneratorRun expected,
            final NightGeneratorRun update) {
        requireUsable();
        Objects.requireNonNull(update, "update");
        final ActiveMission current = active.get(playerUuid);
        if (current == null || !current.missionUuid().equals(missionUuid)
                || current.phase() != Phase.OBJECTIVE_ACTIVE
                || !current.type().equals("GENERATOR_AND_CLEAR")
                || current.generatorDone()
                || !Objects.equals(current.generatorRun(), expected)
                || !update.questUuid().equals(missionUuid)) return false;
        active.put(playerUuid, current.withGeneratorRun(update));
        setDirty();
        return true;
    }

    /** Binds exactly one reward menu of five choices to a mission returning to its trader. */
    public synchronized boolean prepareRewardChoices(final UUID playerUuid,
            final UUID missionUuid, final List<String> choices) {
        requireUsable();
        final ActiveMission current = active.get(playerUuid);
        if (current == null || !current.missionUuid().equals(missionUuid)
                || current.phase() != Phase.RETURN_TO_TRADER
                || choices == null
                || choices.size() != 5) return false;
        if (current.itemChoices().size() == 5) return true;
        if (!current.itemChoices().isEmpty()) return false;
        active.put(playerUuid, current.withRewardChoices(choices));
        setDirty();
        return true;
    }

    public synchronized boolean markRewarded(final UUID playerUuid,
            final UUID missionUuid) {
        requireUsable();
        final ActiveMission current = active.get(playerUuid);
        if (current == null || !current.missionUuid().equals(missionUuid)
                || current.phase() != Phase.REWARD_AVAILABLE) {
            return false;
        }
        active.remove(playerUuid);
        final List<CompletedMission> history = completedMissions.computeIfAbsent(
                playerUuid, ignored -> new ArrayList<>());
        history.removeIf(entry -> entry.missionUuid().equals(missionUuid));
        history.add(new CompletedMission(playerUuid, missionUuid, current.type(), current.tier(),
                current.poiName()));
        while (history.size() > COMPLETED_HISTORY_LIMIT) history.removeFirst();
        if (current.type().equals("OPEN_TRADE_ROUTE")) unlockedRoutes.add(playerUuid);
        setDirty();
        return true;
    }

    public synchronized void addPendingItem(final UUID playerUuid,
            final String itemId, final int quantity) {
        requireUsable();
        if (quantity <= 0) return;
        pendingItems.computeIfAbsent(playerUuid, ignored -> new ArrayList<>())
                .add(new PendingItem(playerUuid, itemId, quantity));
        setDirty();
    }

    public synchronized List<PendingItem> pendingItems(final UUID playerUuid) {
        requireUsable();
        return List.copyOf(pendingItems.getOrDefault(playerUuid, List.of()));
    }

    public synchronized void removePendingItem(final UUID playerUuid,
            final PendingItem expected) {
        requireUsable();
        if (pendingDeliveries.tracked(playerUuid)) {
            throw new IllegalStateException(
                    "Tracked pending items require measured journal completion");
        }
        final List<PendingItem> values = pendingItems.get(playerUuid);
        if (values == null || !values.remove(expected)) return;
        if (values.isEmpty()) pendingItems.remove(playerUuid); setDirty();
    }

    /** Starts measured migration of one still-queued mission item. */
    public synchronized LegacyPendingDeliveries.Attempt beginPendingItem(
            final UUID player, final LegacyRewardCutover.Descriptor authority, final int index) {
        requireUsable();
        final List<PendingItem> rows = pendingItems(player);
        if (index < 0 || index >= rows.size()) return null;
        final PendingItem row = rows.get(index);
        final LegacyPendingDeliveries.Attempt attempt = pendingDeliveries.begin(player,
                authority, pendingDigest(player, rows), row.itemId(), index, row.quantity());
        if (attempt != null) setDirty();
        return attempt;
    }

    /** Verifies that a measured item occupies its exact queue row. */
    public synchronized boolean currentPendingItem(
            final LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (!pendingDeliveries.owns(attempt)) return false;
        final LegacyPendingDeliveries.Receipt receipt = attempt.receipt();
        final List<PendingItem> rows = pendingItems(receipt.player());
        return receipt.index() < rows.size()
                && rows.get(receipt.index()).itemId().equals(receipt.itemId())
                && rows.get(receipt.index()).quantity() == receipt.requested()
                && pendingDigest(receipt.player(), rows).equals(receipt.currentDigest());
    }

    /**
     * Reduces one queue row by the measured quantity and records the completion
     * in the delivery journal; a row that no longer matches the receipt is held.
     */
    public synchronized boolean completePendingItem(
            final LegacyPendingDeliveries.Attempt attempt, final int inserted,
            final int remainder) {
        requireUsable();
        if (!pendingDeliveries.owns(attempt)) return false;
        final LegacyPendingDeliveries.Receipt receipt = attempt.receipt();
        final UUID player = receipt.player();
        final List<PendingItem> rows = pendingItems(player);
        final String digest = pendingDigest(player, rows);
        if (!digest.equals(receipt.currentDigest()) || receipt.index() >= rows.size()
                || !rows.get(receipt.index()).itemId().equals(receipt.itemId())
                || rows.get(receipt.index()).quantity() != receipt.requested()) {
            holdPendingItem(attempt); return false;
        }
        if (inserted < 0 || remainder < 0
                || (long) inserted + remainder != receipt.requested()) {
            throw new IllegalArgumentException("Unconfirmed pending item quantity");
        }
        final ArrayList<PendingItem> after = new ArrayList<>(rows);
        if (remainder == 0) after.remove(receipt.index());
        else after.set(receipt.index(), new PendingItem(
                player, receipt.itemId(), remainder));
        if (!pendingDeliveries.complete(attempt, digest, pendingDigest(player, after),
                inserted, remainder)) return false;
        if (after.isEmpty()) pendingItems.remove(player); else pendingItems.put(player, after);
        setDirty();
        return true;
    }

    public synchronized void holdPendingItem(
            final LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (pendingDeliveries.hold(attempt)) setDirty();
    }

    private static String pendingDigest(final UUID player, final List<PendingItem> rows) {
        return LegacyPendingDeliveries.itemsDigest(player, rows.stream()
                .map(row -> new LegacyRewardCutover.ItemClaim(
                        row.itemId(), row.quantity()))
                .toList());
    }

    public synchronized boolean routeUnlocked(final UUID playerUuid) {
        requireUsable();
        return unlockedRoutes.contains(playerUuid);
    }

    public synchronized List<UUID> completedMissionIds(final UUID playerUuid) {
        requireUsable();
        return completedMissions.getOrDefault(playerUuid, List.of()).stream()
                .map(CompletedMission::missionUuid).toList();
    }

    /** Returns whether a persisted non-terminal receipt references this mission. */
    public synchronized boolean hasNonTerminalActiveMission(final UUID missionUuid) {
        requireUsable();
        Objects.requireNonNull(missionUuid, "missionUuid");
        return active.values().stream().anyMatch(mission -> mission.missionUuid().equals(missionUuid)
                && !mission.phase().terminal());
    }

    /** Returns bounded, recorded completion proof for a player. */
    public synchronized List<CompletedMission> completedMissionHistory(final UUID playerUuid) {
        requireUsable();
        return List.copyOf(completedMissions.getOrDefault(playerUuid, List.of()));
    }

    /** Persists a light-cleanup request for a night-generator quest. */
    public synchronized void requestNightGeneratorLightCleanup(final UUID missionUuid) {
        requireUsable();
        Objects.requireNonNull(missionUuid, "missionUuid");
        if (!pendingNightGeneratorLightCleanup.add(missionUuid)) return;
        setDirty();
    }

    /** Returns missions whose night lights still need cleanup, sorted. */
    public synchronized List<UUID> pendingNightGeneratorLightCleanup() {
        requireUsable();
        return pendingNightGeneratorLightCleanup.stream().sorted().toList();
    }

    /** Removes one pending light-cleanup request. */
    public synchronized boolean finishNightGeneratorLightCleanup(final UUID missionUuid) {
        requireUsable();
        Objects.requireNonNull(missionUuid, "missionUuid");
        if (!pendingNightGeneratorLightCleanup.remove(missionUuid)) return false;
        setDirty();
        return true;
    }

    String encode() {
        if (persistenceOrigin() == Origin.QUARANTINED) return preservedQuarantine();
        requireUsable();
        final List<ActiveMission> missions = active.values().stream()
                .sorted(Comparator.comparing(ActiveMission::playerUuid)).toList();
        final List<PendingItem> pending = pendingItems.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .flatMap(entry -> entry.getValue().stream()).toList();
        final List<CompletedMission> completed = completedMissions.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .flatMap(entry -> entry.getValue().stream()).toList();
        final Persistence data = new Persistence(missions, pending,
                unlockedRoutes.stream().sorted().toList(), completed,
                pendingNightGeneratorLightCleanup.stream().sorted().toList(),
                buriedSearches.values().stream()
                        .sorted(Comparator.comparing(BuriedMissionRun::missionId))
                        .toList());
        final List<LegacyPendingDeliveries.Receipt> deliveries =
                pendingDeliveries.entries();
        return DtcJson.toJson(deliveries.isEmpty() ? data : new JournalPersistence(
                data.active(), data.pendingItems(), data.unlockedRoutes(),
                data.completedMissions(), data.pendingNightGeneratorLightCleanup(),
                data.buriedSearches(), deliveries));
    }

    static TraderMissionSavedData decode(final String json) {
        try {
            final JournalPersistence saved = TraderSavedDataJson.decode(
                    json, JournalPersistence.class, true);
            return new TraderMissionSavedData(new Persistence(saved.active(),
                    saved.pendingItems(), saved.unlockedRoutes(),
                    saved.completedMissions(), saved.pendingNightGeneratorLightCleanup(),
                    saved.buriedSearches()), saved.pendingDeliveries());
        } catch (final RuntimeException journalFailure) {
            try {
                final Persistence persistence = TraderSavedDataJson.decode(json, Persistence.class, true);
                return new TraderMissionSavedData(persistence);
            } catch (final RuntimeException currentFailure) {
                try {
                    final BeforeBuriedPersistence old = TraderSavedDataJson.decode(
                            json, BeforeBuriedPersistence.class, true);
                    return new TraderMissionSavedData(new Persistence(
                            old.active(), old.pendingItems(), old.unlockedRoutes(),
                            old.completedMissions(),
                            old.pendingNightGeneratorLightCleanup(), List.of()));
                } catch (final RuntimeException failure) {
                    failure.addSuppressed(journalFailure); failure.addSuppressed(currentFailure);
                    return new TraderMissionSavedData(json, failure);
                }
            }
        }
    }

    private static <T> List<T> safe(final List<T> values) {
        return values == null ? List.of() : values;
    }

    public enum Phase {
        TRAVEL_TO_RALLY,
        OBJECTIVE_ACTIVE,
        OBJECTIVE_COMPLETE,
        RETURN_TO_TRADER,
        REWARD_AVAILABLE,
        REWARDED,
        ABANDONED;

        public boolean terminal() { return this == REWARDED || this == ABANDONED; }

        boolean canTransitionTo(final Phase target) {
            if (target == ABANDONED && !terminal()) return true;
            return switch (this) {
                case TRAVEL_TO_RALLY -> target == OBJECTIVE_ACTIVE;
                case OBJECTIVE_ACTIVE -> target == OBJECTIVE_COMPLETE;
                case OBJECTIVE_COMPLETE -> target == RETURN_TO_TRADER;
                case RETURN_TO_TRADER -> target == REWARD_AVAILABLE;
                case REWARD_AVAILABLE -> target == REWARDED;
                default -> false;
            };
        }
    }

    public record ActiveMission(UUID playerUuid, UUID missionUuid, UUID traderUuid,
                                UUID settlementUuid, UUID poiUuid, String type, int tier,
                                Phase phase, String poiName, String targetDimension,
                                int targetX, int targetY, int targetZ, double activationRadius,
                                String traderDimension, int traderX, int traderY, int traderZ,
                                int moneyReward, List<String> itemChoices, boolean fetchDone,
                                boolean clearDone, boolean generatorDone, long revision,
                                int contractVersion, NightGeneratorRun generatorRun) {
        public ActiveMission {
            itemChoices = List.copyOf(itemChoices);
            if (tier < 1 || tier > 6 || !(itemChoices.isEmpty()
                    || itemChoices.size() == 5)
                    || revision < 1
                    || contractVersion < 0
                    || contractVersion > CURRENT_CONTRACT_VERSION) throw new IllegalArgumentException(
                    "invalid active mission");
            if (generatorRun != null && (!"GENERATOR_AND_CLEAR".equals(type)
                    || !missionUuid.equals(generatorRun.questUuid()))) {
                throw new IllegalArgumentException(
                        "night-generator run does not belong to this mission");
            }
            if (contractVersion == CURRENT_CONTRACT_VERSION && generatorDone
                    && (generatorRun == null || generatorRun.stage()
                    != NightGeneratorRun.Stage.SUCCEEDED)) {
                throw new IllegalArgumentException(
                        "generator completion requires a succeeded run");
            }
        }

        /** Creates a current-contract mission with no generator run. */
        public ActiveMission(UUID playerUuid, UUID missionUuid, UUID traderUuid,
                             UUID settlementUuid, UUID poiUuid,
                             String type, int tier, Phase phase, String poiName,
                             String targetDimension, int targetX, int targetY,
                             int targetZ, double activationRadius,
                             String traderDimension, int traderX, int traderY,
                             int traderZ, int moneyReward, List<String> itemChoices,
                             boolean fetchDone, boolean clearDone, boolean generatorDone,
                             long revision) {
            this(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid,
                    type, tier, phase, poiName, targetDimension, targetX, targetY,
                    targetZ, activationRadius, traderDimension, traderX, traderY,
                    traderZ, moneyReward, itemChoices, fetchDone, clearDone,
                    generatorDone, revision, CURRENT_CONTRACT_VERSION, null);
        }

        public ActiveMission(UUID playerUuid, UUID missionUuid, UUID traderUuid,
                             UUID settlementUuid, UUID poiUuid,
                             String type, int tier, Phase phase, String poiName,
                             String targetDimension, int targetX, int targetY,
                             int targetZ, double activationRadius,
                             String traderDimension, int traderX, int traderY,
                             int traderZ, int moneyReward, List<String> itemChoices,
                             boolean fetchDone, boolean clearDone, boolean generatorDone,
                             long revision, int contractVersion) {
            this(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid,
                    type, tier, phase, poiName, targetDimension, targetX, targetY,
                    targetZ, activationRadius, traderDimension, traderX, traderY,
                    traderZ, moneyReward, itemChoices, fetchDone, clearDone,
                    generatorDone, revision, contractVersion, null);
        }

        public boolean legacyContract() {
            return contractVersion < CURRENT_CONTRACT_VERSION;
        }

        ActiveMission withPhase(final Phase target) {
            return new ActiveMission(playerUuid, missionUuid, traderUuid, settlementUuid,
                    poiUuid, type, tier, target, poiName,
                    targetDimension, targetX, targetY, targetZ, activationRadius,
                    traderDimension, traderX, traderY, traderZ,
                    moneyReward, itemChoices, fetchDone, clearDone, generatorDone,
                    revision + 1, contractVersion, generatorRun);
        }

        ActiveMission withObjectives(final boolean fetch, final boolean clear,
                                     final boolean generator) {
            return new ActiveMission(playerUuid, missionUuid, traderUuid, settlementUuid,
                    poiUuid, type, tier, phase, poiName,
                    targetDimension, targetX, targetY, targetZ, activationRadius,
                    traderDimension, traderX, traderY, traderZ,
                    moneyReward, itemChoices, fetch, clear, generator,
                    revision + 1, contractVersion, generatorRun);
        }

        ActiveMission withGeneratorRun(final NightGeneratorRun run) {
            return new ActiveMission(playerUuid, missionUuid, traderUuid,
                    settlementUuid, poiUuid, type, tier, phase, poiName,
                    targetDimension, targetX, targetY, targetZ, activationRadius,
                    traderDimension, traderX, traderY, traderZ,
                    moneyReward, itemChoices, fetchDone, clearDone,
                    generatorDone, revision + 1, contractVersion, run);
        }

        ActiveMission withRewardChoices(final List<String> choices) {
            return new ActiveMission(playerUuid, missionUuid, traderUuid, settlementUuid,
                    poiUuid, type, tier, phase, poiName,
                    targetDimension, targetX, targetY, targetZ, activationRadius,
                    traderDimension, traderX, traderY, traderZ,
                    moneyReward, choices, fetchDone, clearDone, generatorDone,
                    revision + 1, contractVersion, generatorRun);
        }
    }

    public record PendingItem(UUID playerUuid, String itemId, int quantity) {}
    public record CompletedMission(UUID playerUuid, UUID missionUuid,
                                   String type, int tier, String poiName) {
        public CompletedMission {
            Objects.requireNonNull(playerUuid, "playerUuid");
            Objects.requireNonNull(missionUuid, "missionUuid");
            type = type == null || type.isBlank() ? "UNKNOWN" : type;
            tier = Math.max(0, Math.min(6, tier));
            poiName = Objects.requireNonNullElse(poiName, "");
        }

        public CompletedMission(final UUID playerUuid, final UUID missionUuid) {
            this(playerUuid, missionUuid, "UNKNOWN", 0, "");
        }
    }
    /** Hash and counts describing the mission save for acceptance checks. */
    public record AcceptanceSnapshot(
            boolean present, String canonicalSha256, long activeMissionCount,
            long pendingItemCount, long completedMissionCount,
            long unlockedRouteCount, long duplicateCount,
            boolean recoveryRequired, boolean isDirty) {
        private static final AcceptanceSnapshot ABSENT = new AcceptanceSnapshot(
                false, ABSENT_ACCEPTANCE_SHA256, 0, 0, 0, 0, 0, false, false);

        public AcceptanceSnapshot {
            if (!Hashing.isSha256(canonicalSha256)) {
                throw new IllegalArgumentException(
                        "acceptance hash must be lowercase SHA-256");
            }
            if (activeMissionCount < 0 || pendingItemCount < 0
                    || completedMissionCount < 0 || unlockedRouteCount < 0
                    || duplicateCount < 0) throw new IllegalArgumentException(
                            "acceptance counts must not be negative");
            if (!present && (activeMissionCount != 0 || pendingItemCount != 0
                    || completedMissionCount != 0 || unlockedRouteCount != 0
                    || duplicateCount != 0 || recoveryRequired || isDirty)) {
                throw new IllegalArgumentException(
                        "absent mission acceptance evidence must be empty and clean");
            }
        }

        public static AcceptanceSnapshot absent() { return ABSENT; }
    }
    private record JournalPersistence(List<ActiveMission> active, List<PendingItem> pendingItems,
                                      List<UUID> unlockedRoutes, List<CompletedMission> completedMissions,
                                      List<UUID> pendingNightGeneratorLightCleanup,
                                      List<BuriedMissionRun> buriedSearches,
                                      List<LegacyPendingDeliveries.Receipt> pendingDeliveries) {}

    private record BeforeBuriedPersistence(List<ActiveMission> active,
            List<PendingItem> pendingItems, List<UUID> unlockedRoutes,
            List<CompletedMission> completedMissions,
            List<UUID> pendingNightGeneratorLightCleanup) {}

    private record Persistence(List<ActiveMission> active, List<PendingItem> pendingItems,
                               List<UUID> unlockedRoutes, List<CompletedMission> completedMissions,
                               List<UUID> pendingNightGeneratorLightCleanup,
                               List<BuriedMissionRun> buriedSearches) {}
}
