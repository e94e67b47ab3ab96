/*
 * Plain records for the loot catalog: a schema version, the currency definition, global policy
 * flags, and one Entry per item. Each entry carries its tiers, stack caps, price references,
 * container rules, and loot and trade permissions. The records hold values only; no check or
 * default is applied here.
 */
package de.quavero.settlements.runtime.loot;

import java.util.List;

/**
 * The reviewed loot catalog as read by Gson (camelCase keys). LootDataValidator checks every
 * field; absent fields read as null, false or zero.
 */
public record LootCatalogDocument(int schemaVersion, Currency currency, Policies policies, List<Entry> entries) {
    public record Currency(String registryId, boolean exclusive, int nominalValue, boolean merchandise,
            String fallback) {
    }

    public record Policies(boolean runtimeRegistryMembershipRequired, boolean defaultComponentsOnly,
            boolean filledContainersForbidden, boolean ownerOrWorldDataForbidden,
            boolean missionItemsForbiddenAsOrdinaryLoot, boolean tradePermissionIndependentFromLootPermission,
            boolean moneyCountsAtNominalValueInEveryValueBudget) {
    }

    public record Entry(String registryId, String modId, String displayName, boolean registryVerified,
            boolean defaultComponentPatchEmpty, String primaryCategory, List<String> semanticCategories,
            int minTier, int maxTier, int maxStackSize, int defaultLootStackCap, int buyReference,
            int sellReference, String rarity, String runtimeRarity, String source, List<String> allowedContainers,
            List<String> forbiddenContainers, boolean lootAllowed, boolean tradeAllowed, boolean sellable,
            String exclusionReason) {
    }
}
