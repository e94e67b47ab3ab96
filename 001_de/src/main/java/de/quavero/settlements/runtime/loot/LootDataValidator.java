/*
 * Checks the parsed loot catalog and loot profile documents against fixed rules and, only if every
 * check passes, builds a LootDataSnapshot from them. validate first checks the two document roots,
 * then converts catalog entries and profiles into snapshot records. It then cross-checks those
 * records for rarities, currency, money caps and vending, and builds a per-class, per-tier index
 * of eligible entries. That index is built twice: once over every reviewed entry with coverage
 * enforced, and once over only the entries the runtime registry reports, which is the one the
 * snapshot keeps. Any broken rule throws IllegalArgumentException through require, so no partial
 * snapshot is ever returned.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.economy.SurvivalInstinctContentPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Holds only static members behind a private constructor. validate is the public entry point,
 * eligible is package-visible, and RegistryView is the public hook for registry lookups.
 */
public final class LootDataValidator {
    /**
     * Accepts a lowercase namespace, a colon, then a lowercase path that may also contain slashes.
     * For example "mymod:food/apple" matches, while "MyMod:apple" or an ID without a colon does
     * not; convertEntries relies on the colon being present to split off the namespace.
     */
    private static final Pattern REGISTRY_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * These are the universe sets for disjointComplete. Each entry's allowed and forbidden
     * container lists, and each profile's allowed and forbidden category lists, must together name
     * every enum constant exactly once.
     */
    private static final Set<LootClass> ALL_CLASSES = Set.copyOf(EnumSet.allOf(LootClass.class));
    private static final Set<LootCategory> ALL_CATEGORIES = Set.copyOf(EnumSet.allOf(LootCategory.class));
    /**
     * The only rarity names accepted for catalog entries, and also the exact key set required for
     * the global rarity weights. Entry values are compared after lowercasing with Locale.ROOT.
     */
    private static final Set<String> REVIEWED_RARITIES = Set.of(
            "common", "uncommon", "rare", "epic");
    /**
     * Exact, case-sensitive whitelist for profile special rules. validateSpecialRules rejects any
     * other text, and for some of these strings it also checks that the profile's data actually
     * carries out the rule.
     */
    private static final Set<String> KNOWN_SPECIAL_RULES = Set.of(
            "money forbidden",
            "weapons, armor and tools forbidden",
            "prefer preserved, raw or spoiled food",
            "no weapons, armor or high-grade tools",
            "prefer shelf-stable and canned food",
            "advanced medicine remains tier-gated",
            "weapons forbidden",
            "early tiers permit only basic armor",
            "money is very rare",
            "high armor remains tier-gated",
            "food excluded unless separately reviewed for a specific desk subtype",
            "complete weapons require the dedicated very-rare weapon roll",
            "no registered feces or corn item is currently approved",
            "money, fresh food, drinks, weapons and medicine forbidden",
            "only empty bowls or bottles in this first conservative profile",
            "exactly zero or one item",
            "free loot; never uses vending stock",
            "free dispenser profile; distinct from vending machine IDs",
            "never generates free opening loot",
            "must be mapped by exact registry ID",
            "tools are normally single and may be generated damaged",
            "no food",
            "shelf-stable food preferred",
            "strong medicine is rare and tier-gated",
            "complete weapons require a dedicated rare roll",
            "endgame items require effective tier 6",
            "ammunition very rare",
            "complete simple weapon extremely rare",
            "high-grade weapon excluded by max tier 5",
            "money remains bounded by both node and POI budgets");
    private static final Logger LOGGER = LogUtils.getLogger();

    private LootDataValidator() {}

    /**
     * Order matters here. Root checks run before conversion, so later steps can dereference
     * currency, policies and rule blocks without null checks. Entries are converted before
     * profiles because the rarity, currency and vending checks need both maps. Throws
     * IllegalArgumentException on the first broken rule and NullPointerException for null
     * arguments; generation must be at least 1 and is stored unchanged.
     */
    public static LootDataSnapshot validate(
            LootDataParser.Documents documents,
            RegistryView registry,
            long generation) {
        Objects.requireNonNull(documents, "documents");
        Objects.requireNonNull(registry, "registry");
        require(generation > 0L, "generation must be positive");

        LootCatalogDocument catalog = documents.catalog();
        LootProfilesDocument profiles = documents.profiles();
        validateCatalogRoot(catalog);
        validateProfilesRoot(profiles);

        // The LinkedHashMap keyed by registry ID keeps catalog order, so the active map built
        // below follows document order.
        Map<String, LootDataSnapshot.LootEntry> reviewedEntries =
                convertEntries(catalog);
        validateEntryRarities(
                reviewedEntries, profiles.globalSelectionRules());
        Map<LootClass, LootDataSnapshot.LootProfile> convertedProfiles =
                convertProfiles(profiles);
        validateCurrencyEntry(reviewedEntries, convertedProfiles);
        validateGlobalMoneyPolicy(profiles, convertedProfiles);

        // This reviewed index uses every catalog entry whatever the runtime registry holds, and it
        // enforces coverage. A data set therefore cannot pass just because some items happen to be
        // absent at runtime. It feeds only the vending check.
        Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> reviewedEligible =
                buildEligibleIndex(reviewedEntries, convertedProfiles, true);
        // The map lookup for the vending class cannot miss, because convertProfiles has already
        // proved one profile per LootClass.
        validateVending(
                convertedProfiles.get(LootClass.DRINK_VENDING_MACHINE_SHOP),
                reviewedEntries,
                reviewedEligible);

        Map<String, LootDataSnapshot.LootEntry> activeEntries =
                new LinkedHashMap<>();
        // Entries are dropped in two ways: those flagged by
        // SurvivalInstinctContentPolicy.isSuperseded are skipped silently, and those the registry
        // does not contain are skipped with a warning. Neither case fails validation, so the
        // active map may be smaller than the reviewed one.
        reviewedEntries.forEach((id, entry) -> {
            if (SurvivalInstinctContentPolicy.isSuperseded(id)) {
                return;
            }
            if (registry.containsItem(id)) {
                activeEntries.put(id, entry);
            } else {
                LOGGER.warn(
                        "DTC loot catalog skipped missing runtime registry item {}",
                        id);
            }
        });
        // Coverage is not enforced here because registry filtering may leave some tiers empty.
        // This active index, not the reviewed one, is what the snapshot exposes.
        Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> activeEligible =
                buildEligibleIndex(activeEntries, convertedProfiles, false);

        // Counts the superseded IDs among reviewed entries, matching the silent skips above; the
        // count is used only for the info log.
        long currencyOnlySkipped = reviewedEntries.keySet().stream()
                .filter(SurvivalInstinctContentPolicy::isSuperseded)
                .count();
        LOGGER.info(
                "DTC loot currency-only policy excluded {} reviewed Survival Instinct entries; {} remains available as currency",
                currencyOnlySkipped,
                "b7_core:dollars");

        // The catalog must contain the currency entry, but its presence in the runtime registry is
        // only recorded as this flag. A snapshot can therefore still be built while the currency
        // item is absent from the registry.
        boolean currencyAvailable =
                registry.containsItem("b7_core:dollars");
        return new LootDataSnapshot(
                activeEntries,
                convertedProfiles,
                activeEligible,
                "b7_core:dollars",
                currencyAvailable,
                new LootDataSnapshot.RespawnPolicy(
                        profiles.generationRules().respawnDefault(),
                        profiles.generationRules().respawnAfterDtcDays()),
                generation);
    }

