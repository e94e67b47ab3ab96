/*
 * Builds a trader's stock for a given world seed, city, trader and stock epoch, deterministically,
 * so the same inputs always yield the same offers. Each category takes its guaranteed catalog
 * entries, then fills to its quota from a hash-ordered rotating list, starting at an offset that
 * moves with the epoch. Shortages are then filled from other categories, over-represented item
 * namespaces are swapped out, and the result is validated and sorted. Specialist traders get up to
 * 38 offers from their preferred category, and contract stages can swap offers for rarer items in
 * the same category. Every random choice comes from stableHash, so no state is kept between calls.
 */
package de.quavero.settlements.runtime.economy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TraderStockService {
    /**
     * Per-category minimum offer counts; these also define the base stock size and the
     * per-category minimum checked in validateResult.
     */
    private static final Map<TraderCategory, Integer> QUOTAS = Map.of(
            TraderCategory.FOOD,5,TraderCategory.DRINK,5,TraderCategory.MEDICINE,5,
            TraderCategory.TOOL,5,TraderCategory.WEAPON,5,TraderCategory.ARMOR,4,TraderCategory.FURNITURE,6);
    /**
     * Sum of all quotas, 5+5+5+5+5+4+6 = 35, matching the initial list capacity in the
     * package-level generate.
     */
    private static final int TARGET_STOCK_SIZE = QUOTAS.values().stream().mapToInt(Integer::intValue).sum();

    /**
     * Days are 1-based, so day 1 falls in epoch 0. If daysPerPeriod returned 7, days 1..7 would
     * map to epoch 0 and day 8 to epoch 1.
     */
    public long stockEpoch(long worldDay) {
        if (worldDay < 1L) throw new IllegalArgumentException("worldDay starts at 1");
        return Math.floorDiv(worldDay - 1L, TraderStockCadence.daysPerPeriod());
    }

    /**
     * Base stock without specialization, read from the current catalog snapshot; trading being
     * disabled yields an empty list rather than an error.
     */
    public List<StockOffer> generate(long worldSeed, String cityId, String traderId, long epoch, int traderTier) {
        if (traderTier < 1 || traderTier > 6) throw new IllegalArgumentException("trader tier must be 1..6");
        var snapshot = TraderCatalog.get().snapshot();
        if (!snapshot.tradingEnabled()) return List.of();
        return generate(snapshot, worldSeed, cityId, traderId, epoch, traderTier);
    }

    public List<StockOffer> generate(long worldSeed, String cityId, String traderId, long epoch,
                                     int traderTier, String specializationId) {
        return generate(TraderCatalog.get().snapshot(), worldSeed, cityId, traderId, epoch,
                traderTier, specializationId);
    }

    /**
     * Builds the base stock, then appends items from the specialist's preferred category. An
     * unmapped or null specializationId, or an empty base stock, returns the base stock unchanged.
     */
    public List<StockOffer> generate(TraderCatalog.Snapshot snapshot, long worldSeed, String cityId,
                                     String traderId, long epoch, int traderTier, String specializationId) {
        if (traderTier < 1 || traderTier > 6) throw new IllegalArgumentException("trader tier must be 1..6");
        if (!snapshot.tradingEnabled()) return List.of();
        var result = generate(snapshot, worldSeed, cityId, traderId, epoch, traderTier);
        var preferred = specialistCategory(specializationId);
        if (preferred == null || result.isEmpty()) return result;
        var selected = new HashSet<String>(); result.forEach(offer -> selected.add(offer.item()));
        // Reserve is ordered by a hash that includes the specialization id, so different
        // specializations at the same trader order the same category differently.
        var reserve = snapshot.entriesByCategory().getOrDefault(preferred, List.of()).stream()
                .filter(TraderCatalogEntry::active)
                .filter(entry -> entry.minTraderTier() <= traderTier && traderTier <= entry.maxTraderTier())
                .filter(entry -> !selected.contains(entry.item()))
                .map(entry -> new ScoredEntry(entry, stableHash(worldSeed,cityId,traderId,epoch,
                        "specialist", specializationId, entry.item())))
                .sorted(Comparator.comparingLong(ScoredEntry::score)).map(ScoredEntry::entry).toList();
        var expanded = new ArrayList<>(result);
        for (var entry : reserve) {
            // Hard ceiling of 38 offers for a specialist, regardless of how large the reserve is.
            if (expanded.size() >= 38) break;
            // The cap is the namespace share the list would allow after this addition. For
            // example, with 35 offers and a share of 0.25, the cap is ceil(36 × 0.25) = 9, so a
            // namespace already holding 9 offers is skipped.
            int cap = (int) Math.ceil((expanded.size() + 1) * snapshot.maximumNamespaceShare());
            var counts = namespaceCounts(expanded);
            if (counts.getOrDefault(namespace(entry.item()), 0) + 1 > cap) continue;
            // Quantity is drawn uniformly from minQuantity..maxQuantity inclusive; span is the
            // count of values in that range.
            int span = entry.maxQuantity() - entry.minQuantity() + 1;
            int quantity = entry.minQuantity() + floorMod(stableHash(worldSeed, cityId, traderId, epoch,
                    "specialist_quantity", entry.item()), span);
            // Specialist extras always carry the preferred category and are never marked
            // guaranteed.
            expanded.add(new StockOffer(entry.item(), preferred, entry.minTraderTier(), quantity,
                    entry.buyBasePrice(), false));
        }
        return expanded.stream().sorted(Comparator.comparing((StockOffer offer)
                -> offer.category().serializedName()).thenComparing(StockOffer::item)).toList();
    }

    /**
     * Produces one tier list for each trader tier 1..6. Each list is generated with the
     * specialization and then passed through promote for the contract stage.
     */
    List<TraderStockPeriods.Tier> generatePeriod(TraderCatalog.Snapshot snapshot, long worldSeed,
            String cityId, String traderId, long epoch, String specializationId, int contractStage) {
        TraderStageRules.points(contractStage);
        var tiers = new ArrayList<TraderStockPeriods.Tier>(6);
        for (int tier = 1; tier <= 6; tier++) {
            var base = generate(snapshot, worldSeed, cityId, traderId, epoch, tier, specializationId);
            tiers.add(new TraderStockPeriods.Tier(tier, promote(snapshot, base, worldSeed,
                    cityId, traderId, epoch, tier, contractStage)));
        }
        return List.copyOf(tiers);
    }

    /**
     * Returns the base list untouched when the stage grants no points or there is nothing to
     * promote. Otherwise it walks the offers in order, replacing some of them in place with rarer
     * items of the same category.
     */
    static List<StockOffer> promote(TraderCatalog.Snapshot snapshot, List<StockOffer> base, long worldSeed,
            String cityId, String traderId, long epoch, int tier, int contractStage) {
        if (TraderStageRules.points(contractStage) == 0 || base.isEmpty()) return base;
        var result = new ArrayList<>(base);
        // Holds every item already offered plus each replacement added later, so no item can
        // appear twice in the promoted list.
        var unavailable = new HashSet<String>(); base.forEach(offer -> unavailable.add(offer.item()));
        // The namespace cap is fixed from the base size, since replacements keep the list length
        // unchanged.
        int cap = (int) Math.ceil(base.size() * snapshot.maximumNamespaceShare());
        for (int i = 0; i < result.size(); i++) {
            var old = result.get(i);
            var oldEntry = snapshot.entry(old.item());
            // Guaranteed offers, items no longer in the catalog, and entries whose rarity rank is
            // negative are never promoted. The others roll a hash value from 0 to 99 that promotes
            // judges against the stage.
            if (old.guaranteed() || oldEntry == null || TraderStageRules.rarity(oldEntry.rarity()) < 0
                    || !TraderStageRules.promotes(contractStage, floorMod(stableHash(worldSeed, cityId,
                    traderId, epoch, "contract_stage_offer", old.item()), 100))) continue;
            // Counts are recomputed for each offer, because earlier replacements may have shifted
            // items between namespaces.
            var counts = namespaceCounts(result); String oldNamespace = namespace(old.item());
            // A candidate in the same namespace is always allowed. One from another namespace
            // needs room under the cap, and either the old namespace keeps at least one other
            // offer or the new namespace is not yet present.
            var candidates = snapshot.entriesByCategory().getOrDefault(old.category(), List.of()).stream()
                    .filter(entry -> entry.active() && entry.rotating() && !entry.guaranteed()
                            && entry.minTraderTier() <= tier && tier <= entry.maxTraderTier()
                            && !unavailable.contains(entry.item())
                            && TraderStageRules.rarity(entry.rarity()) > TraderStageRules.rarity(oldEntry.rarity()))
                    .filter(entry -> namespace(entry.item()).equals(oldNamespace)
                            || counts.getOrDefault(namespace(entry.item()), 0) < cap
                            && (counts.getOrDefault(oldNamespace, 0) > 1
                            || !counts.containsKey(namespace(entry.item()))))
                    .sorted(Comparator.comparingInt((TraderCatalogEntry entry)
                                    -> TraderStageRules.rarity(entry.rarity()))
                            .thenComparingLong(entry -> stableHash(worldSeed, cityId, traderId, epoch,
                                    "contract_stage_candidate", old.item(), entry.item()))
                            .thenComparing(TraderCatalogEntry::item)).toList();
            // The first candidate is the smallest step up in rarity, with ties broken by hash and
            // then by item name.
            if (candidates.isEmpty()) continue;
            var replacement = candidates.getFirst();
            int span = replacement.maxQuantity() - replacement.minQuantity() + 1;
            // Uses the same hash inputs as the base quantity, so a promoted item gets the quantity
            // it would have had in ordinary generation for this epoch.
            int quantity = replacement.minQuantity() + floorMod(stableHash(worldSeed, cityId, traderId,
                    epoch, replacement.item()), span);
            result.set(i, new StockOffer(replacement.item(), old.category(), replacement.minTraderTier(),
                    quantity, replacement.buyBasePrice(), false));
            unavailable.add(replacement.item());
        }
        return List.copyOf(result);
    }

    /**
     * Core per-tier generation. It runs quota selection for each category, then shortage fill,
     * namespace enforcement and validation, in that order. The order matters because the namespace
     * maximum depends on the final list size.
     */
    static List<StockOffer> generate(TraderCatalog.Snapshot snapshot, long worldSeed, String cityId,
                                     String traderId, long epoch, int traderTier) {
        var result = new ArrayList<StockOffer>(35);
        var eligible = new EnumMap<TraderCategory,List<TraderCatalogEntry>>(TraderCategory.class);
        // Eligibility is active entries whose tier range contains the trader tier. The same map
        // later supplies shortage fill, replacements and validation.
        for (var category : TraderCategory.values()) { eligible.put(category, snapshot.entriesByCategory()
                .getOrDefault(category, List.of()).stream().filter(entry -> entry.active()
                        && entry.minTraderTier() <= traderTier && traderTier <= entry.maxTraderTier()).toList()); }
        for (var category : TraderCategory.values()) {
            int quota = QUOTAS.get(category); var pool = eligible.get(category);
            var guaranteed = pool.stream().filter(TraderCatalogEntry::guaranteed)
                    .sorted(Comparator.comparing(TraderCatalogEntry::item)).toList();
            // The rotating order leaves out the epoch, so it is fixed for a seed, city, trader and
            // category; only the starting offset changes between epochs.
            var rotatingScores = new ArrayList<>(pool.stream().filter(entry -> !entry.guaranteed())
                    .map(entry -> new ScoredEntry(entry, stableHash(worldSeed,cityId,traderId,
                            category.serializedName(),entry.item()))).toList());
            rotatingScores.sort(Comparator.comparingLong(ScoredEntry::score)
                    .thenComparing(scored -> scored.entry().item()));
            var rotating = rotatingScores.stream().map(ScoredEntry::entry).toList();
            // A category never exceeds its pool size, and guaranteed entries may push it past its
            // quota. With quota 5, 7 guaranteed entries and a pool of 9, the target is 7 and
            // needed is 0. With quota 5, 1 guaranteed and a pool of 3, the target is 3 and needed
            // is 2.
            int categoryTarget = Math.min(pool.size(), Math.max(quota, guaranteed.size()));
            int needed = Math.max(0, categoryTarget - guaranteed.size());
            // Each epoch advances the start by needed positions, so consecutive epochs show the
            // next block of the fixed order. With 12 rotating entries, needed 5 and base offset 3,
            // epochs 0, 1 and 2 start at 3, 8 and 1.
            int start = rotating.isEmpty() ? 0 : floorMod(stableHash(worldSeed,cityId,traderId,
                    category.serializedName()) + epoch * Math.max(1,needed), rotating.size());
            var chosen = new ArrayList<>(guaranteed);
            // Wraps around the rotating list. Since the target never exceeds guaranteed plus
            // rotating, no entry is chosen twice within a category.
            for (int i = 0; i < rotating.size() && chosen.size() < categoryTarget; i++) {
                chosen.add(rotating.get((start + i) % rotating.size()));
            }
            for (var entry : chosen) {
                int span = entry.maxQuantity() - entry.minQuantity() + 1;
                int quantity = entry.minQuantity() + floorMod(stableHash(worldSeed,cityId,traderId,
                        epoch,entry.item()), span);
                result.add(new StockOffer(entry.item(),category,entry.minTraderTier(),quantity,
                        entry.buyBasePrice(),entry.guaranteed()));
            }
        }
        fillCategoryShortages(result,eligible,worldSeed,cityId,traderId,epoch);
        enforceNamespaceShare(result,eligible,snapshot.maximumNamespaceShare(),worldSeed,cityId,traderId,epoch);
        validateResult(result,eligible,traderTier);
        return result.stream().sorted(Comparator.comparing((StockOffer offer)
                -> offer.category().serializedName()).thenComparing(StockOffer::item)).toList();
    }

    /**
     * Runs only when quota selection produced fewer than 35 offers. It tops up from unselected
     * eligible entries of any category in "shortage_fill" hash order, and stops at 35 or when the
     * reserve runs out.
     */
    private static void fillCategoryShortages(List<StockOffer> result,
            Map<TraderCategory,List<TraderCatalogEntry>> eligible,
            long worldSeed,String cityId,String traderId,long epoch) {
        if (result.size() >= TARGET_STOCK_SIZE) return;
        var selected=new HashSet<String>(); result.forEach(offer->selected.add(offer.item()));
        var reserve=eligible.values().stream().flatMap(Collection::stream)
                .filter(entry->!selected.contains(entry.item()))
                .map(entry->new ScoredEntry(entry,stableHash(worldSeed,cityId,traderId,epoch,
                        "shortage_fill",entry.item())))
                .sorted(Comparator.comparingLong(ScoredEntry::score)
                        .thenComparing(scored->scored.entry().item())).toList();
        for (var scored:reserve) {
            if (result.size()>=TARGET_STOCK_SIZE) break;
            var entry=scored.entry(); int span=entry.maxQuantity()-entry.minQuantity()+1;
            int quantity=entry.minQuantity()+floorMod(stableHash(worldSeed,cityId,traderId,epoch,
                    entry.item()),span);
            // Fill items keep their own catalog category, so a short category can be made up by
            // another category's items.
            result.add(new StockOffer(entry.item(),entry.parsedCategory(),entry.minTraderTier(),
                    quantity,entry.buyBasePrice(),entry.guaranteed()));
        }
    }

    /**
     * Repeatedly takes the most frequent namespace. If that namespace exceeds ceil(size × share),
     * it replaces one non-guaranteed offer from it with a same-category item from another
     * namespace, then starts over.
     */
    private static void enforceNamespaceShare(List<StockOffer> offers,
            Map<TraderCategory, List<TraderCatalogEntry>> eligible, double maximumShare,
            long worldSeed, String cityId, String traderId, long epoch) {
        if (offers.isEmpty()) return;
        // List size never changes here, so the maximum is computed once. For example, 35 offers
        // with a share of 0.3 give ceil(10.5) = 11.
        int maximum = (int) Math.ceil(offers.size() * maximumShare);
        var selected = new HashSet<String>(); offers.forEach(offer -> selected.add(offer.item()));
        boolean replaced;
        do {
            replaced = false;
            var namespaceCounts = namespaceCounts(offers);
            var dominant = namespaceCounts.entrySet().stream()
                    .max(Map.Entry.comparingByValue()).orElseThrow();
            if (dominant.getValue() <= maximum) return;
            var replaceable = offers.stream().filter(offer -> namespace(offer.item())
                            .equals(dominant.getKey()) && !offer.guaranteed())
                    .map(offer -> new ScoredOffer(offer, stableHash(worldSeed, cityId, traderId,
                            epoch, "replace", offer.item())))
                    .sorted(Comparator.comparingLong(ScoredOffer::score)).map(ScoredOffer::offer).toList();
            // Offers are tried in "replace" hash order. If no offer of the dominant namespace has
            // an alternative, the loop ends with the share still above the maximum.
            for (var oldOffer : replaceable) {
                TraderCatalogEntry best = null; long bestScore = Long.MAX_VALUE;
                for (var entry : eligible.get(oldOffer.category())) {
                    if (namespace(entry.item()).equals(dominant.getKey())
                            || selected.contains(entry.item())) continue;
                    long score = stableHash(worldSeed, cityId, traderId, epoch, "alternative",
                            oldOffer.category(), entry.item());
                    if (best == null || score < bestScore) { best = entry; bestScore = score; }
                }
                if (best == null) continue;
                int span = best.maxQuantity() - best.minQuantity() + 1;
                int quantity = best.minQuantity() + floorMod(stableHash(worldSeed, cityId, traderId,
                        epoch, best.item()), span);
                offers.set(offers.indexOf(oldOffer), new StockOffer(best.item(), oldOffer.category(),
                        best.minTraderTier(), quantity, best.buyBasePrice(), best.guaranteed()));
                // Replaced items stay in selected, so each pass consumes a new item; the loop
                // therefore ends once alternatives are exhausted.
                selected.add(best.item());
                replaced = true; break;
            }
        } while (replaced);
    }

    /**
     * Throws IllegalStateException unless the list has exactly the expected size, no duplicate
     * items, no offer above the trader tier, and at least min(quota, pool size) offers in each
     * category.
     */
    private static void validateResult(List<StockOffer> result,
                                       Map<TraderCategory, List<TraderCatalogEntry>> eligible,
                                       int traderTier) {
        int baselineSize = 0, eligibleSize = 0;
        for (var category : TraderCategory.values()) {
            var pool = eligible.getOrDefault(category, List.of());
            int guaranteed = (int) pool.stream().filter(TraderCatalogEntry::guaranteed).count();
            baselineSize += Math.min(pool.size(), Math.max(QUOTAS.get(category), guaranteed));
            eligibleSize += pool.size();
        }
        // Expected size is the larger of 35 and the sum of per-category targets, capped at the
        // total eligible count. Eight guaranteed FOOD entries, for example, raise a baseline of 35
        // to 38.
        int expected = Math.min(eligibleSize, Math.max(TARGET_STOCK_SIZE, baselineSize));
        if (result.size() != expected) throw new IllegalStateException(
                "stock size mismatch: expected " + expected + ", got " + result.size());
        var categoryCounts = new EnumMap<TraderCategory, Integer>(TraderCategory.class);
        var unique = new HashSet<String>();
        for (var offer : result) {
            categoryCounts.merge(offer.category(), 1, Integer::sum);
            if (!unique.add(offer.item())) throw new IllegalStateException("duplicate stock offer " + offer.item());
            if (offer.minimumTier() > traderTier) throw new IllegalStateException("tier bypass " + offer.item());
        }
        QUOTAS.forEach((category, quota) -> {
            int minimum=Math.min(quota,eligible.getOrDefault(category,List.of()).size());
            if (categoryCounts.getOrDefault(category,0) < minimum)
                throw new IllegalStateException(category + " minimum quota mismatch");
        });
    }

    private static Map<String, Integer> namespaceCounts(List<StockOffer> offers) {
        var counts = new HashMap<String, Integer>(); offers.forEach(offer ->
                counts.merge(namespace(offer.item()), 1, Integer::sum)); return counts;
    }
    /**
     * Namespace is the text before the first colon; an item with no colon makes indexOf return -1
     * and substring throw.
     */
    private static String namespace(String item) { return item.substring(0, item.indexOf(':')); }
    /**
     * Only these six strings select a preferred category; any other value, including "drink" or
     * null, disables specialist expansion.
     */
    private static TraderCategory specialistCategory(String specialist) {
        if (specialist == null) return null;
        return switch (specialist) {
            case "food" -> TraderCategory.FOOD;
            case "medicine" -> TraderCategory.MEDICINE;
            case "tools" -> TraderCategory.TOOL;
            case "weapons" -> TraderCategory.WEAPON;
            case "armor" -> TraderCategory.ARMOR;
            case "furniture" -> TraderCategory.FURNITURE;
            default -> null;
        };
    }
    /**
     * Each part is hashed as its String.valueOf text, so null becomes "null". The byte 31 between
     * parts keeps ("ab","c") and ("a","bc") from feeding identical bytes. The first 8 digest bytes
     * are read big-endian and masked to a non-negative long.
     */
    private static long stableHash(Object... parts) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < parts.length; i++) { if (i>0) digest.update((byte)31);
                digest.update(String.valueOf(parts[i]).getBytes(StandardCharsets.UTF_8)); }
            return ByteBuffer.wrap(digest.digest(),0,8).getLong() & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
    /**
     * For a positive modulus the result lies in 0..modulus-1; a modulus of 1 always yields 0, and
     * a modulus of 0 throws ArithmeticException.
     */
    private static int floorMod(long value, int modulus) {
        return (int) Math.floorMod(value, (long) modulus);
    }
    private record ScoredOffer(StockOffer offer, long score) {}
    private record ScoredEntry(TraderCatalogEntry entry, long score) {}

    /**
     * minimumTier copies the catalog entry's minTraderTier, and unitBuyPrice copies its
     * buyBasePrice.
     */
    public record StockOffer(String item, TraderCategory category, int minimumTier,
                             int quantity, int unitBuyPrice, boolean guaranteed) {}
}
