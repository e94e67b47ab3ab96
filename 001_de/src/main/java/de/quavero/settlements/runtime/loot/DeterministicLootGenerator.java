/*
 * Builds one loot opening from a loaded snapshot, a loot class, a tier from 1 to 6, a seed and a
 * mission money reward. Every random draw comes from a single SplittableRandom seeded with the
 * seed, in a fixed order, so the same snapshot and arguments give the same result. Shop, disabled
 * or tier-forbidden profiles return early with no stacks. Otherwise a value budget is computed and
 * spent on an optional money stack, an optional dedicated weapon, and weighted category and entry
 * rolls. validateResult then re-checks every cap and the value accounting, throwing
 * IllegalArgumentException on any violation.
 */
package de.quavero.settlements.runtime.loot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.function.Predicate;

/** Seed-driven loot generator working on a loaded loot data snapshot. */
public final class DeterministicLootGenerator {
    public LootResult generate(LootDataSnapshot snapshot, LootClass lootClass, int effectiveTier,
            long seed, int equalTierMissionMoneyReward) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(lootClass, "lootClass");
        // A generation of zero or below means the snapshot has never been loaded.
        require(snapshot.generation() > 0L, "loot snapshot has not been loaded");
        require(effectiveTier >= 1 && effectiveTier <= 6, "effective tier must be in [1, 6]");
        require(equalTierMissionMoneyReward >= 0, "mission money reward cannot be negative");

        LootDataSnapshot.LootProfile profile = snapshot.profile(lootClass);
        // Disabling generation is legal only for a vending-shop class in SHOP mode without free
        // loot; any other combination throws. The result has a zero budget, no stacks and
        // lootGenerationEnabled false.
        if (profile.mode() == LootDataSnapshot.Mode.SHOP || !profile.lootGenerationEnabled()) {
            require(lootClass.vendingShop()
                            && profile.mode() == LootDataSnapshot.Mode.SHOP
                            && !profile.freeLoot(),
                    "only the validated vending profile may disable loot generation");
            return new LootResult(lootClass, effectiveTier, seed,
                    equalTierMissionMoneyReward, 0, List.of(), 0, false);
        }
        // A forbidden tier is not an error: the opening is empty but still flagged as
        // generation-enabled.
        if (!profile.tierPermitted(effectiveTier)) {
            return new LootResult(lootClass, effectiveTier, seed, equalTierMissionMoneyReward,
                    0, List.of(), 0, true);
        }

        // upperBound's binary search assumes this list is ordered by ascending buyReference.
        List<LootDataSnapshot.LootEntry> candidates =
                snapshot.eligibleEntries(lootClass, effectiveTier);
        int budget = valueBudget(profile, candidates, equalTierMissionMoneyReward,
                snapshot.currencyAvailable());
        // The budget is zero only when no non-weapon candidate exists and money cannot be
        // produced.
        if (budget == 0) {
            return new LootResult(lootClass, effectiveTier, seed,
                    equalTierMissionMoneyReward, 0, List.of(), 0, true);
        }
        SplittableRandom random = new SplittableRandom(seed);
        // An empty roll does not give nothing. It yields exactly one minimum stack, and the value
        // of that stack is the whole value of the opening.
        if (random.nextDouble() < profile.emptyChance()) {
            LootStack minimum = guaranteedStack(snapshot, candidates, budget, profile, random);
            List<LootStack> minimumStacks = List.of(minimum);
            validateResult(snapshot, profile, effectiveTier, budget,
                    minimumStacks, minimum.referenceValue());
            return new LootResult(lootClass, effectiveTier, seed,
                    equalTierMissionMoneyReward, budget, minimumStacks,
                    minimum.referenceValue(), true);
        }
        // One extra slot is reserved for a possible money stack.
        List<LootStack> stacks = new ArrayList<>(profile.maxDistinctStacks() + 1);
        int remaining = budget;
        boolean moneyGenerated = false;
        // Example: with a reward of 1000 and a fraction of 0.05, the maximum is 50, clipped by the
        // remaining budget and maxTotalItems. The amount is then uniform in 1..50, and each unit
        // is worth 1, so remaining drops by the amount.
        if (snapshot.currencyAvailable() && profile.money().allowed()
                && remaining > 0 && random.nextDouble() < profile.money().chance()) {
            int maximum = stochasticMaximum(equalTierMissionMoneyReward
                    * profile.money().maximumMissionRewardFraction(), random);
            maximum = Math.min(maximum, remaining);
            maximum = Math.min(maximum, profile.selectionRules().maxTotalItems());
            if (maximum > 0) {
                int amount = random.nextInt(1, maximum + 1);
                stacks.add(new LootStack(snapshot.currencyRegistryId(), amount, 1, true));
                remaining -= amount;
                moneyGenerated = true;
            }
        }