    /**
     * The first require guards the null document, so every later line can call accessors on it.
     * Currency must be the fixed ID, exclusive, worth exactly one, not merchandise and without a
     * fallback. Every policy flag must also hold its required value.
     */
    private static void validateCatalogRoot(LootCatalogDocument document) {
        require(document != null && document.schemaVersion() == 1,
                "unsupported loot catalog schema");
        require(document.currency() != null, "catalog currency is missing");
        require("b7_core:dollars".equals(document.currency().registryId()),
                "catalog currency must be b7_core:dollars");
        require(document.currency().exclusive(),
                "catalog currency must be exclusive");
        require(document.currency().nominalValue() == 1,
                "currency nominal value must be one");
        require(!document.currency().merchandise(),
                "currency must not be merchandise");
        require(document.currency().fallback() == null,
                "currency fallback is forbidden");

        LootCatalogDocument.Policies policy = document.policies();
        require(policy != null, "catalog policies are missing");
        require(policy.runtimeRegistryMembershipRequired(),
                "runtime registry membership must be required");
        require(policy.defaultComponentsOnly(),
                "only default component patches are supported");
        require(policy.filledContainersForbidden(),
                "filled containers must remain forbidden");
        require(policy.ownerOrWorldDataForbidden(),
                "owner/world data must remain forbidden");
        require(policy.missionItemsForbiddenAsOrdinaryLoot(),
                "mission items must remain forbidden");
        require(policy.tradePermissionIndependentFromLootPermission(),
                "trade and loot permission must remain independent");
        require(policy.moneyCountsAtNominalValueInEveryValueBudget(),
                "money must count at nominal value in every budget");
        // A catalog with a null entry list, or with 149 or fewer entries, fails here, before
        // convertEntries iterates the list.
        require(document.entries() != null && document.entries().size() >= 150,
                "reviewed loot catalog requires at least 150 entries");
    }

    /**
     * Mirrors the catalog root check for the profiles document, then pins the tier range, value
     * rules, global selection rules and generation rules. Inside each compound require the null
     * check comes first, so the next require on the same block can safely dereference it.
     */
    private static void validateProfilesRoot(LootProfilesDocument document) {
        require(document != null && document.schemaVersion() == 1,
                "unsupported loot profile schema");
        require(document.currency() != null, "profile currency is missing");
        require("b7_core:dollars".equals(document.currency().registryId()),
                "profile currency must be b7_core:dollars");
        require(document.currency().exclusive(),
                "profile currency must be exclusive");
        require(document.currency().nominalValue() == 1,
                "profile currency nominal value must be one");
        require(document.currency().fallback() == null,
                "profile currency fallback is forbidden");
        // The tier range must be the list [1, 6] in that order. [6, 1] or [1, 2, 6] fails because
        // List.equals compares elements position by position.
        require(document.effectiveLootTier() != null
                        && List.of(1, 6).equals(document.effectiveLootTier().tierRange()),
                "effective loot tier range must be [1, 6]");
        require(!document.effectiveLootTier().parallelProgressionSystem(),
                "parallel progression systems are forbidden");
        require(document.globalValueRules() != null
                        && document.globalValueRules().moneyIncludedInTotalValueBudget(),
                "money must be included in total value budgets");
        require(!document.globalValueRules().unpricedItemsAllowed(),
                "unpriced items are forbidden");
        // Rarity weights are checked here, before any entry is converted, so validateEntryRarities
        // and convertSelectionRules can read them without further null checks.
        validateGlobalSelectionRules(document.globalSelectionRules());
        require(document.globalMoneyRules() != null,
                "global money rules are missing");
        require(document.generationRules() != null,
                "generation rules are missing");
        LootProfilesDocument.GenerationRules rules = document.generationRules();
        require(rules.serverSideOnly(), "loot generation must remain server-side only");
        require(rules.generateOnlyOnFirstSuccessfulOpen(),
                "loot must generate only on first successful open");
        require(rules.respawnDefault(),
                "natural loot respawn must be enabled");
        require(rules.respawnAfterDtcDays() == 3,
                "loot respawn must use exactly three DTC days");
        require("b7_core:active_server_ticks".equals(
                        rules.respawnClock()),
                "loot respawn must use the DTC active-play clock");
        require(rules.respawnRequiresCompletelyEmpty(),
                "loot respawn must require a completely empty container");
        require(!rules.sleepAdvancesRespawn(),
                "sleep must not advance loot respawn");
        require(!rules.playerPlacedObjectsGenerateLoot(),
                "player-placed objects must not generate loot");
        require(!rules.unopenedNodesStoreItemStacks(),
                "unopened nodes must not store item stacks");
        require(!rules.perTickWork(), "loot generation must not perform per-tick work");
        // Only the count is checked here. convertProfiles later rejects duplicates and requires
        // the key set to equal every LootClass, and together with this count that leaves no room
        // for a missing or repeated class.
        require(document.profiles() != null
                        && document.profiles().size() == LootClass.values().length,
                "exactly " + LootClass.values().length + " loot profiles are required");
    }

