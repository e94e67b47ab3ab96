/*
 * Holds the trader catalog as immutable snapshots. Resource reload passes parsed documents to
 * replace, which validates and merges them into a new snapshot with a higher generation and
 * publishes it to the volatile analysis field. Readers call snapshot(), which asks the analysis
 * epoch store for the live epoch's own catalog and falls back to an empty bootstrap snapshot. They
 * can also call analysisSnapshot(), which returns the last published replace result. Snapshots are
 * never changed after creation, so a reader keeps a consistent view while a reload publishes the
 * next one.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Process-wide trader catalog with two views: the snapshot of the live analysis epoch, and the
 * latest snapshot built by replace.
 */
public final class TraderCatalog {
    /**
     * Empty, with trading disabled and the same namespace defaults as replace (3 and 0.25), at
     * generation 0 so the first replace publishes generation 1.
     */
    private static final Snapshot BOOTSTRAP = Snapshot.create(Map.of(), List.of(), CurrencyAdapter.MONEY_ID.toString(),
            false, 3, 0.25D, 0L);
    private static final TraderCatalog INSTANCE = new TraderCatalog();

    /**
     * Volatile so a replace on one thread is seen by readers on others; it is written only inside
     * the synchronized replace.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private TraderCatalog() {
    }

    public static TraderCatalog get() {
        return INSTANCE;
    }

    /** Returns the live epoch's catalog, or the empty bootstrap snapshot when none is live. */
    public Snapshot snapshot() {
        DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
        return live == null ? BOOTSTRAP : live.bundle().traderCatalog();
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Merges the documents in the given order. Every entry is validated before publishing, so a
     * rejected document leaves the previous snapshot in place. Entries whose item is not
     * registered are skipped and listed; trading is enabled only when the currency item exists.
     */
    public synchronized Snapshot replace(List<TraderCatalogJson.Document> documents) {
        Objects.requireNonNull(documents, "trader catalog documents");
        LinkedHashMap<String, TraderCatalogEntry> entries = new LinkedHashMap<>();
        List<String> skipped = new ArrayList<>();
        String currency = CurrencyAdapter.MONEY_ID.toString();
        // These defaults hold only for an empty document list; otherwise the last document's
        // namespace settings win, since each iteration overwrites them.
        int namespaces = 3;
        double share = 0.25D;
        for (TraderCatalogJson.Document document : documents) {
            if (document.schemaVersion() != 1) {
                throw new IllegalArgumentException("unsupported trader catalog schema " + document.schemaVersion());
            }
            // A document may leave currency out; one that names it must name the money item
            // exactly.
            if (document.currency() != null && !currency.equals(document.currency())) {
                throw new IllegalArgumentException("trader catalog currency must be " + currency);
            }
            namespaces = document.namespacesPerStock();
            share = document.namespaceShare();
            // validate runs before the registry check, so an entry for an unregistered item must
            // still be well formed.
            for (TraderCatalogEntry entry : document.entries()) {
                validate(entry);
                // Duplicates are counted across all documents and include skipped entries, so one
                // item listed in two files fails the whole reload even when it is not registered.
                if (entries.containsKey(entry.item()) || skipped.contains(entry.item())) {
                    throw new IllegalArgumentException("duplicate trader catalog entry " + entry.item());
                }
                if (BuiltInRegistries.ITEM.getOptional(Identifier.parse(entry.item())).isEmpty()) {
                    skipped.add(entry.item());
                } else {
                    entries.put(entry.item(), entry);
                }
            }
        }
        // Checked once after the loop on the final values; a share of exactly 1.0 passes, while
        // 0.0 or NaN fails because the comparison is written positively and then negated.
        if (namespaces < 1 || !(share > 0.0D && share <= 1.0D)) {
            throw new IllegalArgumentException("invalid trader catalog namespace settings");
        }
        // A missing currency item does not reject the reload; it only turns trading off in the
        // snapshot.
        boolean tradingEnabled = BuiltInRegistries.ITEM.getOptional(CurrencyAdapter.MONEY_ID).isPresent();
        // Reached only when nothing threw. The generation counts successful replaces from the
        // previous published snapshot: bootstrap 0, then 1, 2 and so on.
        analysis = Snapshot.create(entries, skipped, currency, tradingEnabled, namespaces, share,
                analysis.generation() + 1L);
        return analysis;
    }

    private static void validate(TraderCatalogEntry entry) {
        Objects.requireNonNull(entry, "trader catalog entry");
        Identifier id = Identifier.parse(Objects.requireNonNull(entry.item(), "trader catalog item"));
        // Called only for its exception: a blank or unknown category rejects the entry.
        entry.parsedCategory();
        // Accepted ranges are tiers 1 to 6 with min not above max, weight at least 1, and quantity
        // 1 to 64 with min not above max. Exactly one of guaranteed and rotating must be set.
        // Example: tiers 2 to 7, or guaranteed and rotating both true, are rejected. A given modId
        // must equal the item's namespace.
        if (entry.minTraderTier() < 1 || entry.minTraderTier() > entry.maxTraderTier() || entry.maxTraderTier() > 6
                || entry.weight() < 1 || entry.minQuantity() < 1 || entry.minQuantity() > entry.maxQuantity()
                || entry.maxQuantity() > 64 || entry.guaranteed() == entry.rotating()
                || (entry.modId() != null && !entry.modId().equals(id.getNamespace()))) {
            throw new IllegalArgumentException("invalid trader catalog entry " + entry.item());
        }
        // Price terms are checked only for active entries; an inactive entry's prices are not
        // validated here.
        if (entry.active()) {
            entry.quoteTerms();
        }
    }

    public record Snapshot(Map<String, TraderCatalogEntry> entriesById,
            Map<TraderCategory, List<TraderCatalogEntry>> entriesByCategory, List<String> skippedEntries,
            String currencyId, boolean tradingEnabled, int minimumNamespacesPerStock, double maximumNamespaceShare,
            long generation) {

        /** Keeps the entry order and groups the entries by category in that order. */
        public static Snapshot create(Map<String, TraderCatalogEntry> entries, List<String> skippedEntries,
                String currencyId, boolean tradingEnabled, int minimumNamespacesPerStock,
                double maximumNamespaceShare, long generation) {
            LinkedHashMap<String, TraderCatalogEntry> byId = new LinkedHashMap<>(entries);
            EnumMap<TraderCategory, List<TraderCatalogEntry>> byCategory = new EnumMap<>(TraderCategory.class);
            // Grouping iterates byId, so each category list keeps the merge order of the entries.
            for (TraderCatalogEntry entry : byId.values()) {
                byCategory.computeIfAbsent(entry.parsedCategory(), ignored -> new ArrayList<>()).add(entry);
            }
            // Each category list becomes an unmodifiable copy; List.copyOf also rejects null
            // elements.
            byCategory.replaceAll((ignored, list) -> List.copyOf(list));
            return new Snapshot(Collections.unmodifiableMap(byId), Collections.unmodifiableMap(byCategory),
                    List.copyOf(skippedEntries), currencyId, tradingEnabled, minimumNamespacesPerStock,
                    maximumNamespaceShare, generation);
        }

        /** Returns null for an unknown item id. */
        public TraderCatalogEntry entry(String itemId) {
            return entriesById.get(itemId);
        }
    }
}