        // When money shares the item rolls, it uses up one roll and one distinct slot. Example:
        // rolls 2..4 drawing 3, maxDistinct 3, money generated and not separate gives
        // allowedDistinct 2 and rollCount 2.
        int rollCount = random.nextInt(profile.minimumRolls(), profile.maximumRolls() + 1);
        int allowedDistinct = profile.maxDistinctStacks();
        if (moneyGenerated && !profile.money().separateFromItemCategoryRolls()) {
            allowedDistinct = Math.max(0, allowedDistinct - 1);
            rollCount = Math.max(0, rollCount - 1);
        }
        rollCount = Math.min(rollCount, allowedDistinct);
        Set<String> selected = new HashSet<>(rollCount);
        // Money units count toward maxTotalItems just as item units do.
        int totalItems = stacks.stream().mapToInt(LootStack::count).sum();

        // The weapon draw consumes randomness even when its result is then discarded. A weapon is
        // kept only if a roll and an item slot remain, and keeping it costs one roll.
        LootDataSnapshot.LootEntry dedicatedWeapon = selectDedicatedWeapon(
                candidates, selected, remaining, effectiveTier, profile, random);
        if (dedicatedWeapon != null && rollCount > 0
                && totalItems < profile.selectionRules().maxTotalItems()) {
            stacks.add(new LootStack(dedicatedWeapon.registryId(), 1,
                    dedicatedWeapon.buyReference(), false));
            selected.add(dedicatedWeapon.registryId());
            remaining -= dedicatedWeapon.buyReference();
            totalItems++;
            rollCount--;
        }

