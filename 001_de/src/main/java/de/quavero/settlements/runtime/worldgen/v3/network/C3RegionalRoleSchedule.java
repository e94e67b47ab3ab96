/*
 * Maps location ordinals to settlement roles and trader roles for regional plans. The legacy
 * single-argument methods and plan version 4 use a fixed 15-entry table, and plan version 5 uses a
 * 14-entry normal table. Plan 5 separates normal ordinals from total ordinals: total 1 is a
 * primary-trader outpost outside the normal table, so totalPlaceOrdinal and normalOrdinal shift
 * every normal ordinal above 0 by one. The total* methods route through that conversion and then
 * reuse role and traderRole. Target counts are checked against minimumTarget and 15, and trader
 * lists are then picked by the thresholds 10 and 14. All state is constant, so calls need no
 * particular order.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Objects;

/**
 * Immutable C3 role schedule.
 *
 * <p>The legacy single-argument surface keeps C3 v7 meanings. Plan version 5 reserves total
 * ordinal 1 for the primary-trader outpost and shifts the following normal ordinals behind it.
 */
public final class C3RegionalRoleSchedule {
    /**
     * Indexed by ordinal 0..14; the TRADER_TOWN entries at 10 and 14 are the regional trader
     * ordinals listed in LEGACY_PRIMARY_AND_ONE_REGIONAL and LEGACY_PRIMARY_AND_TWO_REGIONAL.
     */
    private static final List<RegionalSettlementPlan.LocationRole> LEGACY_ROLES =
        List.of(
            RegionalSettlementPlan.LocationRole.CAPITAL,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN
        );
    /**
     * Same sequence as LEGACY_ROLES with one SMALL_TOWN fewer near the start, so plan-5 normal
     * ordinal n (n at least 1) has the role of legacy ordinal n+1, which is also its total
     * ordinal; for example normal 9 is TRADER_TOWN like legacy 10.
     */
    private static final List<RegionalSettlementPlan.LocationRole> PLAN_FIVE_NORMAL_ROLES =
        List.of(
            RegionalSettlementPlan.LocationRole.CAPITAL,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN
        );
    /**
     * Legacy trader lists hold ordinals that also index LEGACY_ROLES; ordinal 0, the capital,
     * doubles as the primary trader.
     */
    private static final List<Integer> LEGACY_PRIMARY_ONLY = List.of(0);
    private static final List<Integer> LEGACY_PRIMARY_AND_ONE_REGIONAL = List.of(0, 10);
    private static final List<Integer> LEGACY_PRIMARY_AND_TWO_REGIONAL = List.of(0, 10, 14);
    /**
     * Plan-5 internal lists hold normal ordinals, while the *_TOTAL lists hold the same places as
     * total ordinals plus total 1 for the outpost: normal 9 and 13 become total 10 and 14.
     */
    private static final List<Integer> PLAN_FIVE_NO_INTERNAL_TRADERS = List.of();
    private static final List<Integer> PLAN_FIVE_ONE_INTERNAL_TRADER = List.of(9);
    private static final List<Integer> PLAN_FIVE_TWO_INTERNAL_TRADERS = List.of(9, 13);
    private static final List<Integer> PLAN_FIVE_PRIMARY_ONLY_TOTAL = List.of(1);
    private static final List<Integer> PLAN_FIVE_PRIMARY_AND_ONE_REGIONAL_TOTAL = List.of(1, 10);
    private static final List<Integer> PLAN_FIVE_PRIMARY_AND_TWO_REGIONAL_TOTAL =
        List.of(1, 10, 14);

    private C3RegionalRoleSchedule() {}

    /** Deliberately clear C3 v7 semantics, including TOTAL0 as the old primary trader. */
    public static RegionalSettlementPlan.LocationRole role(int ordinal) {
        // Only the range [0,14] is checked; no plan version or target count takes part.
        return legacyRoleForOrdinal(ordinal);
    }

