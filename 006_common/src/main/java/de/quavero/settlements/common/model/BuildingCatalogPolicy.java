/*
 * Holds the placement rules for one catalog building: the settlement band it belongs in, its
 * priority, a cap group and limit, and the location roles it may appear in. legacyProjection
 * derives such a policy from the older category, city group and settlement-size fields.
 */
package de.quavero.settlements.common.model;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public record BuildingCatalogPolicy(
    PlacementBand placementBand,
    int priority,
    String capGroup,
    int capLimit,
    Set<LocationRole> allowedLocationRoles
) {
    public BuildingCatalogPolicy {
        // Null becomes empty; other groups are stripped and lowercased, so " Market " and "market"
        // share one cap.
        capGroup = capGroup == null ? "" : capGroup.strip().toLowerCase(Locale.ROOT);
        allowedLocationRoles = ModelSupport.enumSet(allowedLocationRoles, LocationRole.class);
    }

    /**
     * Maps sizes to roles: CITY gives CAPITAL; TOWN gives TRADER_TOWN, SMALL_TOWN and VILLAGE;
     * OUTPOST gives HAMLET. For example, {CITY, OUTPOST} yields {CAPITAL, HAMLET}.
     * PRIMARY_TRADER_OUTPOST is never added, and priority and cap limit are both 0.
     */
    public static BuildingCatalogPolicy legacyProjection(
        BuildingCategory category,
        String cityGroup,
        Set<SettlementSize> allowedSettlementTypes
    ) {
        EnumSet<LocationRole> roles = EnumSet.noneOf(LocationRole.class);
        // A null set yields no roles.
        Set<SettlementSize> sizes = allowedSettlementTypes == null ? Set.of() : allowedSettlementTypes;
        if (sizes.contains(SettlementSize.CITY)) {
            roles.add(LocationRole.CAPITAL);
        }
        if (sizes.contains(SettlementSize.TOWN)) {
            roles.add(LocationRole.TRADER_TOWN);
            roles.add(LocationRole.SMALL_TOWN);
            roles.add(LocationRole.VILLAGE);
        }
        if (sizes.contains(SettlementSize.OUTPOST)) {
            roles.add(LocationRole.HAMLET);
        }
        return new BuildingCatalogPolicy(defaultPlacementBand(category), 0, cityGroup, 0, roles);
    }

    /**
     * A null category falls back to PERIMETER, and WILDERNESS is never returned here. The switch
     * has no default, so a new BuildingCategory constant fails compilation until it is mapped.
     */
    public static PlacementBand defaultPlacementBand(BuildingCategory category) {
        if (category == null) {
            return PlacementBand.PERIMETER;
        }
        return switch (category) {
            case TRADER -> PlacementBand.CIVIC_CORE;
            case COMMERCIAL, MEDICAL -> PlacementBand.BUSINESS;
            case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> PlacementBand.NEIGHBORHOOD;
            case INDUSTRIAL, MILITARY, WAREHOUSE, FARM, LANDMARK -> PlacementBand.PERIMETER;
        };
    }

    public enum PlacementBand {
        CIVIC_CORE,
        BUSINESS,
        NEIGHBORHOOD,
        PERIMETER,
        WILDERNESS
    }

    /**
     * Each role names the settlement size it belongs to.
     */
    public enum LocationRole {
        CAPITAL(SettlementSize.CITY),
        TRADER_TOWN(SettlementSize.TOWN),
        PRIMARY_TRADER_OUTPOST(SettlementSize.TOWN),
        SMALL_TOWN(SettlementSize.TOWN),
        VILLAGE(SettlementSize.TOWN),
        HAMLET(SettlementSize.OUTPOST);

        private final SettlementSize settlementSize;

        LocationRole(SettlementSize settlementSize) {
            this.settlementSize = settlementSize;
        }

        public SettlementSize settlementSize() {
            return settlementSize;
        }
    }
}