    /**
     * Turns each catalog entry into a snapshot entry, failing on the first invalid one. The result
     * keeps catalog order and rejects a repeated registry ID through putIfAbsent, which runs only
     * after the entry has been fully built.
     */
    private static Map<String, LootDataSnapshot.LootEntry> convertEntries(
            LootCatalogDocument document) {
        Map<String, LootDataSnapshot.LootEntry> result = new LinkedHashMap<>();
        for (LootCatalogDocument.Entry source : document.entries()) {
            require(source != null, "null catalog entry");
            String id = requireText(source.registryId(), "registry ID");
            require(REGISTRY_ID.matcher(id).matches(),
                    id + ": invalid registry ID");
            // This is safe only because the pattern above guarantees a colon. For
            // "mymod:food/apple" the namespace is "mymod", and that must equal modId.
            String namespace = id.substring(0, id.indexOf(':'));
            require(namespace.equals(source.modId()),
                    id + ": modId does not match namespace");
            require(source.registryVerified(), id + ": registryVerified must be true");
            require(source.defaultComponentPatchEmpty(),
                    id + ": non-default components are forbidden");

            LootCategory category = parse(
                    source.primaryCategory(), LootCategory::parse, id + " category");
            Set<String> semantics = stringSet(
                    source.semanticCategories(), id + " semantic categories");
            // The jsonName of the parsed primary category must appear verbatim among the semantic
            // tags, which ties the enum category to the free-text tags.
            require(semantics.contains(category.jsonName()),
                    id + ": semantic categories must contain primary category");
            // Tiers use the same 1 to 6 scale as the profiles. For example, min 2 and max 5 pass,
            // while min 4 and max 3 fail.
            require(source.minTier() >= 1 && source.maxTier() <= 6
                            && source.minTier() <= source.maxTier(),
                    id + ": invalid tier range");
            require(source.maxStackSize() > 0, id + ": invalid max stack size");
            // A cap of zero passes here but is valid only for loot-disabled entries, as the
            // lootAllowed branch below enforces. The cap can never exceed the item's own max stack
            // size.
            require(source.defaultLootStackCap() >= 0
                            && source.defaultLootStackCap() <= source.maxStackSize(),
                    id + ": invalid default loot stack cap");
            require(source.buyReference() > 0, id + ": buyReference must be positive");
            // The sell reference may not exceed the buy reference. For example, buyReference 10
            // allows any sellReference from 0 through 10.
            require(source.sellReference() >= 0
                            && source.sellReference() <= source.buyReference(),
                    id + ": sellReference must be in [0, buyReference]");
            // Both rarities are lowercased with Locale.ROOT, so "Rare" and "RARE" are accepted.
            // Only the reviewed rarity is stored in the entry; the runtime rarity is checked but
            // not kept.
            String rarity = requireText(
                    source.rarity(), id + " reviewed rarity").toLowerCase(Locale.ROOT);
            String runtimeRarity = requireText(
                    source.runtimeRarity(), id + " runtime rarity")
                    .toLowerCase(Locale.ROOT);
            require(REVIEWED_RARITIES.contains(rarity),
                    id + ": unknown reviewed rarity " + rarity);
            require(REVIEWED_RARITIES.contains(runtimeRarity),
                    id + ": unknown runtime rarity " + runtimeRarity);
            requireText(source.source(), id + " source");

            // Each entry must place every LootClass in exactly one of its two lists. An entry that
            // omits a class, or lists one class in both, fails through disjointComplete.
            Set<LootClass> allowed = enumSet(source.allowedContainers(),
                    LootClass::parse, id + " allowedContainers");
            Set<LootClass> forbidden = enumSet(source.forbiddenContainers(),
                    LootClass::parse, id + " forbiddenContainers");
            require(disjointComplete(allowed, forbidden, ALL_CLASSES),
                    id + ": allowed/forbidden container partition is incomplete or overlapping");
            // The loot flag and the data must agree. An enabled entry needs a positive cap, at
            // least one container and no exclusion reason. A disabled entry needs cap 0, no
            // containers and a non-blank reason.
            if (source.lootAllowed()) {
                require(source.defaultLootStackCap() > 0,
                        id + ": loot-enabled entry has zero stack cap");
                require(!allowed.isEmpty(),
                        id + ": loot-enabled entry has no allowed container");
                require(source.exclusionReason() == null,
                        id + ": loot-enabled entry has an exclusion reason");
            } else {
                require(source.defaultLootStackCap() == 0,
                        id + ": loot-disabled entry has a stack cap");
                require(allowed.isEmpty(),
                        id + ": loot-disabled entry has allowed containers");
                require(source.exclusionReason() != null
                                && !source.exclusionReason().isBlank(),
                        id + ": loot-disabled entry requires an exclusion reason");
            }
            // The currency category and the fixed currency ID imply each other: any other ID with
            // that category fails, and the currency ID under another category also fails. Currency
            // must be neither tradable nor sellable.
            if (category == LootCategory.CURRENCY) {
                require("b7_core:dollars".equals(id),
                        "alternate currency is forbidden: " + id);
                require(!source.tradeAllowed() && !source.sellable(),
                        "currency cannot be merchandise: " + id);
            } else {
                require(!"b7_core:dollars".equals(id),
                        "required currency must have the currency category");
            }

            // displayName is checked only at this point, so a blank name fails before the
            // duplicate-ID check below is reached.
            LootDataSnapshot.LootEntry entry = new LootDataSnapshot.LootEntry(
                    id,
                    namespace,
                    requireText(source.displayName(), id + " displayName"),
                    category,
                    semantics,
                    source.minTier(),
                    source.maxTier(),
                    source.maxStackSize(),
                    source.defaultLootStackCap(),
                    source.buyReference(),
                    source.sellReference(),
                    rarity,
                    allowed,
                    forbidden,
                    source.lootAllowed(),
                    source.tradeAllowed(),
                    source.sellable(),
                    source.exclusionReason(),
                    source.source());
            require(result.putIfAbsent(id, entry) == null,
                    "duplicate catalog registry ID " + id);
        }
        return result;
    }

