/*
 * Keeps a per node, epoch and item count of paid vending units already sold, saved as one JSON
 * string through a string codec. get loads or creates the ledger from server storage, then drops
 * entries for items no longer in the item registry, at most once per instance. reserveOne takes
 * one unit while the count is below the cycle quantity, first pruning entries more than two epochs
 * old when a newer epoch appears; rollbackOne gives one unit back. Decoding checks the whole saved
 * list, and any invalid content yields an unhealthy ledger that reports zero stock, refuses
 * reservations, ignores rollbacks and saves a fixed sentinel. Methods that read or change the map
 * synchronize on the instance.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * Persistent ledger for paid vending consumption. Reservations can be rolled
 * back, and entries are retained for two elapsed stock epochs.
 */
public final class VendingStockSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String INVALID_LEDGER_SENTINEL = "!DTC_VENDING_LEDGER_INVALID!";

    private static final Codec<VendingStockSavedData> CODEC =
        Codec.STRING.xmap(VendingStockSavedData::decode, VendingStockSavedData::encode);

    public static final SavedDataType<VendingStockSavedData> TYPE = new SavedDataType<>(
        DtcSettlements.id("vending_stock"),
        VendingStockSavedData::new,
        CODEC,
        null
    );

    /**
     * Sold counts keyed by node, epoch and item; stored values stay in 1..MAXIMUM_CYCLE_QUANTITY
     * because reservations stop at the cycle quantity and rollbacks remove a key on reaching zero.
     */
    private final Map<StockKey, Integer> purchased = new HashMap<>();
    private final boolean healthy;
    /**
     * Set on the first reconciliation, so later get calls on the same instance skip the registry
     * scan.
     */
    private boolean registryReconciled;
    /**
     * Starts below every valid epoch (epochs are at least 0), so the first reservation always runs
     * maintenance.
     */
    private long lastMaintenanceEpoch = Long.MIN_VALUE;
    private int maintenanceRuns;

    public VendingStockSavedData() {
        this.healthy = true;
    }

    /**
     * Used by decode; the whole list is validated before anything is copied, so an invalid save
     * never leaves a partly filled map, only an empty unhealthy one.
     */
    private VendingStockSavedData(final Persistence persistence) {
        final String invalidReason = validatePersistence(persistence);
        this.healthy = invalidReason == null;
        if (!this.healthy) {
            LOGGER.error(
                "DTC vending stock persistence is invalid ({}); all paid vending purchases fail closed until a valid backup is restored",
                invalidReason
            );
            return;
        }
        for (final Purchase entry : persistence.purchases()) {
            this.purchased.put(entry.key(), entry.quantity());
        }
    }

    private VendingStockSavedData(final boolean healthy) {
        this.healthy = healthy;
    }

    /**
     * computeIfAbsent either loads through the codec or calls the public no-arg constructor;
     * reconciliation then runs on the returned instance.
     */
    public static VendingStockSavedData get(final MinecraftServer server) {
        final VendingStockSavedData data = server.getDataStorage().computeIfAbsent(TYPE);
        data.reconcileRegistry();
        return data;
    }

    public synchronized int remaining(
        final String stableNodeKey,
        final long epoch,
        final String itemId,
        final int cycleQuantity
    ) {
        // Arguments are validated before the health check, so bad input throws even on an
        // unhealthy ledger.
        validate(stableNodeKey, epoch, itemId, cycleQuantity);
        if (!this.healthy) {
            return 0;
        }
        final int consumed = this.purchased.getOrDefault(new StockKey(stableNodeKey, epoch, itemId), 0);
        // Clamped because the stored count can exceed a smaller cycle quantity passed later; for
        // example cycleQuantity 3 with 5 consumed gives 0, not -2.
        return Math.max(0, cycleQuantity - consumed);
    }

    synchronized boolean reserveOne(
        final String stableNodeKey,
        final long epoch,
        final String itemId,
        final int cycleQuantity
    ) {
        validate(stableNodeKey, epoch, itemId, cycleQuantity);
        if (!this.healthy) {
            return false;
        }
        // Runs before the lookup so stale epochs are pruned first; a call for an older epoch than
        // one already seen does no pruning.
        this.maintainEpoch(epoch);
        final StockKey key = new StockKey(stableNodeKey, epoch, itemId);
        final int consumed = this.purchased.getOrDefault(key, 0);
        // For example cycleQuantity 4: counts 0 through 3 are raised to 1 through 4, and a fifth
        // call finds 4 and fails without changing anything.
        if (consumed >= cycleQuantity) {
            return false;
        }
        this.purchased.put(key, consumed + 1);
        this.setDirty();
        return true;
    }

    /**
     * Checks only identity, not a quantity, and does no epoch maintenance, so a rollback targets
     * exactly the key the reservation used.
     */
    synchronized void rollbackOne(final String stableNodeKey, final long epoch, final String itemId) {
        validateIdentity(stableNodeKey, epoch, itemId);
        if (!this.healthy) {
            return;
        }
        final StockKey key = new StockKey(stableNodeKey, epoch, itemId);
        final int consumed = this.purchased.getOrDefault(key, 0);
        // A rollback with no matching reservation is logged and ignored, so counts never go
        // negative.
        if (consumed <= 0) {
            LOGGER.error(
                "DTC rejected an unmatched vending reservation rollback for {} / {} / {}",
                stableNodeKey,
                epoch,
                itemId
            );
            return;
        }
        final int remaining = consumed - 1;
        if (remaining > 0) {
            this.purchased.put(key, remaining);
        } else {
            // Removing at zero keeps every stored count positive, which validatePersistence
            // demands when the save is reloaded.
            this.purchased.remove(key);
        }
        this.setDirty();
    }

    private static void validate(
        final String stableNodeKey,
        final long epoch,
        final String itemId,
        final int cycleQuantity
    ) {
        validateIdentity(stableNodeKey, epoch, itemId);
        if (cycleQuantity <= 0 || cycleQuantity > VendingStockService.MAXIMUM_CYCLE_QUANTITY) {
            throw new IllegalArgumentException("invalid vending cycle quantity");
        }
    }

    private static void validateIdentity(
        final String stableNodeKey,
        final long epoch,
        final String itemId
    ) {
        if (stableNodeKey == null || stableNodeKey.isBlank() || stableNodeKey.length() > 256) {
            throw new IllegalArgumentException("invalid stable vending node key");
        }
        // Item IDs must be lowercase namespace:path form and must not be the currency ID, matching
        // the rules VendingStockService.Offer enforces.
        if (itemId == null || itemId.length() > 256 || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
            || "b7_core:dollars".equals(itemId)) {
            throw new IllegalArgumentException("invalid vending item ID");
        }
        if (epoch < 0L) {
            throw new IllegalArgumentException("invalid vending epoch");
        }
    }

    /**
     * Example: the first call for epoch 10 removes keys with epoch below 8, keeping epochs 8, 9
     * and 10; a later call for epoch 9 or 10 returns at once.
     */
    private void maintainEpoch(final long epoch) {
        if (epoch <= this.lastMaintenanceEpoch) {
            return;
        }
        this.lastMaintenanceEpoch = epoch;
        this.maintenanceRuns++;
        if (this.purchased.keySet().removeIf(key -> key.epoch() < epoch - 2L)) {
            this.setDirty();
        }
    }

    private synchronized void reconcileRegistry() {
        // Identifier.parse can throw on a malformed ID, which is then treated as an unavailable
        // item and removed.
        this.reconcileRegistry(itemId -> {
            try {
                return BuiltInRegistries.ITEM.getOptional(Identifier.parse(itemId)).isPresent();
            } catch (final RuntimeException ignored) {
                return false;
            }
        });
    }

    /**
     * Returns the number of entries removed, or 0 when already reconciled or unhealthy; the flag
     * is set before scanning, so a throwing predicate is not retried.
     */
    synchronized int reconcileRegistry(final Predicate<String> itemAvailable) {
        if (this.registryReconciled || !this.healthy) {
            return 0;
        }
        this.registryReconciled = true;
        final Set<String> removedIds = new HashSet<>();
        final int before = this.purchased.size();
        // removedIds collects distinct item IDs, while removed counts entries, since one item can
        // appear under many nodes and epochs.
        this.purchased.keySet().removeIf(key -> {
            final boolean missing = !itemAvailable.test(key.itemId());
            if (missing) {
                removedIds.add(key.itemId());
            }
            return missing;
        });
        final int removed = before - this.purchased.size();
        if (removed > 0) {
            this.setDirty();
            // Sorting and capping at 20 keeps the log line bounded and the same for the same
            // removed set.
            final List<String> examples = removedIds.stream().sorted().limit(20L).toList();
            LOGGER.warn(
                "DTC cleaned {} persisted vending stock entries for unavailable registry items ({} distinct; first IDs: {})",
                removed,
                removedIds.size(),
                examples
            );
        }
        return removed;
    }

    synchronized String encode() {
        if (!this.healthy) {
            // An unhealthy ledger writes the sentinel instead of its empty map, so saving does not
            // replace the bad data with an empty valid ledger.
            return INVALID_LEDGER_SENTINEL;
        }
        final List<Purchase> entries = new ArrayList<>();
        this.purchased.forEach((key, quantity) -> entries.add(new Purchase(key, quantity)));
        // Sorting by node, epoch, then item makes the JSON independent of HashMap iteration order.
        entries.sort(Comparator
            .comparing((Purchase entry) -> entry.key().stableNodeKey())
            .thenComparingLong(entry -> entry.key().epoch())
            .thenComparing(entry -> entry.key().itemId()));
        return DtcJson.toJson(new Persistence(List.copyOf(entries)));
    }

    /**
     * A null parse result and any runtime exception both give an unhealthy ledger instead of a
     * healthy empty one.
     */
    static VendingStockSavedData decode(final String json) {
        try {
            final Persistence decoded = DtcJson.fromJson(json, Persistence.class);
            return decoded == null
                ? new VendingStockSavedData(false)
                : new VendingStockSavedData(decoded);
        } catch (final RuntimeException exception) {
            LOGGER.error("DTC vending stock persistence could not be decoded; paid vending fails closed", exception);
            return new VendingStockSavedData(false);
        }
    }

    /**
     * Returns a description of the first problem found, or null when every entry is valid.
     */
    private static String validatePersistence(final Persistence persistence) {
        if (persistence == null || persistence.purchases() == null) {
            return "missing purchases list";
        }
        final Set<StockKey> unique = new HashSet<>();
        for (int index = 0; index < persistence.purchases().size(); index++) {
            final Purchase entry = persistence.purchases().get(index);
            if (entry == null || entry.key() == null) {
                return "null purchase at index " + index;
            }
            try {
                validateIdentity(entry.key().stableNodeKey(), entry.key().epoch(), entry.key().itemId());
            } catch (final IllegalArgumentException exception) {
                return "invalid purchase key at index " + index + ": " + exception.getMessage();
            }
            if (entry.quantity() <= 0
                || entry.quantity() > VendingStockService.MAXIMUM_CYCLE_QUANTITY) {
                return "invalid consumed quantity at index " + index;
            }
            // StockKey is a record, so duplicates are detected by equal node, epoch and item
            // values.
            if (!unique.add(entry.key())) {
                return "duplicate purchase key at index " + index;
            }
        }
        return null;
    }

    boolean healthy() {
        return this.healthy;
    }

    int maintenanceRuns() {
        return this.maintenanceRuns;
    }

    private record StockKey(String stableNodeKey, long epoch, String itemId) {
    }

    private record Purchase(StockKey key, int quantity) {
    }

    private record Persistence(List<Purchase> purchases) {
    }
}
