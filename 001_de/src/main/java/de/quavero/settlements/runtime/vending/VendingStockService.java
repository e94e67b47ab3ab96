/*
 * Picks a repeatable drink line-up for one vending node and one five-day stock epoch. stockEpoch
 * turns a world day into an epoch; generate filters active DRINK catalog entries by tier,
 * excluding the currency, and ranks them by a SHA-256 score of seed, node, epoch and item. The
 * top-ranked entry is featured, and further entries are added up to eight lines in all. Each line
 * gets a hashed quantity and a price from TraderQuoteRules before validate checks the list.
 * Identical inputs and snapshot always yield the same offers, and MAXIMUM_CYCLE_QUANTITY also
 * bounds the ledger in VendingStockSavedData.
 */
package de.quavero.settlements.runtime.vending;

import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.economy.TraderQuoteRules;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Deterministically rotates drinks over five-day stock epochs. The Dollar
 * currency is excluded from vending; one rotating drink is featured alongside
 * up to seven additional item lines.
 */
public final class VendingStockService {
    public static final int STOCK_CYCLE_DAYS = 5;
    public static final int MINIMUM_OFFERS = 0;
    public static final int MAXIMUM_OFFERS = 12;
    public static final int MAXIMUM_CYCLE_QUANTITY = 8;

    /**
     * Below MAXIMUM_OFFERS, so generate returns at most eight offers.
     */
    private static final int TARGET_OFFERS = 8;

    public long stockEpoch(final long worldDay) {
        if (worldDay < 1L) {
            throw new IllegalArgumentException("worldDay starts at 1");
        }
        // Days 1 to 5 map to epoch 0 and day 6 to epoch 1; worldDay is at least 1, so the dividend
        // is never negative.
        return Math.floorDiv(worldDay - 1L, STOCK_CYCLE_DAYS);
    }

    public List<Offer> generate(
        final long worldSeed,
        final String stableNodeKey,
        final long epoch,
        final int tier
    ) {
        // One snapshot is read and passed on, so filtering and pricing see the same catalog state.
        final TraderCatalog.Snapshot snapshot = TraderCatalog.get().snapshot();
        if (!snapshot.tradingEnabled()) {
            return List.of();
        }
        return this.generate(snapshot, worldSeed, stableNodeKey, epoch, tier);
    }

    /**
     * Generates offers against one catalog snapshot supplied by the caller.
     */
    public List<Offer> generate(
        final TraderCatalog.Snapshot snapshot,
        final long worldSeed,
        final String stableNodeKey,
        final long epoch,
        final int tier
    ) {
        if (snapshot == null) {
            throw new IllegalArgumentException("catalog snapshot is required");
        }
        if (stableNodeKey == null || stableNodeKey.isBlank()) {
            throw new IllegalArgumentException("stable node key is required");
        }
        if (epoch < 0L) {
            throw new IllegalArgumentException("stock epoch must not be negative");
        }
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("tier must be 1..6");
        }

        final List<TraderCatalogEntry> eligible = snapshot.entriesByCategory()
            .getOrDefault(TraderCategory.DRINK, List.of())
            .stream()
            .filter(TraderCatalogEntry::active)
            .filter(entry -> entry.minTraderTier() <= tier && tier <= entry.maxTraderTier())
            .filter(entry -> !"b7_core:dollars".equals(entry.item()))
            .toList();

        // The score changes with seed, node and epoch, giving each node its own rotation; equal
        // scores fall back to item ID order.
        final List<TraderCatalogEntry> rotating = eligible.stream()
            .map(entry -> new ScoredEntry(entry, stableHash(worldSeed, stableNodeKey, epoch, entry.item())))
            .sorted(Comparator.comparingLong(ScoredEntry::score)
                .thenComparing(scored -> scored.entry().item()))
            .map(ScoredEntry::entry)
            .toList();

        // For example 3 eligible drinks give target 3 and 20 give 8; zero eligible returns an
        // empty list.
        final int target = Math.min(TARGET_OFFERS, Math.min(MAXIMUM_OFFERS, eligible.size()));
        if (target == 0) {
            return List.of();
        }
        final TraderCatalogEntry featured = rotating.getFirst();
        final List<TraderCatalogEntry> selected = new java.util.ArrayList<>(target);
        selected.add(featured);
        // The featured entry was added first, so the scan skips it and fills the rest in ranking
        // order.
        for (final TraderCatalogEntry entry : rotating) {
            if (selected.size() >= target) {
                break;
            }
            if (!entry.item().equals(featured.item())) {
                selected.add(entry);
            }
        }