    /**
     * Converts each profile and picks LOOT or SHOP validation by its mode. It then adds selection
     * rules and checks special rules against the assembled profile. The EnumMap result must end
     * with exactly one profile per LootClass.
     */
    private static Map<LootClass, LootDataSnapshot.LootProfile> convertProfiles(
            LootProfilesDocument document) {
        Map<LootClass, LootDataSnapshot.LootProfile> result =
                new EnumMap<>(LootClass.class);
        for (LootProfilesDocument.Profile source : document.profiles()) {
            require(source != null, "null loot profile");
            LootClass lootClass = parse(
                    source.id(), LootClass::parse, "profile ID");
            LootDataSnapshot.Mode mode = parseMode(source.mode(), lootClass);
            Set<LootCategory> allowed = enumSet(source.allowedCategories(),
                    LootCategory::parse, lootClass + " allowedCategories");
            Set<LootCategory> forbidden = enumSet(source.forbiddenCategories(),
                    LootCategory::parse, lootClass + " forbiddenCategories");
            // As with entries, each profile must sort every LootCategory into allowed or
            // forbidden, with no overlap between the two.
            require(disjointComplete(allowed, forbidden, ALL_CATEGORIES),
                    lootClass + ": category partition is incomplete or overlapping");
            Set<String> requiredSemantics = stringSet(
                    source.requiredSemanticCategoriesAny(),
                    lootClass + " required semantic categories");
            Set<String> forbiddenSemantics = stringSet(
                    source.forbiddenSemanticCategories(),
                    lootClass + " forbidden semantic categories");
            // No semantic tag may appear in both the required list and the forbidden list.
            require(Collections.disjoint(requiredSemantics, forbiddenSemantics),
                    lootClass + ": semantic requirements overlap semantic prohibitions");
            require(source.minLootTier() >= 1 && source.maxLootTier() <= 6
                            && source.minLootTier() <= source.maxLootTier(),
                    lootClass + ": invalid profile tier range");

            // Money rules are checked in every mode. When money is disallowed, both the chance and
            // the budget fraction must be exactly 0.0, so a profile cannot carry leftover money
            // settings.
            require(source.money() != null, lootClass + ": money rule is missing");
            require("b7_core:dollars".equals(source.money().currency()),
                    lootClass + ": alternate money currency is forbidden");
            require(probability(source.money().chance()),
                    lootClass + ": invalid money chance");
            require(fraction(source.money().maximumMissionRewardFraction()),
                    lootClass + ": invalid money budget fraction");
            if (!source.money().allowed()) {
                require(source.money().chance() == 0.0
                                && source.money().maximumMissionRewardFraction() == 0.0,
                        lootClass + ": forbidden money must have zero chance and budget");
            }

            // These defaults stay for whichever branch does not set them. SHOP profiles keep a 0.0
            // accepted range plus null stack caps and value budget, and LOOT profiles keep null
            // shop rules.
            double acceptedMin = 0.0;
            double acceptedMax = 0.0;
            LootDataSnapshot.StackCaps stackCaps = null;
            LootDataSnapshot.ValueBudget valueBudget = null;
            LootDataSnapshot.ShopRules shopRules = null;

            // Any mode other than LOOT falls into the SHOP branch below. Only a class whose
            // vendingShop() is true may take that branch, and such a class may not take this one,
            // so the flag decides the branch.
            if (mode == LootDataSnapshot.Mode.LOOT) {
                require(!lootClass.vendingShop(),
                        "vending shop must not use LOOT mode");
                require(source.lootGenerationEnabled(),
                        lootClass + ": LOOT mode must enable generation");
                require(!source.freeLoot(),
                        lootClass + ": freeLoot is reserved for SHOP validation");
                require(probability(source.emptyChance()),
                        lootClass + ": invalid empty chance");
                require(source.acceptedEmptyChanceRange() != null
                                && source.acceptedEmptyChanceRange().size() == 2,
                        lootClass + ": accepted empty chance range is missing");
                // For example, a range of [0.2, 0.4] accepts an emptyChance of 0.3 but rejects
                // 0.5. A minimum above the maximum also fails.
                acceptedMin = source.acceptedEmptyChanceRange().get(0);
                acceptedMax = source.acceptedEmptyChanceRange().get(1);
                require(probability(acceptedMin) && probability(acceptedMax)
                                && acceptedMin <= acceptedMax
                                && source.emptyChance() >= acceptedMin
                                && source.emptyChance() <= acceptedMax,
                        lootClass + ": empty chance is outside its accepted range");
                // This null check is what keeps the later rollsWhenNotEmpty().min() and max()
                // calls in the profile constructor from failing for LOOT profiles. The SHOP branch
                // has its own null check.
                require(source.rollsWhenNotEmpty() != null
                                && source.rollsWhenNotEmpty().min() >= 1
                                && source.rollsWhenNotEmpty().max()
                                        >= source.rollsWhenNotEmpty().min(),
                        lootClass + ": invalid non-empty roll range");
                // maxDistinctStacks must lie inside the roll range. With rolls 2 to 4, a value of
                // 3 passes while 1 or 5 fails.
                require(source.maxDistinctStacks() >= source.rollsWhenNotEmpty().min()
                                && source.maxDistinctStacks()
                                        <= source.rollsWhenNotEmpty().max(),
                        lootClass + ": maxDistinctStacks must be within the roll range");
                stackCaps = convertStackCaps(source.maxPerStack(), lootClass);
                require(source.valueBudget() != null,
                        lootClass + ": value budget is missing");
                require("buyReference".equals(source.valueBudget().referenceField()),
                        lootClass + ": unsupported budget reference field");
                require(source.valueBudget().missionRewardFraction() > 0.0
                                && source.valueBudget().missionRewardFraction() <= 1.0,
                        lootClass + ": invalid value budget fraction");
                require(source.valueBudget().moneyIncludedAtNominalValue(),
                        lootClass + ": money must count toward the value budget");
                require(!source.valueBudget().allowSingleItemOverBudget(),
                        lootClass + ": single-item over-budget exception is forbidden");
                // The fraction was required to be in (0, 1]. The second argument is true because
                // moneyIncludedAtNominalValue was just required.
                valueBudget = new LootDataSnapshot.ValueBudget(
                        source.valueBudget().missionRewardFraction(), true);
                require(source.shopRules() == null,
                        lootClass + ": LOOT mode cannot contain shop rules");
            } else {
                // The shop branch requires every free-loot field to be zero or null and checks the
                // money and price settings. The price formula must match the given string
                // character for character.
                require(lootClass.vendingShop(),
                        "only DRINK_VENDING_MACHINE_SHOP may use SHOP mode");
                require(!source.lootGenerationEnabled() && !source.freeLoot(),
                        "vending shop must disable free loot generation");
                require(source.emptyChance() == 0.0,
                        "vending emptyChance must be zero");
                require(source.rollsWhenNotEmpty() != null
                                && source.rollsWhenNotEmpty().min() == 0
                                && source.rollsWhenNotEmpty().max() == 0
                                && source.maxDistinctStacks() == 0,
                        "vending shop must have zero loot rolls and stacks");
                require(source.valueBudget() == null && source.maxPerStack() == null,
                        "vending shop cannot define free-loot stack or value rules");
                require(source.shopRules() != null, "vending shop rules are missing");
                require("b7_core:dollars".equals(source.shopRules().currency()),
                        "vending shop currency must be b7_core:dollars");
                require(source.shopRules().offerCount() != null
                                && source.shopRules().offerCount().min() >= 1
                                && source.shopRules().offerCount().max()
                                        >= source.shopRules().offerCount().min(),
                        "vending offer count is invalid");
                require(!source.shopRules().sellToMachine(),
                        "selling to the vending machine is forbidden");
                require(!source.shopRules().dropInventoryOrPaidMoneyWhenBroken(),
                        "vending machine must not drop stock or paid money");
                require("max(buyReference, sellReference + 1)".equals(
                                source.shopRules().priceFormula()),
                        "vending price formula is not fail-safe");
                // Offer count bounds come from the range just checked, with min at least 1 and max
                // not below min. guaranteedOffer and stockRefreshEpoch must be non-blank, and
                // validateVending later checks the offer against the catalog.
                shopRules = new LootDataSnapshot.ShopRules(
                        source.shopRules().offerCount().min(),
                        source.shopRules().offerCount().max(),
                        requireText(source.shopRules().guaranteedOffer(),
                                "vending guaranteedOffer"),
                        requireText(source.shopRules().stockRefreshEpoch(),
                                "vending stockRefreshEpoch"),
                        source.shopRules().priceFormula(),
                        false,
                        false);
            }

            // Selection rules are converted after the mode branch and checked against this
            // profile's allowed categories, so weights and caps on forbidden categories are
            // rejected.
            LootDataSnapshot.SelectionRules selectionRules =
                    convertSelectionRules(
                            document.globalSelectionRules(),
                            source.selectionRules(),
                            lootClass,
                            allowed);
            LootDataSnapshot.LootProfile profile = new LootDataSnapshot.LootProfile(
                    lootClass,
                    mode,
                    source.lootGenerationEnabled(),
                    source.freeLoot(),
                    source.emptyChance(),
                    acceptedMin,
                    acceptedMax,
                    source.rollsWhenNotEmpty().min(),
                    source.rollsWhenNotEmpty().max(),
                    source.maxDistinctStacks(),
                    source.minLootTier(),
                    source.maxLootTier(),
                    allowed,
                    forbidden,
                    requiredSemantics,
                    forbiddenSemantics,
                    stackCaps,
                    valueBudget,
                    new LootDataSnapshot.MoneyRule(
                            source.money().allowed(),
                            source.money().chance(),
                            source.money().maximumMissionRewardFraction(),
                            source.money().separateFromItemCategoryRolls()),
                    shopRules,
                    selectionRules,
                    source.specialRules() == null
                            ? List.of() : source.specialRules());
            // Special rules are checked on the finished profile because several of them read
            // money, stack caps and selection rules together.
            validateSpecialRules(profile);
            require(result.putIfAbsent(lootClass, profile) == null,
                    "duplicate loot profile " + lootClass);
        }
        // Together with the count checked in validateProfilesRoot and the duplicate check above,
        // this gives every LootClass exactly one profile. buildEligibleIndex and validateVending
        // both rely on that.
        require(result.keySet().equals(ALL_CLASSES),
                "loot profiles do not cover every loot class exactly once");
        return result;
    }