    /** Deliberately clear C3 v7 semantics: all regional traders are inside the 15-stop table. */
    public static int traderCount(int targetCount) {
        // Target counts 7..10 give 1 trader, 11..14 give 2 and 15 gives 3, counting the primary at
        // ordinal 0.
        validateLegacyTargetCount(targetCount);
        return legacyTraderOrdinals(targetCount).size();
    }

    /** Deliberately clear C3 v7 semantics for total-area ordinals. */
    public static List<Integer> traderOrdinals(int targetCount) {
        validateLegacyTargetCount(targetCount);
        return legacyTraderOrdinals(targetCount);
    }

    /** Minimum total-area target accepted by the version-specific role schedule. */
    public static int minimumTarget(int planVersion, MacroZone zone) {
        Objects.requireNonNull(zone, "macro zone");
        // Plan 5 needs only the capital and the outpost, hence 2; this matches the
        // requiredLocations that ZoneCapacity in C3V7Preparation insists on.
        if (planVersion == 5) {
            return 2;
        }
        if (planVersion == 4
            || planVersion == 2) {
            return 7;
        }
        // Unknown versions throw here, which also makes validateTargetCount reject them before any
        // range check.
        throw unsupportedPlanVersion(planVersion);
    }

    public static RegionalSettlementPlan.LocationRole role(
        int planVersion,
        MacroZone zone,
        int ordinal
    ) {
        // The zone must be non-null but does not affect the result; only the version picks the
        // table.
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        return planVersion == 5
            ? planFiveNormalRole(ordinal)
            : legacyRoleForOrdinal(ordinal);
    }

