/*
 * Holds a read-only snapshot of loaded loot data: entries keyed by id, one profile per loot class,
 * a precomputed index of eligible entries per class and effective tier, plus currency, respawn
 * settings and a generation counter. The package-private constructor copies each incoming map and
 * the nested tier lists, so later changes to the caller's collections do not reach the snapshot.
 * The nested records copy their own sets, maps and lists in their compact constructors in the same
 * way. Lookups only read the prepared index: eligibleEntries answers absent data with an empty
 * list, while profile treats a missing class as an error.
 */
package de.quavero.settlements.runtime.loot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class LootDataSnapshot {

    /**
     * Currency id used by empty(); other snapshots receive their currency id through the
     * constructor.
     */
    public static final String REQUIRED_CURRENCY = "b7_core:dollars";

    private final Map<String, LootEntry> entriesById;
    private final Map<LootClass, LootProfile> profilesByClass;
    /**
     * Two-level index from loot class to effective tier to the eligible entries, with both levels
     * keeping the caller's insertion order.
     */
    private final Map<LootClass, Map<Integer, List<LootEntry>>> eligibleByClassAndTier;
    private final String currencyRegistryId;
    private final boolean currencyAvailable;
    private final RespawnPolicy respawnPolicy;
    /**
     * Counter supplied by the creator of the snapshot; empty() sets it to 0.
     */
    private final long generation;

    LootDataSnapshot(
        Map<String, LootEntry> entriesById,
        Map<LootClass, LootProfile> profilesByClass,
        Map<LootClass, Map<Integer, List<LootEntry>>> eligibleByClassAndTier,
        String currencyRegistryId,
        boolean currencyAvailable,
        RespawnPolicy respawnPolicy,
        long generation
    ) {
        // Each map is copied into a LinkedHashMap before being wrapped, so insertion order is kept
        // and the caller's map is detached.
        this.entriesById = immutableMap(entriesById);
        this.profilesByClass = immutableMap(profilesByClass);
        // The nested index is copied level by level, because wrapping only the outer map would
        // still expose the caller's inner maps and lists.
        Map<LootClass, Map<Integer, List<LootEntry>>> tiers = new LinkedHashMap<>();
        eligibleByClassAndTier.forEach((lootClass, byTier) -> {
            Map<Integer, List<LootEntry>> copy = new LinkedHashMap<>();
            // List.copyOf rejects null elements, so a null entry in any tier list makes
            // construction fail with a NullPointerException.
            byTier.forEach((tier, entries) -> copy.put(tier, List.copyOf(entries)));
            tiers.put(lootClass, Collections.unmodifiableMap(copy));
        });
        this.eligibleByClassAndTier = Collections.unmodifiableMap(tiers);
        this.currencyRegistryId = Objects.requireNonNull(currencyRegistryId, "currencyRegistryId");
        this.currencyAvailable = currencyAvailable;
        this.respawnPolicy = Objects.requireNonNull(respawnPolicy, "respawnPolicy");
        this.generation = generation;
    }

    public static LootDataSnapshot empty() {
        // No entries or profiles, currency marked unavailable, and respawn disabled with a zero
        // day count, which is the only day count RespawnPolicy accepts when disabled.
        return new LootDataSnapshot(Map.of(), Map.of(), Map.of(), REQUIRED_CURRENCY, false, new RespawnPolicy(false, 0), 0L);
    }

    public Map<String, LootEntry> entriesById() { return entriesById; }
    public Map<LootClass, LootProfile> profilesByClass() { return profilesByClass; }

    /**
     * A null class throws NullPointerException and an unknown class throws IllegalStateException,
     * unlike eligibleEntries, which returns an empty result.
     */
    public LootProfile profile(LootClass lootClass) {
        LootProfile profile = profilesByClass.get(Objects.requireNonNull(lootClass, "lootClass"));
        if (profile == null) throw new IllegalStateException("missing loot profile " + lootClass);
        return profile;
    }

    /**
     * Returns an empty list, never null, when the class or the tier is absent; a null class also
     * yields the empty list because the LinkedHashMap-backed index accepts null lookups.
     */
    public List<LootEntry> eligibleEntries(LootClass lootClass, int effectiveTier) {
        Map<Integer, List<LootEntry>> byTier = eligibleByClassAndTier.get(lootClass);
        return byTier == null ? List.of() : byTier.getOrDefault(effectiveTier, List.of());
    }

    public String currencyRegistryId() { return currencyRegistryId; }
    public boolean currencyAvailable() { return currencyAvailable; }
    public RespawnPolicy respawnPolicy() { return respawnPolicy; }
    public long generation() { return generation; }

    public enum Mode { LOOT, SHOP }

    /**
     * Null checks cover the id, mod, display name, category, rarity and source; exclusionReason is
     * not checked and may be null.
     */
    public record LootEntry(
        String registryId,
        String modId,
        String displayName,
        LootCategory category,
        Set<String> semanticCategories,
        int minTier,
        int maxTier,
        int maxStackSize,
        int defaultLootStackCap,
        int buyReference,
        int sellReference,
        String rarity,
        Set<LootClass> allowedContainers,
        Set<LootClass> forbiddenContainers,
        boolean lootAllowed,
        boolean tradeAllowed,
        boolean sellable,
        String exclusionReason,
        String source
    ) {
        public LootEntry {
            Objects.requireNonNull(registryId, "registryId");
            Objects.requireNonNull(modId, "modId");
            Objects.requireNonNull(displayName, "displayName");
            Objects.requireNonNull(category, "category");
            // Set.copyOf throws on a null set or a null element, so the three set fields end up
            // non-null and immutable.
            semanticCategories = Set.copyOf(semanticCategories);
            Objects.requireNonNull(rarity, "rarity");
            allowedContainers = Set.copyOf(allowedContainers);
            forbiddenContainers = Set.copyOf(forbiddenContainers);
            Objects.requireNonNull(source, "source");
        }

        /**
         * Currency status depends only on the category, not on the registry id.
         */
        public boolean currency() {
            return category == LootCategory.CURRENCY;
        }
    }

    /**
     * Only lootClass, mode, money, selectionRules and the copied collections are checked;
     * stackCaps, valueBudget and shopRules may be null.
     */
    public record LootProfile(
        LootClass lootClass,
        Mode mode,
        boolean lootGenerationEnabled,
        boolean freeLoot,
        double emptyChance,
        double acceptedEmptyChanceMinimum,
        double acceptedEmptyChanceMaximum,
        int minimumRolls,
        int maximumRolls,
        int maxDistinctStacks,
        int minLootTier,
        int maxLootTier,
        Set<LootCategory> allowedCategories,
        Set<LootCategory> forbiddenCategories,
        Set<String> requiredSemanticCategoriesAny,
        Set<String> forbiddenSemanticCategories,
        StackCaps stackCaps,
        ValueBudget valueBudget,
        MoneyRule money,
        ShopRules shopRules,
        SelectionRules selectionRules,
        List<String> specialRules
    ) {
        public LootProfile {
            Objects.requireNonNull(lootClass, "lootClass");
            Objects.requireNonNull(mode, "mode");
            allowedCategories = Set.copyOf(allowedCategories);
            forbiddenCategories = Set.copyOf(forbiddenCategories);
            requiredSemanticCategoriesAny = Set.copyOf(requiredSemanticCategoriesAny);
            forbiddenSemanticCategories = Set.copyOf(forbiddenSemanticCategories);
            Objects.requireNonNull(money, "money");
            Objects.requireNonNull(selectionRules, "selectionRules");
            specialRules = List.copyOf(specialRules);
        }

        /**
         * Inclusive on both ends: with minLootTier 2 and maxLootTier 4, tiers 2, 3 and 4 pass, and
         * 1 and 5 fail.
         */
        public boolean tierPermitted(int tier) { return tier >= minLootTier && tier <= maxLootTier; }
    }

    public record StackCaps(int defaultCap, Map<LootCategory, Integer> categoryOverrides) {
        public StackCaps { categoryOverrides = Map.copyOf(categoryOverrides); }
        /**
         * With defaultCap 16 and overrides {WEAPON=1}, WEAPON gets 1 and every other category gets
         * 16.
         */
        public int cap(LootCategory category) { return categoryOverrides.getOrDefault(category, defaultCap); }
    }

    public record ValueBudget(double missionRewardFraction, boolean moneyIncludedAtNominalValue) {}

    public record MoneyRule(
        boolean allowed,
        double chance,
        double maximumMissionRewardFraction,
        boolean separateFromItemCategoryRolls
    ) {}

    public record ShopRules(
        int minimumOffers,
        int maximumOffers,
        String guaranteedOffer,
        String stockRefreshEpoch,
        String priceFormula,
        boolean sellToMachine,
        boolean dropInventoryOrPaidMoneyWhenBroken
    ) {}

    /**
     * Flag and day count must agree: enabled needs at least one day and disabled needs exactly
     * zero, so both (true, 0) and (false, 3) are rejected.
     */
    public record RespawnPolicy(boolean enabled, int dtcDays) {
        public RespawnPolicy {
            if (enabled && dtcDays < 1) throw new IllegalArgumentException("enabled respawn requires a positive DTC day count");
            if (!enabled && dtcDays != 0) throw new IllegalArgumentException("disabled respawn must have a zero day count");
        }
    }

    public record SelectionRules(
        Map<LootCategory, Double> categoryWeights,
        Map<String, Double> semanticWeights,
        Map<LootCategory, Double> categoryOpeningChanceCaps,
        Map<String, Double> semanticOpeningChanceCaps,
        Map<String, Double> rarityWeights,
        Set<String> highGradeWeaponRarities,
        double simpleWeaponOpeningChance,
        double highGradeWeaponOpeningChance,
        int highGradeWeaponMinimumTier,
        int maxTotalItems
    ) {
        public SelectionRules {
            categoryWeights = Map.copyOf(categoryWeights);
            semanticWeights = Map.copyOf(semanticWeights);
            categoryOpeningChanceCaps = Map.copyOf(categoryOpeningChanceCaps);
            semanticOpeningChanceCaps = Map.copyOf(semanticOpeningChanceCaps);
            rarityWeights = Map.copyOf(rarityWeights);
            highGradeWeaponRarities = Set.copyOf(highGradeWeaponRarities);
        }

        /**
         * A category without a weight counts as a neutral 1.0.
         */
        public double categoryWeight(LootCategory category) {
            return categoryWeights.getOrDefault(category, 1.0D);
        }

        /**
         * An unlisted rarity defaults to 0.0, not the 1.0 used for categories and semantics.
         */
        public double rarityWeight(String rarity) {
            return rarityWeights.getOrDefault(rarity, 0.0D);
        }

        /**
         * Multiplies the weights of all tags, with unlisted tags counting as 1.0; tags {a, b} with
         * a=2.0 and b unlisted give 2.0, and an empty set gives 1.0.
         */
        public double semanticWeight(Set<String> semantics) {
            double weight = 1.0D;
            for (String semantic : semantics) {
                weight *= semanticWeights.getOrDefault(semantic, 1.0D);
            }
            return weight;
        }

        /**
         * Non-weapons never qualify; with a threshold of 4, a weapon with minTier 4 qualifies, and
         * one with minTier 3 qualifies only if its rarity is listed.
         */
        public boolean highGradeWeapon(LootEntry entry) {
            return entry.category() == LootCategory.WEAPON
                && (entry.minTier() >= highGradeWeaponMinimumTier || highGradeWeaponRarities.contains(entry.rarity()));
        }
    }

    /**
     * Shallow copy, so the values themselves are shared while the map structure is detached and
     * read-only.
     */
    private static <K, V> Map<K, V> immutableMap(Map<K, V> source) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }
}