    /**
     * For each entry, its rarity needs a configured weight. A loot-enabled entry must also carry
     * the tag "tier_" plus its minTier, so minTier 3 requires "tier_3". A weapon whose rarity is
     * in the high-grade set must have minTier 4 or more.
     */
    private static void validateEntryRarities(
            Map<String, LootDataSnapshot.LootEntry> entries,
            LootProfilesDocument.GlobalSelectionRules selection) {
        for (LootDataSnapshot.LootEntry entry : entries.values()) {
            require(selection.rarityWeights().containsKey(entry.rarity()),
                    entry.registryId() + ": audited rarity has no configured runtime weight: "
                            + entry.rarity());
            if (entry.lootAllowed()) {
                String tierSemantic = "tier_" + entry.minTier();
                require(entry.semanticCategories().contains(tierSemantic),
                        entry.registryId() + ": minimum tier does not match audited tier semantic "
                                + tierSemantic);
            }
            if (entry.category() == LootCategory.WEAPON
                    && selection.highGradeWeaponRarities().contains(entry.rarity())) {
                require(entry.minTier() >= 4,
                        entry.registryId() + ": high-grade weapon is not absolutely gated to tier 4+");
            }
        }
    }

    /**
     * The weight keys must be exactly the four reviewed rarities, with each weight finite, above
     * zero and strictly decreasing. Weights 10, 5, 2, 1 pass, while 10, 5, 5, 1 fail. High-grade
     * weapon rarities must be exactly rare and epic, and Set.copyOf throws if that list holds a
     * null.
     */
    private static void validateGlobalSelectionRules(
            LootProfilesDocument.GlobalSelectionRules rules) {
        require(rules != null && rules.rarityWeights() != null,
                "global rarity weights are missing");
        require(rules.rarityWeights().keySet().equals(REVIEWED_RARITIES),
                "global rarity weights must cover common, uncommon, rare and epic exactly");
        double common = positiveWeight(
                rules.rarityWeights().get("common"), "common rarity weight");
        double uncommon = positiveWeight(
                rules.rarityWeights().get("uncommon"), "uncommon rarity weight");
        double rare = positiveWeight(
                rules.rarityWeights().get("rare"), "rare rarity weight");
        double epic = positiveWeight(
                rules.rarityWeights().get("epic"), "epic rarity weight");
        require(common > uncommon && uncommon > rare && rare > epic,
                "rarity weights must strictly decrease common > uncommon > rare > epic");
        require(rules.highGradeWeaponRarities() != null
                        && Set.copyOf(rules.highGradeWeaponRarities())
                                .equals(Set.of("rare", "epic")),
                "high-grade weapon rarities must be exactly rare and epic");
    }

    /**
     * Builds per-profile selection rules from the optional source block plus the global rarity
     * settings. Without a source block the profile gets no weights or caps and zero weapon
     * chances. It also gets a high-grade minimum tier of 4 and a maxTotalItems of
     * Integer.MAX_VALUE, which is effectively unbounded.
     */
    private static LootDataSnapshot.SelectionRules convertSelectionRules(
            LootProfilesDocument.GlobalSelectionRules global,
            LootProfilesDocument.SelectionRules source,
            LootClass lootClass,
            Set<LootCategory> allowed) {
        Map<LootCategory, Double> categoryWeights = new EnumMap<>(LootCategory.class);
        Map<String, Double> semanticWeights = new LinkedHashMap<>();
        Map<LootCategory, Double> caps = new EnumMap<>(LootCategory.class);
        Map<String, Double> semanticCaps = new LinkedHashMap<>();
        double simpleWeaponChance = 0.0;
        double highGradeWeaponChance = 0.0;
        int highGradeWeaponMinimumTier = 4;
        int maxTotalItems = Integer.MAX_VALUE;
        if (source != null) {
            if (source.categoryWeights() != null) {
                // The require calls inside these lambdas throw out of forEach, so the first bad
                // key stops the conversion. Two source keys that parse to the same category are
                // reported as duplicates.
                source.categoryWeights().forEach((name, value) -> {
                    LootCategory category = parse(name, LootCategory::parse, lootClass + " category weight");
                    require(allowed.contains(category),
                            lootClass + ": weighted category is not allowed: " + category);
                    require(categoryWeights.putIfAbsent(category,
                            positiveWeight(value, lootClass + " category weight " + category)) == null,
                            lootClass + ": duplicate category weight " + category);
                });
            }
            if (source.semanticWeights() != null) {
                source.semanticWeights().forEach((semantic, value) -> {
                    String key = requireText(semantic, lootClass + " semantic weight");
                    require(semanticWeights.putIfAbsent(key,
                            positiveWeight(value, lootClass + " semantic weight " + key)) == null,
                            lootClass + ": duplicate semantic weight " + key);
                });
            }
            if (source.categoryOpeningChanceCaps() != null) {
                source.categoryOpeningChanceCaps().forEach((name, value) -> {
                    LootCategory category = parse(
                            name, LootCategory::parse, lootClass + " category chance cap");
                    require(allowed.contains(category),
                            lootClass + ": capped category is not allowed: " + category);
                    // Weapons cannot take a generic category cap. Their odds are set only through
                    // the simple and high-grade opening chances checked below.
                    require(category != LootCategory.WEAPON,
                            lootClass + ": weapon probability must use dedicated simple/high-grade gates");
                    require(value != null && probability(value),
                            lootClass + ": invalid category opening chance cap for " + category);
                    require(caps.putIfAbsent(category, value) == null,
                            lootClass + ": duplicate category chance cap " + category);
                });
            }
            if (source.semanticOpeningChanceCaps() != null) {
                source.semanticOpeningChanceCaps().forEach((semantic, value) -> {
                    String key = requireText(semantic, lootClass + " semantic chance cap");
                    require(value != null && probability(value),
                            lootClass + ": invalid semantic opening chance cap for " + key);
                    require(semanticCaps.putIfAbsent(key, value) == null,
                            lootClass + ": duplicate semantic chance cap " + key);
                });
            }
            // These three values are taken as given here and range-checked after the block, so the
            // same limits also apply to the defaults.
            simpleWeaponChance = source.simpleWeaponOpeningChance();
            highGradeWeaponChance = source.highGradeWeaponOpeningChance();
            highGradeWeaponMinimumTier = source.highGradeWeaponMinimumTier();
            if (source.maxTotalItems() != null) {
                require(source.maxTotalItems() > 0,
                        lootClass + ": maxTotalItems must be positive");
                maxTotalItems = source.maxTotalItems();
            }
        }
        // The simple complete-weapon chance is limited to 0.5% and the high-grade chance to 0.05%.
        // For example, 0.004 passes for simple weapons and 0.006 fails.
        require(probability(simpleWeaponChance) && simpleWeaponChance <= 0.005,
                lootClass + ": simple complete-weapon chance exceeds 0.5%");
        require(probability(highGradeWeaponChance) && highGradeWeaponChance <= 0.0005,
                lootClass + ": high-grade complete-weapon chance exceeds 0.05%");
        require(highGradeWeaponMinimumTier >= 1 && highGradeWeaponMinimumTier <= 6,
                lootClass + ": invalid high-grade weapon minimum tier");
        // A profile that allows weapons needs an explicit source block with a simple-weapon chance
        // of at least 0.1%, so its valid range is 0.001 to 0.005. A profile without weapons must
        // have both chances at exactly 0.0.
        if (allowed.contains(LootCategory.WEAPON)) {
            require(source != null && simpleWeaponChance >= 0.001,
                    lootClass + ": weapon-enabled profile requires a dedicated 0.1%-0.5% simple-weapon gate");
        } else {
            require(simpleWeaponChance == 0.0
                            && highGradeWeaponChance == 0.0,
                    lootClass + ": weapon-forbidden profile has a weapon gate");
        }
        // Global weights are copied into a fresh map for each profile, with keys lowercased. The
        // keys were already required to equal the lowercase reviewed rarities, so they come
        // through unchanged.
        Map<String, Double> rarityWeights = new LinkedHashMap<>();
        global.rarityWeights().forEach((rarity, weight) ->
                rarityWeights.put(rarity.toLowerCase(Locale.ROOT), weight));
        return new LootDataSnapshot.SelectionRules(
                categoryWeights,
                semanticWeights,
                caps,
                semanticCaps,
                rarityWeights,
                Set.copyOf(global.highGradeWeaponRarities()),
                simpleWeaponChance,
                highGradeWeaponChance,
                highGradeWeaponMinimumTier,
                maxTotalItems);
    }

