/*
 * Declares the immutable data shape of the loot profile configuration. It is one top-level record
 * holding global currency, tier, value, selection, money and generation rules, plus a list of
 * per-profile records. Each nested record corresponds to one JSON object. No logic lives here; the
 * records only carry parsed values to the code that validates and uses them.
 */
package de.quavero.settlements.runtime.loot;

import java.util.List;
import java.util.Map;

/**
 * The loot class profiles as read by Gson (camelCase keys). LootDataValidator checks every field;
 * absent fields read as null, false or zero.
 */
public record LootProfilesDocument(int schemaVersion, Currency currency, EffectiveLootTier effectiveLootTier,
        GlobalValueRules globalValueRules, GlobalSelectionRules globalSelectionRules,
        GlobalMoneyRules globalMoneyRules, GenerationRules generationRules, List<Profile> profiles) {
    public record Currency(String registryId, boolean exclusive, int nominalValue, String fallback) {
    }

    /**
     * tierRange is a list rather than two fields, so the type does not fix its length.
     */
    public record EffectiveLootTier(List<Integer> tierRange, boolean parallelProgressionSystem) {
    }

    public record GlobalValueRules(boolean moneyIncludedInTotalValueBudget, boolean unpricedItemsAllowed) {
    }

    public record GlobalSelectionRules(Map<String, Double> rarityWeights, List<String> highGradeWeaponRarities) {
    }

    public record GlobalMoneyRules(double ordinaryNodeMaximumMissionRewardFraction,
            double safeOrCashRegisterMaximumMissionRewardFraction, List<String> forbiddenClasses) {
    }

    public record GenerationRules(boolean serverSideOnly, boolean generateOnlyOnFirstSuccessfulOpen,
            boolean respawnDefault, int respawnAfterDtcDays, String respawnClock,
            boolean respawnRequiresCompletelyEmpty, boolean sleepAdvancesRespawn,
            boolean playerPlacedObjectsGenerateLoot, boolean unopenedNodesStoreItemStacks, boolean perTickWork) {
    }

    /**
     * One entry of the profiles list. The nested objects (money, maxPerStack, valueBudget,
     * shopRules, selectionRules) are each null when their key is absent, so readers must handle a
     * profile without them.
     */
    public record Profile(String id, String mode, List<String> allowedCategories, List<String> forbiddenCategories,
            List<String> requiredSemanticCategoriesAny, List<String> forbiddenSemanticCategories, int minLootTier,
            int maxLootTier, Money money, boolean lootGenerationEnabled, boolean freeLoot, double emptyChance,
            List<Double> acceptedEmptyChanceRange, Range rollsWhenNotEmpty, int maxDistinctStacks,
            StackCaps maxPerStack, ValueBudget valueBudget, ShopRules shopRules, SelectionRules selectionRules,
            List<String> specialRules) {
    }

    public record Money(boolean allowed, String currency, double chance, double maximumMissionRewardFraction,
            boolean separateFromItemCategoryRolls) {
    }

    /**
     * Shared by rollsWhenNotEmpty and ShopRules.offerCount; the record itself does not enforce min
     * <= max.
     */
    public record Range(int min, int max) {
    }

    /**
     * The default and the per-category entries are separate fields; a missing categoryOverrides
     * map reads as null, not as empty.
     */
    public record StackCaps(int defaultValue, Map<String, Integer> categoryOverrides) {
    }

    public record ValueBudget(String referenceField, double missionRewardFraction,
            boolean moneyIncludedAtNominalValue, boolean allowSingleItemOverBudget) {
    }

    public record ShopRules(String currency, Range offerCount, boolean sellToMachine,
            boolean dropInventoryOrPaidMoneyWhenBroken, String priceFormula, String guaranteedOffer,
            String stockRefreshEpoch) {
    }

    /**
     * maxTotalItems is the only boxed number in the document, so an absent key reads as null and
     * can be told apart from an explicit 0. Every primitive number here falls back to 0.0 or 0
     * instead.
     */
    public record SelectionRules(Map<String, Double> categoryWeights, Map<String, Double> semanticWeights,
            Map<String, Double> categoryOpeningChanceCaps, Map<String, Double> semanticOpeningChanceCaps,
            double simpleWeaponOpeningChance, double highGradeWeaponOpeningChance, int highGradeWeaponMinimumTier,
            Integer maxTotalItems) {
    }
}