        // Gates are rolled once per opening, so a category or semantic that is closed here stays
        // closed for every roll below.
        Map<LootCategory, Boolean> categoryGates = categoryGates(profile, random);
        Map<String, Boolean> semanticGates = semanticGates(profile, random);
        for (int roll = 0; roll < rollCount && remaining > 0
                && totalItems < profile.selectionRules().maxTotalItems(); roll++) {
            LootDataSnapshot.LootEntry entry = select(candidates, selected, remaining,
                    profile, categoryGates, semanticGates, random);
            if (entry == null) {
                break;
            }
            // Example: default cap 16, category cap 8, max stack 64, remaining 30 at buyReference
            // 4 (which gives 7), and 5 items left. The cap becomes 5, and the amount is uniform in
            // 1..5.
            int cap = Math.min(entry.defaultLootStackCap(),
                    profile.stackCaps().cap(entry.category()));
            cap = Math.min(cap, entry.maxStackSize());
            cap = Math.min(cap, remaining / entry.buyReference());
            cap = Math.min(cap, profile.selectionRules().maxTotalItems() - totalItems);
            // A zero cap ends all further rolls, not just this one.
            if (cap <= 0) {
                break;
            }
            int amount = random.nextInt(1, cap + 1);
            stacks.add(new LootStack(entry.registryId(), amount, entry.buyReference(), false));
            selected.add(entry.registryId());
            remaining -= amount * entry.buyReference();
            totalItems += amount;
        }
        // Stacks can only be empty here if neither money nor a weapon was added, so remaining
        // still equals the full budget.
        if (stacks.isEmpty()) {
            LootStack fallback = guaranteedStack(snapshot, candidates, remaining, profile, random);
            stacks.add(fallback);
            remaining -= fallback.referenceValue();
        }
        List<LootStack> generated = List.copyOf(stacks);
        // The value is the part of the budget that was actually spent.
        int value = budget - remaining;
        validateResult(snapshot, profile, effectiveTier, budget, generated, value);
        return new LootResult(lootClass, effectiveTier, seed, equalTierMissionMoneyReward,
                budget, generated, value, true);
    }

    /**
     * Takes floor(reward × fraction), raises it to at least the cheapest non-weapon buyReference,
     * and caps it at Integer.MAX_VALUE. Example: reward 200 and fraction 0.1 give 20, and a
     * cheapest price of 25 lifts the budget to 25. With no non-weapon candidate, the minimum is 1
     * if money is possible; otherwise the budget is 0.
     */
    private static int valueBudget(LootDataSnapshot.LootProfile profile,
            List<LootDataSnapshot.LootEntry> candidates, int equalTierReward,
            boolean currencyAvailable) {
        long raw = (long) Math.floor(equalTierReward
                * profile.valueBudget().missionRewardFraction());
        int minimum = candidates.stream()
                .filter(entry -> entry.category() != LootCategory.WEAPON)
                .mapToInt(LootDataSnapshot.LootEntry::buyReference)
                .min()
                .orElseGet(() -> currencyAvailable && profile.money().allowed() ? 1 : -1);
        if (minimum < 1) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(minimum, raw));
    }

    /**
     * Always returns a single unit: either one ordinary entry or one unit of money. It throws when
     * neither is affordable.
     */
    private static LootStack guaranteedStack(LootDataSnapshot snapshot,
            List<LootDataSnapshot.LootEntry> candidates, int budget,
            LootDataSnapshot.LootProfile profile, SplittableRandom random) {
        boolean hasOrdinary = candidates.stream()
                .anyMatch(candidate -> candidate.category() != LootCategory.WEAPON
                        && candidate.buyReference() <= budget);
        if (hasOrdinary) {
            // Retry with freshly rolled gates until one ordinary entry passes them.
            for (int attempt = 0; attempt < 256; attempt++) {
                // An empty selected set means no entry is excluded on this attempt.
                LootDataSnapshot.LootEntry selected = select(candidates, Set.of(), budget,
                        profile, categoryGates(profile, random), semanticGates(profile, random),
                        random);
                if (selected != null) {
                    return new LootStack(selected.registryId(), 1, selected.buyReference(), false);
                }
            }
            throw new IllegalArgumentException(
                    "validated fallback selection could not satisfy its gates");
        }
        if (snapshot.currencyAvailable() && profile.money().allowed() && budget >= 1) {
            return new LootStack(snapshot.currencyRegistryId(), 1, 1, true);
        }
        throw new IllegalArgumentException("enabled free-loot opening has no affordable fallback entry");
    }

    /**
     * Rounds a fractional maximum up with a probability equal to its fraction: 2.3 gives 2, or 3
     * with a 30% chance. Non-positive values and NaN give 0, and a further draw is consumed only
     * when a fraction exists.
     */
    private static int stochasticMaximum(double fractionalMaximum, SplittableRandom random) {
        if (!(fractionalMaximum > 0.0D)) {
            return 0;
        }
        if (fractionalMaximum >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int whole = (int) Math.floor(fractionalMaximum);
        double remainder = fractionalMaximum - whole;
        return whole + (remainder > 0.0D && random.nextDouble() < remainder ? 1 : 0);
    }

    /**
     * High-grade weapons are tried first when the tier reaches the minimum and the chance passes.
     * If none is affordable, the code falls through to the simple-weapon chance, and returns null
     * when neither applies.
     */
    private static LootDataSnapshot.LootEntry selectDedicatedWeapon(
            List<LootDataSnapshot.LootEntry> candidates, Set<String> selected, int remaining,
            int tier, LootDataSnapshot.LootProfile profile, SplittableRandom random) {
        LootDataSnapshot.SelectionRules rules = profile.selectionRules();
        if (!profile.allowedCategories().contains(LootCategory.WEAPON)) {
            return null;
        }
        if (rules.highGradeWeaponOpeningChance() > 0.0D
                && tier >= rules.highGradeWeaponMinimumTier()
                && random.nextDouble() < rules.highGradeWeaponOpeningChance()) {
            LootDataSnapshot.LootEntry entry = selectWeightedEntries(candidates, selected,
                    remaining, profile, random,
                    candidate -> candidate.category() == LootCategory.WEAPON
                            && rules.highGradeWeapon(candidate)
                            && tier >= rules.highGradeWeaponMinimumTier());
            if (entry != null) {
                return entry;
            }
        }
        if (rules.simpleWeaponOpeningChance() > 0.0D
                && random.nextDouble() < rules.simpleWeaponOpeningChance()) {
            return selectWeightedEntries(candidates, selected, remaining, profile, random,
                    candidate -> candidate.category() == LootCategory.WEAPON
                            && !rules.highGradeWeapon(candidate));
        }
        return null;
    }

    /**
     * Only categories with a configured chance cap get a gate. Categories without one count as
     * open in select, and the draws follow enum declaration order.
     */
    private static Map<LootCategory, Boolean> categoryGates(
            LootDataSnapshot.LootProfile profile, SplittableRandom random) {
        Map<LootCategory, Boolean> gates = new EnumMap<>(LootCategory.class);
        for (LootCategory category : LootCategory.values()) {
            Double cap = profile.selectionRules().categoryOpeningChanceCaps().get(category);
            if (cap != null) {
                gates.put(category, random.nextDouble() < cap);
            }
        }
        return gates;
    }

    private static Map<String, Boolean> semanticGates(LootDataSnapshot.LootProfile profile,
            SplittableRandom random) {
        Map<String, Boolean> gates = new LinkedHashMap<>();
        // Keys are sorted so the random draws happen in a stable order.
        profile.selectionRules().semanticOpeningChanceCaps().keySet().stream().sorted()
                .forEach(semantic -> gates.put(semantic,
                        random.nextDouble() < profile.selectionRules()
                                .semanticOpeningChanceCaps().get(semantic)));
        return gates;
    }

    /**
     * Considers only the affordable prefix of candidates. It skips entries that are already
     * chosen, weapons, entries whose category gate is closed, and entries with any closed
     * semantic. The remaining entries are grouped by category, one category is picked by weight,
     * and then one entry within it is picked by weight.
     */
    private static LootDataSnapshot.LootEntry select(
            List<LootDataSnapshot.LootEntry> candidates, Set<String> selected, int remaining,
            LootDataSnapshot.LootProfile profile, Map<LootCategory, Boolean> categoryGates,
            Map<String, Boolean> semanticGates, SplittableRandom random) {
        int upper = upperBound(candidates, remaining);
        if (upper == 0) {
            return null;
        }
        Map<LootCategory, List<LootDataSnapshot.LootEntry>> byCategory =
                new EnumMap<>(LootCategory.class);
        for (int i = 0; i < upper; i++) {
            LootDataSnapshot.LootEntry entry = candidates.get(i);
            if (selected.contains(entry.registryId())
                    || entry.category() == LootCategory.WEAPON
                    || !categoryGates.getOrDefault(entry.category(), true)) {
                continue;
            }
            boolean semanticAllowed = true;
            for (String semantic : entry.semanticCategories()) {
                if (!semanticGates.getOrDefault(semantic, true)) {
                    semanticAllowed = false;
                    break;
                }
            }
            if (semanticAllowed) {
                byCategory.computeIfAbsent(entry.category(), ignored -> new ArrayList<>()).add(entry);
            }
        }
        LootCategory category = selectWeightedCategory(byCategory, profile, random);
        if (category == null) {
            return null;
        }
        return selectWeightedEntries(byCategory.get(category), selected, remaining, profile,
                random, candidate -> true);
    }

    /**
     * Roulette draw over categories in enum order. Example: with weights A=1 and B=3 and a draw of
     * 2.5, A leaves 1.5 and B leaves -1.5, so B wins. Returning the last category covers
     * floating-point residue that never drops below zero.
     */
    private static LootCategory selectWeightedCategory(
            Map<LootCategory, List<LootDataSnapshot.LootEntry>> byCategory,
            LootDataSnapshot.LootProfile profile, SplittableRandom random) {
        double total = 0.0D;
        for (LootCategory category : LootCategory.values()) {
            if (byCategory.containsKey(category)) {
                total += profile.selectionRules().categoryWeight(category);
            }
        }
        if (!(total > 0.0D)) {
            return null;
        }
        double draw = random.nextDouble(total);
        LootCategory last = null;
        for (LootCategory category : LootCategory.values()) {
            if (!byCategory.containsKey(category)) {
                continue;
            }
            last = category;
            draw -= profile.selectionRules().categoryWeight(category);
            if (draw < 0.0D) {
                return category;
            }
        }
        return last;
    }

    /**
     * Both passes apply the same filter, so the draw is spread across exactly the entries that
     * were summed. Entries whose weight is not positive can never be chosen.
     */
    private static LootDataSnapshot.LootEntry selectWeightedEntries(
            List<LootDataSnapshot.LootEntry> candidates, Set<String> selected, int remaining,
            LootDataSnapshot.LootProfile profile, SplittableRandom random,
            Predicate<LootDataSnapshot.LootEntry> predicate) {
        double total = 0.0D;
        LootDataSnapshot.LootEntry last = null;
        for (LootDataSnapshot.LootEntry candidate : candidates) {
            if (candidate.buyReference() > remaining
                    || selected.contains(candidate.registryId())
                    || !predicate.test(candidate)) {
                continue;
            }
            double weight = entryWeight(candidate, profile);
            if (weight > 0.0D) {
                total += weight;
                last = candidate;
            }
        }
        if (!(total > 0.0D)) {
            return null;
        }
        double draw = random.nextDouble(total);
        for (LootDataSnapshot.LootEntry candidate : candidates) {
            if (candidate.buyReference() > remaining
                    || selected.contains(candidate.registryId())
                    || !predicate.test(candidate)) {
                continue;
            }
            double weight = entryWeight(candidate, profile);
            if (!(weight > 0.0D)) {
                continue;
            }
            draw -= weight;
            if (draw < 0.0D) {
                return candidate;
            }
        }
        return last;
    }

    /**
     * The weight is the product of the rarity weight and the semantic weight, so a zero in either
     * factor excludes the entry.
     */
    private static double entryWeight(LootDataSnapshot.LootEntry entry,
            LootDataSnapshot.LootProfile profile) {
        return profile.selectionRules().rarityWeight(entry.rarity())
                * profile.selectionRules().semanticWeight(entry.semanticCategories());
    }

    /**
     * Returns how many leading entries cost at most maximum. Example: prices [1,3,3,7] with a
     * maximum of 3 give 3.
     */
    private static int upperBound(List<LootDataSnapshot.LootEntry> candidates, int maximum) {
        int low = 0;
        int high = candidates.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (candidates.get(middle).buyReference() <= maximum) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private static void validateResult(LootDataSnapshot snapshot,
            LootDataSnapshot.LootProfile profile, int tier, int budget,
            List<LootStack> stacks, int expectedValue) {
        // A value above the budget, or an empty result, is rejected before the individual stacks
        // are checked.
        require(expectedValue >= 0 && expectedValue <= budget,
                "generated loot exceeds its value budget");
        require(!stacks.isEmpty(), "enabled free-loot opening must contain at least one stack");
        Set<String> ids = new HashSet<>();
        int regularStacks = 0;
        int items = 0;
        int weapons = 0;
        int value = 0;
        for (LootStack stack : stacks) {
            require(stack.count() > 0 && stack.unitReferenceValue() > 0,
                    "invalid generated stack");
            // addExact and multiplyExact throw ArithmeticException on overflow, not
            // IllegalArgumentException.
            items = Math.addExact(items, stack.count());
            require(ids.add(stack.registryId()), "duplicate generated stack " + stack.registryId());
            // Money stacks are created from snapshot.currencyRegistryId(), but this check accepts
            // only b7_core:dollars.
            if (stack.currency()) {
                require(profile.money().allowed(), "money generated for a forbidden loot class");
                require("b7_core:dollars".equals(stack.registryId()),
                        "alternate generated currency is forbidden");
                require(stack.unitReferenceValue() == 1,
                        "money must have nominal value one");
            } else {
                regularStacks++;
                LootDataSnapshot.LootEntry entry = snapshot.entriesById().get(stack.registryId());
                require(entry != null && LootDataValidator.eligible(entry, profile, tier),
                        "generated entry violates tier/category/container/semantic policy: "
                                + stack.registryId());
                // The cap is recomputed here without the budget and item-count terms that applied
                // during generation.
                int cap = Math.min(entry.defaultLootStackCap(),
                        profile.stackCaps().cap(entry.category()));
                cap = Math.min(cap, entry.maxStackSize());
                require(stack.count() <= cap, "generated stack exceeds hard cap: "
                        + stack.registryId());
                require(stack.unitReferenceValue() == entry.buyReference(),
                        "generated stack has wrong reference value: " + stack.registryId());
                if (entry.category() == LootCategory.WEAPON) {
                    weapons++;
                    require(profile.allowedCategories().contains(LootCategory.WEAPON)
                                    && !profile.forbiddenCategories().contains(LootCategory.WEAPON),
                            "weapon generated for a forbidden profile");
                }
            }
            value = Math.addExact(value,
                    Math.multiplyExact(stack.count(), stack.unitReferenceValue()));
        }
        // The money stack does not count toward the distinct-stack limit.
        require(regularStacks <= profile.maxDistinctStacks(),
                "too many distinct generated item stacks");
        require(items <= profile.selectionRules().maxTotalItems(),
                "generated item count exceeds hard cap");
        require(weapons <= 1, "more than one complete weapon generated in one opening");
        require(value == expectedValue, "generated value accounting mismatch");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public record LootStack(String registryId, int count, int unitReferenceValue, boolean currency) {
        public LootStack {
            Objects.requireNonNull(registryId, "registryId");
        }

        /**
         * Throws ArithmeticException if count × unit value overflows an int.
         */
        public int referenceValue() {
            return Math.multiplyExact(count, unitReferenceValue);
        }
    }

    public record LootResult(LootClass lootClass, int effectiveTier, long seed,
            int equalTierMissionMoneyReward, int valueBudget, List<LootStack> stacks,
            int totalReferenceValue, boolean lootGenerationEnabled) {
        public LootResult {
            Objects.requireNonNull(lootClass, "lootClass");
            // The copy makes stacks unmodifiable, and it throws on a null list or null element.
            stacks = List.copyOf(stacks);
        }

        public boolean empty() {
            return stacks.isEmpty();
        }
    }
}