    /**
     * Every rule must be non-blank, on the whitelist and listed only once. Listed rules that map
     * onto profile data are then checked against that data; rules not handled below only need to
     * be on the whitelist.
     */
    private static void validateSpecialRules(LootDataSnapshot.LootProfile profile) {
        Set<String> rules = new LinkedHashSet<>();
        for (String rule : profile.specialRules()) {
            String checked = requireText(rule, profile.lootClass() + " special rule");
            require(KNOWN_SPECIAL_RULES.contains(checked),
                    profile.lootClass() + ": unknown/inert special rule " + checked);
            require(rules.add(checked),
                    profile.lootClass() + ": duplicate special rule " + checked);
        }
        if (rules.contains("money forbidden")) {
            require(!profile.money().allowed(),
                    profile.lootClass() + ": money-forbidden special rule is not enforced");
        }
        if (rules.contains("weapons forbidden")) {
            require(profile.forbiddenCategories().contains(LootCategory.WEAPON),
                    profile.lootClass() + ": weapon-forbidden special rule is not enforced");
        }
        // Two differently worded rules lead to the same check: weapons, armor and tools must all
        // be forbidden categories.
        if (rules.contains("weapons, armor and tools forbidden")) {
            require(profile.forbiddenCategories().containsAll(Set.of(
                            LootCategory.WEAPON,
                            LootCategory.ARMOR,
                            LootCategory.TOOL)),
                    profile.lootClass() + ": fridge/freezer equipment prohibition is not enforced");
        }
        if (rules.contains("no weapons, armor or high-grade tools")) {
            require(profile.forbiddenCategories().containsAll(Set.of(
                            LootCategory.WEAPON,
                            LootCategory.ARMOR,
                            LootCategory.TOOL)),
                    profile.lootClass() + ": kitchen equipment prohibition is not enforced");
        }
        if (rules.contains("money, fresh food, drinks, weapons and medicine forbidden")) {
            require(!profile.money().allowed()
                            && profile.forbiddenCategories().containsAll(Set.of(
                                    LootCategory.FOOD,
                                    LootCategory.DRINK,
                                    LootCategory.WEAPON,
                                    LootCategory.MEDICINE)),
                    profile.lootClass() + ": toilet prohibition rule is not enforced");
        }
        if (rules.contains("no food")) {
            require(profile.forbiddenCategories().contains(LootCategory.FOOD),
                    profile.lootClass() + ": no-food special rule is not enforced");
        }
        // Requires both exactly one distinct stack and a maxTotalItems of exactly 1. A profile
        // left at the default Integer.MAX_VALUE fails.
        if (rules.contains("exactly zero or one item")) {
            require(profile.maxDistinctStacks() == 1
                            && profile.selectionRules().maxTotalItems() == 1,
                    profile.lootClass() + ": single-item special rule is not enforced");
        }
        if (rules.contains("money is very rare")) {
            require(profile.money().chance() <= 0.01,
                    profile.lootClass() + ": very-rare money rule exceeds 1%");
        }
        // Both food and rotten food must be weighted above drink, using whatever categoryWeight
        // returns for each category.
        if (rules.contains("prefer preserved, raw or spoiled food")) {
            require(profile.selectionRules().categoryWeight(LootCategory.FOOD)
                            > profile.selectionRules().categoryWeight(LootCategory.DRINK)
                            && profile.selectionRules().categoryWeight(LootCategory.ROTTEN_FOOD)
                            > profile.selectionRules().categoryWeight(LootCategory.DRINK),
                    profile.lootClass() + ": freezer preference weights are not enforced");
        }
        if (rules.contains("prefer shelf-stable and canned food")
                || rules.contains("shelf-stable food preferred")) {
            require(profile.selectionRules().categoryWeight(LootCategory.FOOD)
                            > profile.selectionRules().categoryWeight(LootCategory.SEED),
                    profile.lootClass() + ": shelf-stable food preference is not enforced");
        }
        if (rules.contains("only empty bowls or bottles in this first conservative profile")) {
            require(profile.allowedCategories()
                            .equals(Set.of(LootCategory.EMPTY_CONTAINER)),
                    profile.lootClass() + ": sink empty-container rule is not enforced");
        }
        // The prefix match covers both whitelisted texts that begin with "complete weapons
        // require". Either one holds the simple-weapon chance between 0.1% and 0.5%.
        if (rules.stream().anyMatch(rule -> rule.startsWith("complete weapons require"))) {
            require(profile.selectionRules().simpleWeaponOpeningChance() >= 0.001
                            && profile.selectionRules().simpleWeaponOpeningChance() <= 0.005,
                    profile.lootClass() + ": dedicated simple-weapon rule is not configured");
        }
        if (rules.contains("complete simple weapon extremely rare")) {
            require(profile.selectionRules().simpleWeaponOpeningChance() <= 0.005,
                    profile.lootClass() + ": vehicle simple-weapon gate exceeds 0.5%");
        }
        // An absent ammunition cap counts as 1.0, so this rule fails unless a cap of at most 0.04
        // is configured. For example, a cap of 0.03 passes.
        if (rules.contains("ammunition very rare")) {
            require(profile.selectionRules().categoryOpeningChanceCaps()
                            .getOrDefault(LootCategory.AMMUNITION, 1.0) <= 0.04,
                    profile.lootClass() + ": ammunition special rule exceeds 4%");
        }
        if (rules.contains("high-grade weapon excluded by max tier 5")) {
            require(profile.maxLootTier() <= 5
                            && profile.selectionRules().highGradeWeaponOpeningChance() == 0.0,
                    profile.lootClass() + ": high-grade vehicle weapons are not excluded");
        }
        // Same pattern for the "advanced_medicine" semantic cap: it must be present and at most
        // 0.08.
        if (rules.contains("strong medicine is rare and tier-gated")) {
            require(profile.selectionRules().semanticOpeningChanceCaps()
                            .getOrDefault("advanced_medicine", 1.0) <= 0.08,
                    profile.lootClass() + ": advanced-medicine special rule exceeds 8%");
        }
        if (rules.contains("tools are normally single and may be generated damaged")) {
            require(profile.stackCaps().cap(LootCategory.TOOL) == 1,
                    profile.lootClass() + ": single-tool special rule is not enforced");
        }
        // A profile listing rules from both vending groups cannot pass. One group requires SHOP
        // mode with no free loot, while the other requires LOOT mode on a non-vending class.
        if (rules.contains("never generates free opening loot")) {
            require(profile.mode() == LootDataSnapshot.Mode.SHOP
                            && !profile.lootGenerationEnabled()
                            && !profile.freeLoot(),
                    profile.lootClass() + ": vending free-loot prohibition is not enforced");
        }
        if (rules.contains("free loot; never uses vending stock")
                || rules.contains("free dispenser profile; distinct from vending machine IDs")) {
            require(profile.mode() == LootDataSnapshot.Mode.LOOT
                            && !profile.lootClass().vendingShop(),
                    profile.lootClass() + ": free-loot/vending separation is not enforced");
        }
    }

