/*
 * Keeps each player's trader economy: tier and tier progress, pending money, bought and sold
 * counts per stock epoch and item, daily counts for guaranteed basics, stock periods, and a
 * journal of pending money deliveries. Every public operation is synchronized and calls
 * requireUsable first, and changes call setDirty so the saved-data system writes them. Purchases
 * and sales are checked against quotas and can be rolled back by quantity. Pending money is paid
 * out through beginPendingMoney, an optional currentPendingMoney check, and then
 * completePendingMoney or holdPendingMoney. A digest of player and amount ties each attempt to the
 * balance it started from. Decoding tries three JSON shapes in turn.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.serialization.Codec;

import de.morau.dtccore.api.mission.LegacyRewardCutover;
import de.morau.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class TraderEconomySavedData extends GuardedTraderSavedData {
    /**
     * Maps the JSON payload string to and from an instance through decode and encode, so every
     * load and save passes through those two methods.
     */
    private static final Codec<TraderEconomySavedData> CODEC =
            TraderEconomyPayloadCodec.JSON.xmap(TraderEconomySavedData::decode, TraderEconomySavedData::encode);
    /**
     * Registered under the id trader_economy; get supplies its own constructor reference to
     * getOrCreate instead of relying on this type's default factory slot.
     */
    public static final SavedDataType<TraderEconomySavedData> TYPE = new SavedDataType<>(
            DtcSettlements.id("trader_economy"), TraderSavedDataAccess::rejectDefaultFactory, CODEC, null);
    /**
     * Holds only players whose state has been written; readers fall back to PlayerState.initial
     * for absent ones.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();
    /**
     * Consumed purchase quantities keyed by player, trader, stock epoch and item; rollbacks remove
     * an entry once its count is no longer positive.
     */
    private final Map<LedgerKey, Integer> bought = new HashMap<>();
    private final Map<LedgerKey, Integer> sold = new HashMap<>();
    /**
     * Per world day counts of guaranteed purchases, checked against a fixed cap of 8 in both
     * dailyRemaining and recordPurchase.
     */
    private final Map<DailyKey, Integer> dailyBasics = new HashMap<>();
    private final TraderStockPeriods stockPeriods;
    private final LegacyPendingDeliveries pendingDeliveries;

    /**
     * Each constructor that builds fresh data starts with no stock periods and an empty MONEY
     * delivery journal.
     */
    public TraderEconomySavedData() {
        stockPeriods = new TraderStockPeriods(List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY, List.of());
    }
    private TraderEconomySavedData(TraderSavedDataAccess.NewDataPermit permit) {
        super(permit);
        stockPeriods = new TraderStockPeriods(List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY, List.of());
    }
    /**
     * Used by decode when no JSON shape parses; it carries the raw text and the last failure, with
     * the earlier failures attached as suppressed.
     */
    private TraderEconomySavedData(String raw, RuntimeException failure) {
        super(raw, failure);
        stockPeriods = new TraderStockPeriods(List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY, List.of());
    }

    private TraderEconomySavedData(Persistence persistence) { this(persistence, List.of()); }

    /**
     * Null lists count as empty, and a duplicate player UUID or an invalid or duplicate ledger
     * entry throws. Because decode calls this inside its try blocks, such a payload falls through
     * to the next shape and finally to the raw-text instance.
     */
    private TraderEconomySavedData(Persistence persistence, List<LegacyPendingDeliveries.Receipt> deliveries) {
        super(GuardedTraderSavedData.Origin.DECODED_VALID);
        pendingDeliveries = new LegacyPendingDeliveries(
                LegacyRewardCutover.Channel.MONEY, deliveries);
        stockPeriods = new TraderStockPeriods(persistence.stockPeriods());
        safe(persistence.players()).forEach(state -> {
            if (players.putIfAbsent(state.playerUuid(), state) != null) {
                throw new IllegalArgumentException("duplicate player ledger");
            }
        });
        safe(persistence.bought()).forEach(value -> putUnique(bought, value.key(), value.quantity()));
        safe(persistence.sold()).forEach(value -> putUnique(sold, value.key(), value.quantity()));
        safe(persistence.dailyBasics()).forEach(value -> putUnique(dailyBasics, value.key(), value.quantity()));
    }

    /**
     * Returns the server's shared instance, creating it through TraderSavedDataAccess when none
     * exists yet.
     */
    public static TraderEconomySavedData get(MinecraftServer server) {
        return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderEconomySavedData::new);
    }

    /**
     * Marks the data dirty only when select returns a different Period object than the one current
     * held before the call. The comparison is by identity, so returning the same period object
     * leaves the data clean.
     */
    synchronized TraderStockPeriods.Period stockPeriod(UUID player, UUID trader, UUID settlement,
                                                       long epoch, BooleanSupplier current,
                                                       Supplier<Optional<CharacterSkillRanks.Snapshot>> paid,
                                                       IntFunction<List<TraderStockPeriods.Tier>> generate) {
        requireUsable();
        TraderStockPeriods.Key key = new TraderStockPeriods.Key(player, trader);
        TraderStockPeriods.Period previous = stockPeriods.current(key);
        TraderStockPeriods.Period selected = stockPeriods.select(
                key, settlement, epoch, current, paid, generate);
        if (previous != selected) {
            setDirty();
        }
        return selected;
    }

    /**
     * The initial state (tier 1, zero progress, zero pending) is returned without being stored, so
     * a lookup never adds an entry or marks the data dirty.
     */
    public synchronized PlayerState player(UUID playerUuid) {
        requireUsable();
        return players.getOrDefault(playerUuid, PlayerState.initial(playerUuid));
    }

    public synchronized int tier(UUID playerUuid) {
        requireUsable();
        return player(playerUuid).tier();
    }

    /**
     * Looks up how much this player already bought for this epoch and item, with a missing entry
     * counting as 0, and measures it against the generated stock quantity.
     */
    public synchronized int remaining(UUID playerUuid, UUID traderUuid, long stockEpoch, String itemId, int generatedQuantity) {
        requireUsable();
        int consumed = bought.getOrDefault(new LedgerKey(playerUuid, traderUuid, stockEpoch, itemId), 0);
        return TraderLedgerRules.remaining(consumed, generatedQuantity);
    }

    /**
     * Same calculation as remaining, but per world day and against the fixed daily cap of 8.
     */
    public synchronized int dailyRemaining(UUID playerUuid, UUID traderUuid, long worldDay, String itemId) {
        requireUsable();
        int consumed = dailyBasics.getOrDefault(new DailyKey(playerUuid, traderUuid, worldDay, itemId), 0);
        return TraderLedgerRules.remaining(consumed, 8);
    }

    /**
     * Both quotas are checked before either map is written, so a purchase refused by the daily cap
     * leaves the stock counter untouched. A negative result from nextWithinQuota means the
     * purchase is refused.
     */
    public synchronized boolean recordPurchase(UUID playerUuid, UUID traderUuid, long stockEpoch, long worldDay,
                                               String itemId, int quantity, int generatedQuantity, boolean guaranteed) {
        requireUsable();
        LedgerKey key = new LedgerKey(playerUuid, traderUuid, stockEpoch, itemId);
        int nextConsumed = TraderLedgerRules.nextWithinQuota(bought.getOrDefault(key, 0), quantity, generatedQuantity);
        if (nextConsumed < 0) return false;
        DailyKey dailyKey = new DailyKey(playerUuid, traderUuid, worldDay, itemId);
        // For non-guaranteed items the daily check is skipped; the placeholder 0 is never stored
        // because the write below is also gated on guaranteed.
        int nextDaily = guaranteed ? TraderLedgerRules.nextWithinQuota(
                dailyBasics.getOrDefault(dailyKey, 0), quantity, 8) : 0;
        if (nextDaily < 0) return false;
        if (guaranteed) dailyBasics.put(dailyKey, nextDaily);
        bought.put(key, nextConsumed);
        // Pruning runs only here, after a successful purchase, so old sale and daily entries
        // linger until the next purchase.
        prune(stockEpoch, worldDay);
        setDirty();
        return true;
    }

    /**
     * Undoes a recordPurchase with the same arguments. Counts that fall to zero are removed so
     * they do not linger in the saved output.
     */
    public synchronized void rollbackPurchase(UUID playerUuid, UUID traderUuid, long stockEpoch, long worldDay,
                                              String itemId, int quantity, boolean guaranteed) {
        requireUsable();
        if (quantity <= 0) throw new IllegalArgumentException("rollback quantity must be positive");
        LedgerKey key = new LedgerKey(playerUuid, traderUuid, stockEpoch, itemId);
        DailyKey dailyKey = new DailyKey(playerUuid, traderUuid, worldDay, itemId);
        int remaining = TraderLedgerRules.subtractKnown(bought.getOrDefault(key, 0), quantity);
        int dailyRemaining = guaranteed ? TraderLedgerRules.subtractKnown(
                dailyBasics.getOrDefault(dailyKey, 0), quantity) : 0;
        putOrRemove(bought, key, remaining);
        if (guaranteed) putOrRemove(dailyBasics, dailyKey, dailyRemaining);
        setDirty();
    }

    /**
     * Sales are limited per stock epoch by cycleLimit only; there is no daily counter and no
     * pruning on this path.
     */
    public synchronized boolean recordSale(UUID playerUuid, UUID traderUuid, long stockEpoch,
                                           String itemId, int quantity, int cycleLimit) {
        requireUsable();
        LedgerKey key = new LedgerKey(playerUuid, traderUuid, stockEpoch, itemId);
        int next = TraderLedgerRules.nextWithinQuota(sold.getOrDefault(key, 0), quantity, cycleLimit);
        if (next < 0) return false;
        sold.put(key, next);
        setDirty();
        return true;
    }

    /**
     * Counterpart of recordSale. It subtracts the quantity from the sold count and removes the
     * entry once nothing positive remains.
     */
    public synchronized void rollbackSale(UUID playerUuid, UUID traderUuid, long stockEpoch,
                                          String itemId, int quantity) {
        requireUsable();
        if (quantity <= 0) throw new IllegalArgumentException("rollback quantity must be positive");
        LedgerKey key = new LedgerKey(playerUuid, traderUuid, stockEpoch, itemId);
        putOrRemove(sold, key, TraderLedgerRules.subtractKnown(sold.getOrDefault(key, 0), quantity));
        setDirty();
    }

    /**
     * A zero amount returns before any write, so it neither creates a player entry nor marks the
     * data dirty.
     */
    public synchronized void addPendingMoney(UUID playerUuid, int amount) {
        requireUsable();
        if (amount < 0) throw new IllegalArgumentException("negative pending amount");
        if (amount == 0) return;
        PlayerState current = player(playerUuid);
        players.put(playerUuid, current.withPendingMoney(
                TraderLedgerRules.addPending(current.pendingMoney(), amount)));
        setDirty();
    }

    public synchronized int pendingMoney(UUID playerUuid) {
        requireUsable();
        return player(playerUuid).pendingMoney();
    }

    /**
     * Refuses players the delivery journal tracks, so a tracked balance only changes through
     * completePendingMoney against a matching digest.
     */
    public synchronized void clearPendingMoney(UUID playerUuid, int delivered) {
        requireUsable();
        if (delivered < 0) throw new IllegalArgumentException("negative delivered amount");
        if (delivered == 0) return;
        if (pendingDeliveries.tracked(playerUuid)) {
            throw new IllegalStateException(
                    "Tracked pending money requires measured journal completion");
        }
        PlayerState current = player(playerUuid);
        players.put(playerUuid, current.withPendingMoney(
                TraderLedgerRules.subtractKnown(current.pendingMoney(), delivered)));
        setDirty();
    }

    /**
     * Returns null when nothing is pending, otherwise whatever begin returns. The attempt records
     * the item id b7_core:dollars, the amount as the requested quantity, and a digest of player
     * and balance. The data is marked dirty only when an attempt was actually created.
     */
    public synchronized LegacyPendingDeliveries.Attempt beginPendingMoney(
            UUID player, LegacyRewardCutover.Descriptor authority) {
        requireUsable();
        int amount = pendingMoney(player);
        if (amount == 0) return null;
        LegacyPendingDeliveries.Attempt attempt = pendingDeliveries.begin(
                player, authority, LegacyPendingDeliveries.moneyDigest(player, amount),
                "b7_core:dollars", 0, amount);
        if (attempt != null) setDirty();
        return attempt;
    }

    /**
     * True only if the journal still owns the attempt and the current balance both equals the
     * requested amount and hashes to the recorded digest. Callers can use it to confirm nothing
     * changed before paying out.
     */
    public synchronized boolean currentPendingMoney(LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        return pendingDeliveries.owns(attempt)
                && pendingMoney(attempt.receipt().player()) == attempt.receipt().requested()
                && LegacyPendingDeliveries.moneyDigest(attempt.receipt().player(),
                pendingMoney(attempt.receipt().player())).equals(
                attempt.receipt().currentDigest());
    }

    /**
     * If the balance changed since the attempt began, the attempt is held instead of completed and
     * false is returned.
     */
    public synchronized boolean completePendingMoney(LegacyPendingDeliveries.Attempt attempt,
                                                     int inserted, int remainder) {
        requireUsable();
        if (!pendingDeliveries.owns(attempt)) return false;
        UUID player = attempt.receipt().player();
        PlayerState before = player(player);
        String digest = LegacyPendingDeliveries.moneyDigest(player, before.pendingMoney());
        if (!digest.equals(attempt.receipt().currentDigest())
                || before.pendingMoney() != attempt.receipt().requested()) {
            holdPendingMoney(attempt);
            return false;
        }
        // The sum is taken as a long so two large ints cannot wrap around. For example, with a
        // balance of 100, inserted 70 and remainder 30 pass, and the balance becomes 30.
        if (inserted < 0 || remainder < 0 || (long) inserted + remainder != before.pendingMoney()) {
            throw new IllegalArgumentException("Unconfirmed pending money quantity");
        }
        PlayerState next = before.withPendingMoney(remainder);
        // The player state is written only after the journal accepts completion, so a rejected
        // completion leaves the balance as it was.
        if (!pendingDeliveries.complete(attempt, digest,
                LegacyPendingDeliveries.moneyDigest(player, remainder), inserted, remainder)) {
            return false;
        }
        players.put(player, next);
        setDirty();
        return true;
    }

    /**
     * Marks dirty only when hold reports that it changed the journal.
     */
    public synchronized void holdPendingMoney(LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (pendingDeliveries.hold(attempt)) setDirty();
    }

    /**
     * Applies the points through TraderLedgerRules, stores the new tier and progress, and reports
     * the progress the new tier requires.
     */
    public synchronized TierResult addTierProgress(UUID playerUuid, int points) {
        requireUsable();
        PlayerState current = player(playerUuid);
        TraderLedgerRules.TierProgress next = TraderLedgerRules.addTierProgress(
                current.tier(), current.tierProgress(), points);
        players.put(playerUuid, current.withTier(next.tier(), next.progress()));
        setDirty();
        return new TierResult(next.tier(), next.progress(), requiredProgress(next.tier()));
    }

    public static int requiredProgress(int tier) { return TraderLedgerRules.requiredProgress(tier); }

    /**
     * Keeps the current and two previous epochs or days. With current epoch 10, entries for epochs
     * 8, 9 and 10 stay and epoch 7 is dropped.
     */
    private void prune(long currentEpoch, long currentDay) {
        bought.keySet().removeIf(key -> key.stockEpoch() < currentEpoch - 2);
        sold.keySet().removeIf(key -> key.stockEpoch() < currentEpoch - 2);
        dailyBasics.keySet().removeIf(key -> key.worldDay() < currentDay - 2);
    }

    /**
     * Zero or negative counts delete the key, so maps never store empty entries.
     */
    private static <K> void putOrRemove(Map<K, Integer> values, K key, int remaining) {
        if (remaining > 0) values.put(key, remaining);
        else values.remove(key);
    }

    /**
     * Quarantined data is written back as the preserved text without the usability check, so an
     * unreadable payload survives a save.
     */
    String encode() {
        if (persistenceOrigin() == GuardedTraderSavedData.Origin.QUARANTINED) return preservedQuarantine();
        requireUsable();
        // Players are sorted by UUID and ledger entries by key string, so the same state always
        // yields the same JSON.
        Persistence data = new Persistence(players.values().stream()
                .sorted(Comparator.comparing(PlayerState::playerUuid)).toList(),
                entries(bought), entries(sold), dailyEntries(dailyBasics), stockPeriods.entries());
        List<LegacyPendingDeliveries.Receipt> deliveries = pendingDeliveries.entries();
        // The journal shape is used only when deliveries exist; otherwise the plain Persistence
        // shape is written.
        return DtcJson.toJson(deliveries.isEmpty() ? data : new JournalPersistence(
                data.players(), data.bought(), data.sold(), data.dailyBasics(),
                data.stockPeriods(), deliveries));
    }

    /**
     * Tries the journal shape, then the shape without deliveries, then the legacy shape without
     * stock periods, which loads with an empty stock period list. The first shape that both parses
     * and passes the constructor's checks wins.
     */
    static TraderEconomySavedData decode(String json) {
        try {
            JournalPersistence saved = TraderSavedDataJson.decode(json, JournalPersistence.class, false);
            return new TraderEconomySavedData(new Persistence(saved.players(), saved.bought(),
                    saved.sold(), saved.dailyBasics(), saved.stockPeriods()), saved.pendingDeliveries());
        } catch (RuntimeException journalFailure) {
            try {
                Persistence persistence = TraderSavedDataJson.decode(json, Persistence.class, false);
                return new TraderEconomySavedData(persistence);
            } catch (RuntimeException modernFailure) {
                try {
                    LegacyPersistence legacy = TraderSavedDataJson.decode(json, LegacyPersistence.class, false);
                    return new TraderEconomySavedData(new Persistence(legacy.players(), legacy.bought(),
                            legacy.sold(), legacy.dailyBasics(), List.of()));
                } catch (RuntimeException failure) {
                    // Keeps all three failures together on the quarantined instance for diagnosis.
                    failure.addSuppressed(modernFailure);
                    failure.addSuppressed(journalFailure);
                    return new TraderEconomySavedData(json, failure);
                }
            }
        }
    }

    /**
     * The compact constructor enforces tier 1 to 6 and non-negative progress and pending money, so
     * invalid decoded states throw and fail that decode shape.
     */
    public record PlayerState(UUID playerUuid, int tier, int tierProgress, int pendingMoney) {
        public PlayerState {
            if (tier < 1 || tier > 6 || tierProgress < 0 || pendingMoney < 0) {
                throw new IllegalArgumentException("invalid player economy state");
            }
        }
        /**
         * Default state for a player with no stored entry.
         */
        static PlayerState initial(UUID playerUuid) { return new PlayerState(playerUuid, 1, 0, 0); }
        PlayerState withPendingMoney(int amount) { return new PlayerState(playerUuid, tier, tierProgress, amount); }
        PlayerState withTier(int nextTier, int progress) { return new PlayerState(playerUuid, nextTier, progress, pendingMoney); }
    }

    /**
     * Result of addTierProgress: the new tier and progress plus the progress that tier requires.
     */
    public record TierResult(int tier, int progress, int required) {}
    /**
     * Identifies one stock epoch's count for a player, trader and item.
     */
    private record LedgerKey(UUID playerUuid, UUID traderUuid, long stockEpoch, String itemId) {}
    private record DailyKey(UUID playerUuid, UUID traderUuid, long worldDay, String itemId) {}
    private record LedgerValue(LedgerKey key, int quantity) {}
    private record DailyValue(DailyKey key, int quantity) {}
    /**
     * Shape written when the delivery journal is empty.
     */
    private record Persistence(List<PlayerState> players, List<LedgerValue> bought, List<LedgerValue> sold,
                               List<DailyValue> dailyBasics,
                               List<TraderStockPeriods.Entry> stockPeriods) {}
    private record JournalPersistence(List<PlayerState> players, List<LedgerValue> bought,
                                      List<LedgerValue> sold, List<DailyValue> dailyBasics,
                                      List<TraderStockPeriods.Entry> stockPeriods,
                                      List<LegacyPendingDeliveries.Receipt> pendingDeliveries) {}
    /**
     * Shape without stock periods or deliveries, tried last by decode.
     */
    private record LegacyPersistence(List<PlayerState> players, List<LedgerValue> bought,
                                     List<LedgerValue> sold, List<DailyValue> dailyBasics) {}

    /**
     * Rejects a null key, a negative quantity or a key already present, which makes the whole
     * decode shape fail.
     */
    private static <K> void putUnique(Map<K, Integer> target, K key, int quantity) {
        if (key == null || quantity < 0 || target.putIfAbsent(key, quantity) != null) {
            throw new IllegalArgumentException("invalid or duplicate persisted ledger entry");
        }
    }
    /**
     * Sorting uses the record's toString, which spells out all key components, giving a stable
     * order for output. The result is an unmodifiable copy.
     */
    private static List<LedgerValue> entries(Map<LedgerKey, Integer> source) {
        List<LedgerValue> values = new ArrayList<>();
        source.forEach((key, value) -> values.add(new LedgerValue(key, value)));
        values.sort(Comparator.comparing(value -> value.key().toString()));
        return List.copyOf(values);
    }
    /**
     * Same conversion and ordering as entries, applied to the daily counts.
     */
    private static List<DailyValue> dailyEntries(Map<DailyKey, Integer> source) {
        List<DailyValue> values = new ArrayList<>();
        source.forEach((key, value) -> values.add(new DailyValue(key, value)));
        values.sort(Comparator.comparing(value -> value.key().toString()));
        return List.copyOf(values);
    }
    /**
     * Treats a list absent from the JSON as empty.
     */
    private static <T> List<T> safe(List<T> values) { return values == null ? List.of() : values; }
}
