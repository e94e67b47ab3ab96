/*
 * Immutable record of one catalog offer as Gson reads it, with null collections replaced by empty
 * ones. A shorter constructor covers entries without a sale package. Two derived views, the parsed
 * category and the combined quote terms, are what TraderCatalog.validate calls to reject bad
 * entries before a snapshot is published.
 */
package de.quavero.settlements.runtime.economy;

import java.util.List;
import java.util.Map;

/** One catalog offer as read from the trader catalog JSON. */
public record TraderCatalogEntry(String item, String modId, String displayName, String category,
        int minTraderTier, int maxTraderTier, int weight, int buyBasePrice, double sellMultiplier,
        int minQuantity, int maxQuantity, boolean guaranteed, boolean rotating, String rarity,
        List<String> specializations, Map<String, Object> componentRules, boolean active,
        Map<String, Object> analysis, Integer sellPackageSize, Integer sellPackagePrice) {
    public TraderCatalogEntry {
        // Gson leaves absent collections null; they read as empty.
        specializations = specializations == null ? List.of() : specializations;
        componentRules = componentRules == null ? Map.of() : componentRules;
        analysis = analysis == null ? Map.of() : analysis;
    }

    /** An entry without a sale package: resale uses the legacy multiplier. */
    public TraderCatalogEntry(String item, String modId, String displayName, String category,
            int minTraderTier, int maxTraderTier, int weight, int buyBasePrice, double sellMultiplier,
            int minQuantity, int maxQuantity, boolean guaranteed, boolean rotating, String rarity,
            List<String> specializations, Map<String, Object> componentRules, boolean active,
            Map<String, Object> analysis) {
        // Both package fields become null, the same as when the JSON leaves them out.
        this(item, modId, displayName, category, minTraderTier, maxTraderTier, weight, buyBasePrice,
                sellMultiplier, minQuantity, maxQuantity, guaranteed, rotating, rarity, specializations,
                componentRules, active, analysis, null, null);
    }

    /** Throws IllegalArgumentException for a blank or unknown category. */
    public TraderCategory parsedCategory() {
        // Parsed on every call, not cached; the category string itself is kept as read.
        return TraderCategory.parse(category);
    }

    /** Buy price, resale multiplier and sale package combined and validated. */
    public TraderQuoteRules.Terms quoteTerms() {
        // Delegates to TraderQuoteRules with the two boxed package values, which may be null.
        return TraderQuoteRules.terms(buyBasePrice, sellMultiplier, sellPackageSize, sellPackagePrice);
    }
}