    /**
     * Rejects null, NaN, infinities, zero and negative values, and unboxes the value for the
     * caller.
     */
    private static double positiveWeight(Double value, String label) {
        require(value != null && Double.isFinite(value) && value > 0.0,
                label + " must be positive and finite");
        return value;
    }

    /**
     * Only reached for LOOT profiles. The default cap must be positive, and each override key must
     * parse to a category with a positive cap. An empty override map is accepted but a null one is
     * not.
     */
    private static LootDataSnapshot.StackCaps convertStackCaps(
            LootProfilesDocument.StackCaps source,
            LootClass lootClass) {
        require(source != null && source.defaultValue() > 0,
                lootClass + ": invalid default stack cap");
        Map<LootCategory, Integer> overrides = new EnumMap<>(LootCategory.class);
        require(source.categoryOverrides() != null,
                lootClass + ": category stack caps are missing");
        source.categoryOverrides().forEach((name, cap) -> {
            LootCategory category = parse(name, LootCategory::parse, lootClass + " stack-cap category");
            require(cap != null && cap > 0,
                    lootClass + ": invalid stack cap for " + category);
            require(overrides.putIfAbsent(category, cap) == null,
                    lootClass + ": duplicate stack cap for " + category);
        });
        return new LootDataSnapshot.StackCaps(source.defaultValue(), overrides);
    }

    /**
     * Exactly one entry may report currency(), and it must be the fixed currency ID. Its allowed
     * containers must equal exactly the classes whose profiles allow money, so container and
     * profile settings cannot disagree in either direction.
     */
    private static void validateCurrencyEntry(
            Map<String, LootDataSnapshot.LootEntry> entries,
            Map<LootClass, LootDataSnapshot.LootProfile> profiles) {
        List<LootDataSnapshot.LootEntry> currencies = entries.values().stream()
                .filter(LootDataSnapshot.LootEntry::currency)
                .toList();
        require(currencies.size() == 1,
                "catalog must contain exactly one currency entry");
        LootDataSnapshot.LootEntry money = currencies.getFirst();
        require("b7_core:dollars".equals(money.registryId()),
                "alternate currency is forbidden");
        Set<LootClass> moneyClasses = EnumSet.noneOf(LootClass.class);
        profiles.values().stream()
                .filter(profile -> profile.money().allowed())
                .forEach(profile -> moneyClasses.add(profile.lootClass()));
        require(money.allowedContainers().equals(moneyClasses),
                "money container allowlist must exactly match profile money rules");
    }

    /**
     * Global caps are bounded first: at most 0.05 for ordinary nodes and 0.10 for safes and cash
     * registers. The declared money-forbidden classes must match the profiles exactly. Each
     * money-allowing profile must stay within its class cap: with global caps of 0.10 and 0.05, a
     * SAFE at 0.08 passes but an ordinary node at 0.08 fails.
     */
    private static void validateGlobalMoneyPolicy(
            LootProfilesDocument source,
            Map<LootClass, LootDataSnapshot.LootProfile> profiles) {
        LootProfilesDocument.GlobalMoneyRules global = source.globalMoneyRules();
        require(global.ordinaryNodeMaximumMissionRewardFraction() >= 0.0
                        && global.ordinaryNodeMaximumMissionRewardFraction() <= 0.05,
                "ordinary-node money cap may not exceed 5% of mission reward");
        require(global.safeOrCashRegisterMaximumMissionRewardFraction() >= 0.0
                        && global.safeOrCashRegisterMaximumMissionRewardFraction() <= 0.10,
                "safe/register money cap may not exceed 10% of mission reward");
        Set<LootClass> declaredForbidden = enumSet(
                global.forbiddenClasses(),
                LootClass::parse,
                "global money forbiddenClasses");
        Set<LootClass> actualForbidden = EnumSet.noneOf(LootClass.class);
        profiles.values().stream()
                .filter(profile -> !profile.money().allowed())
                .forEach(profile -> actualForbidden.add(profile.lootClass()));
        require(declaredForbidden.equals(actualForbidden),
                "global money forbiddenClasses must exactly match per-profile money rules");
        for (LootDataSnapshot.LootProfile profile : profiles.values()) {
            if (!profile.money().allowed()) {
                continue;
            }
            double maximum = profile.lootClass() == LootClass.SAFE
                            || profile.lootClass() == LootClass.CASH_REGISTER
                    ? global.safeOrCashRegisterMaximumMissionRewardFraction()
                    : global.ordinaryNodeMaximumMissionRewardFraction();
            require(profile.money().maximumMissionRewardFraction() <= maximum,
                    profile.lootClass() + ": money cap exceeds global class cap");
        }
    }

