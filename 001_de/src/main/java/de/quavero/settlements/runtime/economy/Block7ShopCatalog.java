/*
 * Derives the merchant catalog by adding a bundled list of Block 7 offers to a pinned trader
 * snapshot. A supply is skipped when its item is missing from the registry or is already sold
 * under another entry. The bundled list is parsed and validated once, on first use, by a nested
 * holder. Derivation is synchronized and weakly remembers the last pinned snapshot together with
 * its result, so repeated calls with the same snapshot return the same derived object without
 * rebuilding. A molotov entry that uses the unpackaged resale price is also rewritten into a
 * packaged one.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

/**
 * Adds bundled Block 7 offers to merchant stock; an item contributes solely when its namespaced
 * registry entry is present.
 */
final class Block7ShopCatalog {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Held weakly so the cache does not keep an old pinned catalog alive, and compared by identity
     * rather than by equality.
     */
    private static WeakReference<TraderCatalog.Snapshot> previous = new WeakReference<>(null);
    private static TraderCatalog.Snapshot derived;

    private Block7ShopCatalog() {}

    /**
     * When trading is disabled, the pinned snapshot is returned as is and the cache is left
     * untouched.
     */
    static synchronized TraderCatalog.Snapshot forMerchant(TraderCatalog.Snapshot pinned) {
        if (!pinned.tradingEnabled()) return pinned;
        if (previous.get() == pinned) return derived;

        LinkedHashMap<String, TraderCatalogEntry> entries = new LinkedHashMap<>(pinned.entriesById());
        // Identity set of the Item objects already covered by pinned entries, so a supply is
        // skipped even when its item is offered under a different id string.
        Set<Item> occupied = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String itemId : pinned.entriesById().keySet()) {
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(itemId)).ifPresent(occupied::add);
        }

        int added = 0;
        for (TraderCatalogEntry shipped : Supplies.ENTRIES) {
            Identifier id = Identifier.parse(shipped.item());
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            // The registered key must equal the parsed id, so an id that resolves to some other
            // item is ignored. Adding to occupied also drops a second supply for the same item.
            if (item == null || !id.equals(BuiltInRegistries.ITEM.getKey(item)) || !occupied.add(item)) continue;
            if (entries.putIfAbsent(shipped.item(), shipped) == null) added++;
        }
        // When no molotov entry exists, the helper hands back null unchanged, so the put below is
        // skipped.
        TraderCatalogEntry molotov = entries.get("b7_gear:molotov");
        TraderCatalogEntry correctedMolotov = correctedMolotovResale(molotov);
        if (correctedMolotov != molotov) entries.put(molotov.item(), correctedMolotov);

        // With nothing added and no molotov change, the pinned object itself is reused, so callers
        // see an unchanged identity.
        derived = added == 0 && correctedMolotov == molotov ? pinned : TraderCatalog.Snapshot.create(entries,
                pinned.skippedEntries(), pinned.currencyId(), pinned.tradingEnabled(),
                pinned.minimumNamespacesPerStock(), pinned.maximumNamespaceShare(), pinned.generation());
        previous = new WeakReference<>(pinned);
        LOGGER.debug("Added {} Block 7 offers to merchant stock for pinned catalog generation {}",
                added, pinned.generation());
        return derived;
    }

    /** Bundled supply table, parsed and validated on first use. */
    private static final class Supplies {
        /**
         * Reading happens during class initialization, so a missing or invalid file surfaces as an
         * error on first access to the entries.
         */
        private static final List<TraderCatalogEntry> ENTRIES = read();

        private static List<TraderCatalogEntry> read() {
            var stream = Objects.requireNonNull(Block7ShopCatalog.class.getResourceAsStream("block7_supplies.json"),
                    "Missing bundled Block 7 shop catalog");
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                var document = TraderCatalogJson.read(reader);
                // Only version 1 catalogs priced exclusively in b7_core:dollars, with no fallback
                // currency, are accepted.
                if (document.schemaVersion() != 1
                        || !document.currencyExclusive() || !"b7_core:dollars".equals(document.currency())
                        || document.currencyFallback() != null) {
                    throw new IllegalArgumentException("Invalid bundled Block 7 shop catalog");
                }

                var ids = new HashSet<String>();
                var entries = new ArrayList<TraderCatalogEntry>();
                for (var entry : document.entries()) {
                    Identifier id = Identifier.parse(entry.item());
                    entry.parsedCategory();
                    // A single bad entry rejects the whole file. Bad entries are: duplicate items,
                    // inactive entries, a mod id that differs from the item namespace, blocked
                    // items, the currency item itself, tiers outside 1..6 or reversed, entries
                    // that are both or neither guaranteed and rotating, weight below 1, and
                    // quantities outside 1..64 or reversed.
                    if (!ids.add(entry.item()) || !entry.active() || !entry.modId().equals(id.getNamespace())
                            || SurvivalInstinctContentPolicy.isTradeBlocked(entry.item())
                            || "b7_core:dollars".equals(entry.item())
                            || entry.minTraderTier() < 1 || entry.minTraderTier() > entry.maxTraderTier()
                            || entry.maxTraderTier() > 6 || entry.guaranteed() == entry.rotating()
                            || entry.weight() < 1 || entry.minQuantity() < 1 || entry.minQuantity() > entry.maxQuantity()
                            || entry.maxQuantity() > 64) {
                        throw new IllegalArgumentException("Invalid bundled Block 7 shop entry " + entry.item());
                    }
                    // List values in the component rules are copied into unmodifiable lists before
                    // the entry is rebuilt with copied collections.
                    var rules = new LinkedHashMap<>(entry.componentRules());
                    rules.replaceAll((ignored, value) -> value instanceof List<?> list ? List.copyOf(list) : value);
                    entries.add(new TraderCatalogEntry(entry.item(), entry.modId(), entry.displayName(), entry.category(),
                            entry.minTraderTier(), entry.maxTraderTier(), entry.weight(), entry.buyBasePrice(),
                            entry.sellMultiplier(), entry.minQuantity(), entry.maxQuantity(), entry.guaranteed(),
                            entry.rotating(), entry.rarity(), List.copyOf(entry.specializations()), Map.copyOf(rules),
                            entry.active(), Map.copyOf(entry.analysis()), entry.sellPackageSize(),
                            entry.sellPackagePrice()));
                }
                return List.copyOf(entries);
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot read bundled Block 7 shop catalog", exception);
            }
        }
    }

    /**
     * Replaces an unpackaged molotov resale (base price 240, multiplier 0.2) with a one-item
     * package sold for 5; any other entry is returned unchanged.
     */
    private static TraderCatalogEntry correctedMolotovResale(TraderCatalogEntry entry) {
        // The multiplier is zeroed so the resale price comes only from the package. Every check
        // must match for the rewrite to happen, and a null entry passes through unchanged.
        if (entry == null || !entry.active() || entry.buyBasePrice() != 240 || entry.sellMultiplier() != 0.2
                || entry.sellPackageSize() != null || entry.sellPackagePrice() != null) {
            return entry;
        }
        return new TraderCatalogEntry(entry.item(), entry.modId(), entry.displayName(), entry.category(),
                entry.minTraderTier(), entry.maxTraderTier(), entry.weight(), entry.buyBasePrice(), 0.0,
                entry.minQuantity(), entry.maxQuantity(), entry.guaranteed(), entry.rotating(), entry.rarity(),
                entry.specializations(), entry.componentRules(), entry.active(), entry.analysis(),
                Integer.valueOf(1), Integer.valueOf(5));
    }
}