        final List<Offer> result = selected.stream()
            .map(entry -> {
                // Catalog bounds are clamped to 1..8; for example minQuantity 0 and maxQuantity 20
                // give 1..8, and a maximum below the minimum collapses to the minimum.
                final int minimum = Math.max(1, Math.min(MAXIMUM_CYCLE_QUANTITY, entry.minQuantity()));
                final int maximum = Math.max(minimum, Math.min(MAXIMUM_CYCLE_QUANTITY, entry.maxQuantity()));
                // The extra "quantity" part makes this hash differ from the ranking score, so rank
                // does not decide quantity.
                final int quantity = minimum + floorMod(
                    stableHash(worldSeed, stableNodeKey, epoch, "quantity", entry.item()),
                    maximum - minimum + 1
                );
                final int price = reviewedUnitPrice(entry);
                return new Offer(entry.item(), quantity, price, entry.item().equals(featured.item()));
            })
            .sorted(Comparator.comparing(Offer::basicWater).reversed()
                .thenComparing(Offer::itemId))
            .toList();
        validate(result);
        return result;
    }

    /**
     * Rechecks the generated list: at most 12 offers, no repeated item, no currency, quantities in
     * 1..8, positive prices, and exactly one featured offer unless the list is empty.
     */
    static void validate(final List<Offer> offers) {
        if (offers.size() > MAXIMUM_OFFERS) {
            throw new IllegalStateException("vending offer count exceeds 12: " + offers.size());
        }
        final Set<String> unique = new HashSet<>();
        int waters = 0;
        for (final Offer offer : offers) {
            if (!unique.add(offer.itemId())) {
                throw new IllegalStateException("duplicate vending offer " + offer.itemId());
            }
            if ("b7_core:dollars".equals(offer.itemId())) {
                throw new IllegalStateException("currency cannot be vending merchandise");
            }
            if (offer.cycleQuantity() <= 0
                || offer.cycleQuantity() > MAXIMUM_CYCLE_QUANTITY
                || offer.unitPrice() <= 0) {
                throw new IllegalStateException("invalid vending quantity or price for " + offer.itemId());
            }
            if (offer.basicWater()) {
                waters++;
            }
        }
        final int expectedFeatured = offers.isEmpty() ? 0 : 1;
        if (waters != expectedFeatured) {
            throw new IllegalStateException(
                "vending stock requires " + expectedFeatured + " featured offer(s)"
            );
        }
    }

    /**
     * A byte 31 goes between parts so ("ab", "c") and ("a", "bc") hash differently; the first
     * eight digest bytes, read big-endian, are masked to a non-negative long.
     */
    private static long stableHash(final Object... parts) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < parts.length; index++) {
                if (index > 0) {
                    digest.update((byte) 31);
                }
                digest.update(String.valueOf(parts[index]).getBytes(StandardCharsets.UTF_8));
            }
            return ByteBuffer.wrap(digest.digest(), 0, 8).getLong() & Long.MAX_VALUE;
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    private static int floorMod(final long value, final int modulus) {
        // Math.floorMod gives a result in [0, modulus), which fits in an int here since modulus is
        // an int.
        return (int) Math.floorMod(value, modulus);
    }

    private record ScoredEntry(TraderCatalogEntry entry, long score) {
    }

    /**
     * Wraps argument errors from quote parsing as IllegalStateException, so generate fails instead
     * of returning an unpriced offer.
     */
    static int reviewedUnitPrice(final TraderCatalogEntry entry) {
        if (entry == null) {
            throw new IllegalStateException("missing reviewed vending entry");
        }
        try {
            // Malformed reviewed terms are rejected rather than priced.
            return TraderQuoteRules.vendingUnitPrice(entry.quoteTerms());
        } catch (final IllegalArgumentException e) {
            throw new IllegalStateException("invalid reviewed vending quote for " + entry.item(), e);
        }
    }

    /** One non-currency product line available for one stock epoch. */
    public record Offer(
        String itemId,
        int cycleQuantity,
        int unitPrice,
        boolean basicWater
    ) {
        /**
         * Enforces the same ID pattern, currency exclusion and 1..8 quantity as the ledger, so no
         * offer can be built that reserveOne would reject.
         */
        public Offer {
            if (itemId == null || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IllegalArgumentException("invalid vending item ID");
            }
            if ("b7_core:dollars".equals(itemId)) {
                throw new IllegalArgumentException("currency cannot be vending merchandise");
            }
            if (cycleQuantity <= 0
                || cycleQuantity > MAXIMUM_CYCLE_QUANTITY
                || unitPrice <= 0) {
                throw new IllegalArgumentException("invalid vending offer values for " + itemId);
            }
        }
    }
}