    /**
     * Produces, for each LootClass, a map from tiers 1 to 6 to the entries eligible at that tier.
     * Entries are sorted by buyReference, then registry ID: prices 5 and 7 put the 5 first, and
     * equal prices fall back to ID order. Every tier key is present, with an empty list where the
     * profile does not permit the tier, and each list is an unmodifiable List.copyOf copy.
     */
    private static Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> buildEligibleIndex(
            Map<String, LootDataSnapshot.LootEntry> entries,
            Map<LootClass, LootDataSnapshot.LootProfile> profiles,
            boolean requireCoverage) {
        Comparator<LootDataSnapshot.LootEntry> order = Comparator
                .comparingInt(LootDataSnapshot.LootEntry::buyReference)
                .thenComparing(LootDataSnapshot.LootEntry::registryId);
        Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> result =
                new EnumMap<>(LootClass.class);
        for (LootClass lootClass : LootClass.values()) {
            LootDataSnapshot.LootProfile profile = profiles.get(lootClass);
            Map<Integer, List<LootDataSnapshot.LootEntry>> byTier =
                    new LinkedHashMap<>();
            boolean anyEligible = false;
            for (int tier = 1; tier <= 6; tier++) {
                List<LootDataSnapshot.LootEntry> eligible = new ArrayList<>();
                if (profile.tierPermitted(tier)) {
                    for (LootDataSnapshot.LootEntry entry : entries.values()) {
                        if (eligible(entry, profile, tier)) {
                            eligible.add(entry);
                        }
                    }
                    eligible.sort(order);
                    anyEligible |= !eligible.isEmpty();
                }
                byTier.put(tier, List.copyOf(eligible));
            }
            // Coverage applies only to LOOT profiles. A LOOT profile with no eligible entry at any
            // tier passes only if its money rule allows money.
            if (requireCoverage && profile.mode() == LootDataSnapshot.Mode.LOOT) {
                require(anyEligible || profile.money().allowed(),
                        lootClass + ": no eligible loot entries");
            }
            result.put(lootClass, byTier);
        }
        return result;
    }

    /**
     * The single eligibility test used for the index. An entry qualifies when it is loot-enabled
     * and not currency, and in tier range for both itself and the profile. It must also be placed
     * in this container class, have a profile-allowed category and carry no forbidden tag. If the
     * profile lists required tags, the entry must share at least one: tags {food, tier_2} fail
     * against required {canned} but pass when none are required.
     */
    static boolean eligible(
            LootDataSnapshot.LootEntry entry,
            LootDataSnapshot.LootProfile profile,
            int tier) {
        return entry.lootAllowed()
                && !entry.currency()
                && profile.tierPermitted(tier)
                && tier >= entry.minTier()
                && tier <= entry.maxTier()
                && entry.allowedContainers().contains(profile.lootClass())
                && !entry.forbiddenContainers().contains(profile.lootClass())
                && profile.allowedCategories().contains(entry.category())
                && !profile.forbiddenCategories().contains(entry.category())
                && Collections.disjoint(
                        entry.semanticCategories(),
                        profile.forbiddenSemanticCategories())
                && (profile.requiredSemanticCategoriesAny().isEmpty()
                || !Collections.disjoint(
                        entry.semanticCategories(),
                        profile.requiredSemanticCategoriesAny()));
    }

    /**
     * Checks that the vending profile is in SHOP mode with no free loot, and that its guaranteed
     * offer names a tradable, non-currency drink entry. The offer must appear in the reviewed
     * index at every tier from 1 to 6. Because unpermitted tiers get empty lists, the vending
     * profile must permit all six tiers and the entry's own range must span 1 to 6.
     */
    private static void validateVending(
            LootDataSnapshot.LootProfile vending,
            Map<String, LootDataSnapshot.LootEntry> entries,
            Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> eligible) {
        require(vending != null
                        && vending.mode() == LootDataSnapshot.Mode.SHOP
                        && !vending.lootGenerationEnabled()
                        && !vending.freeLoot(),
                "vending profile must never generate free loot");
        LootDataSnapshot.LootEntry guaranteed = entries.get(
                vending.shopRules().guaranteedOffer());
        require(guaranteed != null
                        && guaranteed.category() == LootCategory.DRINK
                        && guaranteed.tradeAllowed()
                        && !guaranteed.currency(),
                "vending guaranteed offer is not a reviewed tradable drink");
        for (int tier = 1; tier <= 6; tier++) {
            require(eligible.get(LootClass.DRINK_VENDING_MACHINE_SHOP)
                            .get(tier).contains(guaranteed),
                    "vending guaranteed offer is not eligible at tier " + tier);
        }
    }

    /**
     * The null check runs before toUpperCase. The value is uppercased with Locale.ROOT, so "shop"
     * and "SHOP" both resolve, and an unknown name is rethrown with the loot class in the message.
     */
    private static LootDataSnapshot.Mode parseMode(String value, LootClass lootClass) {
        require(value != null, lootClass + ": mode is missing");
        try {
            return LootDataSnapshot.Mode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(
                    lootClass + ": unknown mode " + value, exception);
        }
    }

    /**
     * True only for finite values in [0, 1]. NaN fails every comparison and is also excluded by
     * isFinite.
     */
    private static boolean probability(double value) {
        return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
    }

    /**
     * Applies the same [0, 1] test as probability.
     */
    private static boolean fraction(double value) {
        return probability(value);
    }

    /**
     * Generic over any parser, not only enums. Null lists fail, and parse failures are rewrapped
     * with the label. Values that are equal after parsing fail as duplicates, and the result is an
     * unmodifiable Set.copyOf copy whose iteration order is not guaranteed.
     */
    private static <T> Set<T> enumSet(
            List<String> values,
            Function<String, T> parser,
            String label) {
        require(values != null, label + " is missing");
        Set<T> result = new LinkedHashSet<>();
        for (String value : values) {
            T parsed = parse(value, parser, label);
            require(result.add(parsed), label + " contains duplicate " + value);
        }
        return Set.copyOf(result);
    }

    /**
     * Works like enumSet but for plain strings. Null or blank items fail, and duplicates are
     * compared exactly, so "Food" and "food" are both kept.
     */
    private static Set<String> stringSet(List<String> values, String label) {
        require(values != null, label + " is missing");
        Set<String> result = new LinkedHashSet<>();
        for (String value : values) {
            String checked = requireText(value, label);
            require(result.add(checked), label + " contains duplicate " + checked);
        }
        return Set.copyOf(result);
    }

    /**
     * Any RuntimeException from the parser, including one caused by a null value, becomes an
     * IllegalArgumentException that names the label and the value and keeps the original as its
     * cause.
     */
    private static <T> T parse(
            String value, Function<String, T> parser, String label) {
        try {
            return parser.apply(value);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(
                    label + " contains invalid value " + value, exception);
        }
    }

    /**
     * Example: allowed {A}, forbidden {B} and universe {A, B, C} give combined {A, B}, which
     * differs from the universe, so the result is false. Allowed {A, B} with forbidden {B} fails
     * the disjoint test first.
     */
    private static <T> boolean disjointComplete(
            Set<T> allowed,
            Set<T> forbidden,
            Set<T> universe) {
        if (!Collections.disjoint(allowed, forbidden)) {
            return false;
        }
        Set<T> combined = new LinkedHashSet<>(allowed);
        combined.addAll(forbidden);
        return combined.equals(universe);
    }

    /**
     * Returns the value untrimmed; only null or all-whitespace text is rejected.
     */
    private static String requireText(String value, String label) {
        require(value != null && !value.isBlank(), label + " is missing or blank");
        return value;
    }

    /**
     * The single failure path for every rule, so each validation error surfaces as an
     * IllegalArgumentException with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Lookup hook for the runtime item registry. validate calls it once per non-superseded
     * reviewed entry and once more for the currency ID.
     */
    @FunctionalInterface
    public interface RegistryView {
        boolean containsItem(String id);
    }
}
