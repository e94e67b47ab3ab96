/*
 * Carries one additional city's planned column heights, together with its terrain and structure
 * row reservations, as immutable lists.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.List;
import java.util.Objects;

/**
 * The terrain plan of an additional (non-capital) city: its authored target ground heights, the
 * rows its terrain profile covers, and the rows its structures reserve.
 */
public record DtcV4AdditionalCityTerrainPlan(
    long worldSeed,
    List<PlannedColumn> plannedColumns,
    List<MandatoryCapitalRegionsV4.RowSpan> terrainReservations,
    List<MandatoryCapitalRegionsV4.RowSpan> structureReservations
) {
    public DtcV4AdditionalCityTerrainPlan {
        // Each list is copied, so null lists or null entries are rejected and the caller's later
        // changes do not show here.
        plannedColumns = List.copyOf(Objects.requireNonNull(plannedColumns, "planned columns"));
        terrainReservations = List.copyOf(Objects.requireNonNull(terrainReservations, "terrain reservations"));
        structureReservations = List.copyOf(Objects.requireNonNull(structureReservations, "structure reservations"));
    }

    public record PlannedColumn(int blockX, int blockZ, int targetGroundY) {
    }
}
