/*
 * Holds configuration enums and the SizeRules record. SizeRules has no compact constructor, so
 * nothing here checks that a minimum stays at or below its maximum or that a count is
 * non-negative.
 */
package de.quavero.settlements.common.model;

/** Settlement worldgen configuration types. */
public final class SettlementConfiguration {
    private SettlementConfiguration() {
    }

    /** Whether vanilla villages keep generating next to settlements. */
    public enum VanillaVillageMode {
        KEEP,
        DISABLE
    }

    /** Settlement frequency presets. */
    public enum FrequencyPreset {
        SPARSE,
        NORMAL,
        FREQUENT,
        CUSTOM
    }

    /** Building and road limits for one settlement size. */
    public record SizeRules(SettlementSize size, int minimumBuildings, int maximumBuildings,
            int minimumRoadCells, int maximumRoadCells, int minimumCommercial,
            int minimumResidential, boolean requireTrader, boolean allowLandmark) {
    }
}