    public static RegionalSettlementPlan.TraderRole traderRole(
        int planVersion,
        MacroZone zone,
        int ordinal
    ) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        // Plan 5 has no primary trader among normal ordinals because the primary is total ordinal
        // 1; regional traders sit at normal 9 and 13, the TRADER_TOWN slots.
        if (planVersion == 5) {
            // Called only for its range check, so an ordinal outside [0,13] throws instead of
            // returning NONE.
            planFiveNormalRole(ordinal);
            return ordinal == 9 || ordinal == 13
                ? RegionalSettlementPlan.TraderRole.REGIONAL
                : RegionalSettlementPlan.TraderRole.NONE;
        }
        // Range check only, so an ordinal outside [0,14] throws before any trader role is chosen.
        legacyRoleForOrdinal(ordinal);
        if (ordinal == 0) {
            return RegionalSettlementPlan.TraderRole.PRIMARY;
        }
        return ordinal == 10 || ordinal == 14
            ? RegionalSettlementPlan.TraderRole.REGIONAL
            : RegionalSettlementPlan.TraderRole.NONE;
    }

    public static int traderCount(int planVersion, MacroZone zone, int targetCount) {
        validateTargetCount(planVersion, zone, targetCount);
        if (planVersion == 5) {
            // Outpost plus internal traders: target 5 gives 1 + 0 = 1, target 12 gives 1 + 1 = 2,
            // target 15 gives 1 + 2 = 3.
            return Math.addExact(
                primaryOutpostCount(planVersion, zone, targetCount),
                internalTraderCount(planVersion, zone, targetCount));
        }
        return legacyTraderOrdinals(targetCount).size();
    }

    public static List<Integer> traderOrdinals(
        int planVersion,
        MacroZone zone,
        int targetCount
    ) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        validateTargetCount(planVersion, zone, targetCount);
        if (planVersion == 5) {
            // Thresholds apply to the total target count: a total of 11 leaves 10 normal places,
            // ordinals 0..9, so normal 9 first exists there; a total of 15 gives normals 0..13,
            // which reaches 13.
            if (targetCount <= 10) {
                return PLAN_FIVE_NO_INTERNAL_TRADERS;
            }
            return targetCount <= 14
                ? PLAN_FIVE_ONE_INTERNAL_TRADER
                : PLAN_FIVE_TWO_INTERNAL_TRADERS;
        }
        return legacyTraderOrdinals(targetCount);
    }

    /** Converts a normal-location ordinal into V5's globally unique total-place ordinal. */
    public static int totalPlaceOrdinal(int planVersion, MacroZone zone, int normalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        if (planVersion != 5) {
            legacyRoleForOrdinal(normalOrdinal);
            return normalOrdinal;
        }
        planFiveNormalRole(normalOrdinal);
        // Normal 0 stays total 0 and every other normal skips over total 1: normal 5 becomes total
        // 6, normal 13 becomes 14.
        return normalOrdinal == 0
            ? 0
            : Math.incrementExact(normalOrdinal);
    }

    /** Converts V5's total-place ordinal back to the role's normal-location ordinal. */
    public static int normalOrdinal(int planVersion, MacroZone zone, int totalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        if (planVersion != 5) {
            legacyRoleForOrdinal(totalOrdinal);
            return totalOrdinal;
        }
        // Total 1 has no normal counterpart, so it is rejected rather than mapped back to 0.
        if (totalOrdinal == 1) {
            throw new IllegalArgumentException(
                "Plan-5 TOTAL1 is the primary-trader outpost, not a normal location");
        }
        // Inverse of totalPlaceOrdinal; the range check after the shift rejects negatives and
        // totals of 15 and above, since 15 - 1 = 14 lies outside [0,13].
        int normalOrdinal = totalOrdinal == 0
            ? 0
            : Math.decrementExact(totalOrdinal);
        planFiveNormalRole(normalOrdinal);
        return normalOrdinal;
    }

    /** Whether the total-place ordinal is the special non-normal primary outpost slot. */
    public static boolean isPrimaryOutpostTotalOrdinal(
        int planVersion,
        MacroZone zone,
        int totalOrdinal
    ) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        // Always false for plan 4, whose total and normal ordinals coincide.
        return planVersion == 5
            && totalOrdinal == 1;
    }

    public static RegionalSettlementPlan.LocationRole totalRole(
        int planVersion,
        MacroZone zone,
        int totalOrdinal
    ) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        // The outpost gets HAMLET here because it has no entry in either role table; other totals
        // go back through normalOrdinal, so total 10 reads normal 9 as TRADER_TOWN.
        if (isPrimaryOutpostTotalOrdinal(planVersion, zone, totalOrdinal)) {
            return RegionalSettlementPlan.LocationRole.HAMLET;
        }
        return role(planVersion, zone, normalOrdinal(planVersion, zone, totalOrdinal));
    }

    public static RegionalSettlementPlan.TraderRole totalTraderRole(
        int planVersion,
        MacroZone zone,
        int totalOrdinal
    ) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        // The plan-5 outpost is the primary trader; plan-5 total 0 maps to normal 0 and gets NONE.
        if (isPrimaryOutpostTotalOrdinal(planVersion, zone, totalOrdinal)) {
            return RegionalSettlementPlan.TraderRole.PRIMARY;
        }
        return traderRole(planVersion, zone, normalOrdinal(planVersion, zone, totalOrdinal));
    }

    public static List<Integer> totalTraderOrdinals(
        int planVersion,
        MacroZone zone,
        int totalTargetCount
    ) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        validateTargetCount(planVersion, zone, totalTargetCount);
        if (planVersion != 5) {
            return legacyTraderOrdinals(totalTargetCount);
        }
        // Same thresholds as traderOrdinals, but in total ordinals and always including outpost 1,
        // so a total target of 2 already yields [1].
        if (totalTargetCount <= 10) {
            return PLAN_FIVE_PRIMARY_ONLY_TOTAL;
        }
        return totalTargetCount <= 14
            ? PLAN_FIVE_PRIMARY_AND_ONE_REGIONAL_TOTAL
            : PLAN_FIVE_PRIMARY_AND_TWO_REGIONAL_TOTAL;
    }

    static int primaryOutpostCount(int planVersion, MacroZone zone, int totalTargetCount) {
        validateTargetCount(planVersion, zone, totalTargetCount);
        // 1 only for plan 5, where total ordinal 1 is the outpost; validation first rejects
        // unknown versions and out-of-range targets.
        return planVersion == 5 ? 1 : 0;
    }

    static int normalLocationCount(
        int planVersion,
        MacroZone zone,
        int totalTargetCount
    ) {
        validateTargetCount(planVersion, zone, totalTargetCount);
        // Plan 5 removes the outpost from the count, so a total of 11 leaves 10 normal places;
        // targets are at least 2 here, so the result is at least 1.
        return planVersion == 5
            ? Math.decrementExact(totalTargetCount)
            : totalTargetCount;
    }

    static int internalTraderCount(
        int planVersion,
        MacroZone zone,
        int totalTargetCount
    ) {
        validateTargetCount(planVersion, zone, totalTargetCount);
        if (planVersion != 5) {
            // Legacy lists always start with the primary at 0, so subtracting one leaves only the
            // regional traders: target 12 gives 2 - 1 = 1.
            return Math.max(0, legacyTraderOrdinals(totalTargetCount).size() - 1);
        }
        return traderOrdinals(planVersion, zone, totalTargetCount).size();
    }

    private static RegionalSettlementPlan.LocationRole legacyRoleForOrdinal(int ordinal) {
        // Bounds come from the table size, so the [0,14] in the message matches only while the
        // table keeps 15 entries.
        if (ordinal < 0 || ordinal >= LEGACY_ROLES.size()) {
            throw new IllegalArgumentException("C3 location ordinal must be in [0,14]");
        }
        return LEGACY_ROLES.get(ordinal);
    }

    private static RegionalSettlementPlan.LocationRole planFiveNormalRole(int ordinal) {
        if (ordinal < 0 || ordinal >= PLAN_FIVE_NORMAL_ROLES.size()) {
            throw new IllegalArgumentException("Plan-5 normal location ordinal must be in [0,13]");
        }
        return PLAN_FIVE_NORMAL_ROLES.get(ordinal);
    }

    private static List<Integer> legacyTraderOrdinals(int targetCount) {
        // Relies on callers having validated the target; any value up to 10 yields only the
        // primary.
        if (targetCount <= 10) {
            return LEGACY_PRIMARY_ONLY;
        }
        return targetCount <= 14
            ? LEGACY_PRIMARY_AND_ONE_REGIONAL
            : LEGACY_PRIMARY_AND_TWO_REGIONAL;
    }

    private static void validateLegacyTargetCount(int targetCount) {
        // Used only by the single-argument methods and independent of minimumTarget.
        if (targetCount < 7 || targetCount > 15) {
            throw new IllegalArgumentException("C3 target count must be in [7,15]");
        }
    }

    private static void validateTargetCount(
        int planVersion,
        MacroZone zone,
        int targetCount
    ) {
        // The lower bound comes from the plan version, so plan 5 accepts 2..15 and plan 4 accepts
        // 7..15.
        int minimum = minimumTarget(planVersion, zone);
        if (targetCount < minimum || targetCount > 15) {
            throw new IllegalArgumentException(
                "C3 target count must be in [" + minimum + ",15]");
        }
    }

    private static void requireScheduledPlanVersion(int planVersion) {
        if (planVersion != 4
            && planVersion != 5) {
            throw unsupportedPlanVersion(planVersion);
        }
    }

    /**
     * Returns instead of throwing so callers can write throw unsupportedPlanVersion(...) and end
     * the branch for the compiler.
     */
    private static IllegalArgumentException unsupportedPlanVersion(int planVersion) {
        return new IllegalArgumentException(
            "regional role schedule does not support plan version " + planVersion);
    }
}
