/*
 * Holds the building and road-cell limits, category minimums and trader and landmark flags for one
 * settlement size, rejecting an inconsistent set at construction; defaults supplies a fixed set
 * per size.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.SettlementSize;

import java.util.Objects;

/** Building and road-cell limits for one settlement size. Minimum and maximum are inclusive. */
public record SettlementRules(SettlementSize size, int minimumBuildings, int maximumBuildings,
                              int minimumRoadCells, int maximumRoadCells, int minimumCommercial,
                              int minimumResidential, boolean requireTrader, boolean allowLandmark) {
    public SettlementRules {
        Objects.requireNonNull(size, "size");
        // A range whose minimum equals its maximum is allowed, as CITY's 25 to 25 buildings shows;
        // a minimum of zero or a maximum below the minimum throws.
        if (minimumBuildings < 1 || maximumBuildings < minimumBuildings) {
            throw new IllegalArgumentException("invalid building range for " + size);
        }
        if (minimumRoadCells < 1 || maximumRoadCells < minimumRoadCells) {
            throw new IllegalArgumentException("invalid road cell range for " + size);
        }
        // Zero is a valid category minimum, as OUTPOST's commercial minimum uses.
        if (minimumCommercial < 0 || minimumResidential < 0) {
            throw new IllegalArgumentException("negative category minimum for " + size);
        }
    }

    /** The built-in rules used when no configuration supplies them. */
    public static SettlementRules defaults(SettlementSize size) {
        // A null size throws before the switch, and because the switch has no default, adding a
        // size constant stops this from compiling until it gets a case.
        return switch (Objects.requireNonNull(size, "size")) {
            case OUTPOST -> new SettlementRules(size, 3, 5, 3, 6, 0, 1, true, false);
            case TOWN -> new SettlementRules(size, 8, 12, 8, 12, 2, 3, true, false);
            case CITY -> new SettlementRules(size, 25, 25, 18, 20, 6, 8, true, true);
        };
    }
}
