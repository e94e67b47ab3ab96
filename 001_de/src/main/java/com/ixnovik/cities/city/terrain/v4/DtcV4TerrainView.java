/*
 * Describes the planned terrain of a bound world, one column at a time. Surface, engineering and
 * vertical queries answer directly. Routing cells go through a request object instead: a caller
 * peeks, asks for preparation if the cell is pending, then polls the request, or awaits it with a
 * timeout when supportsBoundedPreparedAwait is true. The nested records check their own invariants
 * in compact constructors. A ready routing cell therefore always carries a surface and a known
 * reservation, and a vertical column always holds exactly one cell per Y.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Read access to the planned terrain of the bound V4 Overworld: ground heights, surface kinds,
 * engineering columns for road tunnels and vertical cell inventories. Routing cells are prepared
 * off the server thread and read back without blocking.
 */
public interface DtcV4TerrainView {
    /** The bound regional plan of the five capitals. */
    MandatoryCapitalRegionsV4 regionalPlan();

    /** The detail plan of the Pine capital. */
    CapitalTerrainPlanV4 pinePlan();

    /** Every bound capital detail plan, by biome role. */
    Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole();

    /**
     * Which kind of detail plan set is bound, as the snapshot codec classifies it.
     */
    DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind();

    /** Top solid block of the planned terrain at the column. */
    int plannedGroundY(int blockX, int blockZ);

    /**
     * Ground height paired with its surface kind; the record rejects a null kind but does not
     * range-check the height.
     */
    PlannedSurface plannedSurface(int blockX, int blockZ);

    /** An already prepared routing cell, or a pending one; never schedules work. */
    PreparedRoutingCell peekPreparedRoutingCell(int blockX, int blockZ);

    /** Requests preparation of the cell; the request is polled on the server thread. */
    PreparedRoutingRequest requestPreparedRoutingCell(int blockX, int blockZ);

    /** Whether {@link PreparedRoutingRequest#awaitUpTo} may really wait. */
    boolean supportsBoundedPreparedAwait();

    /**
     * The result is optional, and a present column repeats departureY as its first component, so
     * callers can match it to the departure they asked about.
     */
    Optional<PlannedEngineeringColumn> plannedEngineeringColumn(int blockX, int blockZ, int departureY);

    /**
     * The range is half-open, so a present result holds maxYExclusive minus minYInclusive cells;
     * for example, 60 to 64 yields four cells, for Y 60, 61, 62 and 63.
     */
    Optional<PlannedVerticalColumn> plannedVerticalColumn(int blockX, int blockZ, int minYInclusive,
            int maxYExclusive);

    /** What the planned surface of a column is like. */
    enum SurfaceKind {
        DRY_PASSABLE,
        SURFACE_WATER,
        SURFACE_LAVA,
        OTHER_FLUID,
        UNSUPPORTED_SURFACE
    }

    /** Whether a city reserves the column; unknown while the cell is pending. */
    enum CityReservation {
        UNKNOWN,
        CLEAR,
        RESERVED
    }

    /**
     * READY is the only status under which a routing cell may carry a surface and a CLEAR or
     * RESERVED reservation.
     */
    enum PreparedRoutingStatus {
        PENDING,
        READY
    }

    enum PlannedFluid {
        NONE,
        WATER,
        LAVA,
        OTHER
    }

    enum PlannedCollision {
        NONE,
        FULL_CUBE,
        PARTIAL,
        DYNAMIC
    }

    /** What a planned cell offers as ground to build on. */
    enum PlannedSubstrate {
        AIR,
        BEARING,
        SOLID,
        FALLING,
        UNSUITABLE
    }

    /**
     * Only the kind is checked; groundY may be any int.
     */
    record PlannedSurface(int groundY, SurfaceKind kind) {
        public PlannedSurface {
            Objects.requireNonNull(kind, "surface kind");
        }
    }

    /** A routing cell: pending (no surface yet) or ready with its surface and reservation. */
    record PreparedRoutingCell(PreparedRoutingStatus status, Optional<PlannedSurface> surface,
            CityReservation cityReservation) {
        /**
         * One shared instance serves every pending cell, so pending() never allocates. It passes
         * the constructor check because PENDING, an empty surface and UNKNOWN all belong together.
         */
        private static final PreparedRoutingCell PENDING =
                new PreparedRoutingCell(PreparedRoutingStatus.PENDING, Optional.empty(), CityReservation.UNKNOWN);

        public PreparedRoutingCell {
            Objects.requireNonNull(status, "routing status");
            Objects.requireNonNull(surface, "surface");
            Objects.requireNonNull(cityReservation, "city reservation");
            // Both halves tie readiness to the other fields: READY requires a present surface and
            // a reservation other than UNKNOWN, and PENDING requires the opposite. For example,
            // READY with CLEAR but an empty surface throws, and PENDING with RESERVED throws.
            if ((status == PreparedRoutingStatus.READY) != surface.isPresent()
                    || (status == PreparedRoutingStatus.READY) == (cityReservation == CityReservation.UNKNOWN)) {
                throw new IllegalArgumentException("Exactly the ready routing cells carry a surface and reservation");
            }
        }

        public static PreparedRoutingCell pending() {
            return PENDING;
        }

        /**
         * Optional.of rejects a null surface, and the boolean maps only to RESERVED or CLEAR, so a
         * ready cell can never end up with UNKNOWN.
         */
        public static PreparedRoutingCell ready(PlannedSurface surface, boolean cityReserved) {
            return new PreparedRoutingCell(PreparedRoutingStatus.READY, Optional.of(surface),
                    cityReserved ? CityReservation.RESERVED : CityReservation.CLEAR);
        }
    }

    /** A pending preparation of one routing cell. */
    interface PreparedRoutingRequest {
        /** The cell as it stands now, without blocking. */
        PreparedRoutingCell poll();

        /** Waits at most the given time for the cell, then returns it as it stands. */
        PreparedRoutingCell awaitUpTo(long timeoutNanos);
    }

    /**
     * A column judged for a road tunnel departing at {@code departureY}: the surfaces, whether the
     * ground bears and the way up is clear, the cover above the tunnel shell and the fluids near it.
     */
    record PlannedEngineeringColumn(
            int departureY,
            int terrainSurfaceY,
            int waterFloorY,
            SurfaceKind surfaceKind,
            boolean supported,
            boolean departureClear,
            int coverBlocks,
            boolean shellLoaded,
            boolean water,
            boolean lava
    ) {
        /**
         * Only a null surface kind and a negative cover count are rejected; the Y values and flags
         * are stored unchecked.
         */
        public PlannedEngineeringColumn {
            Objects.requireNonNull(surfaceKind, "surface kind");
            if (coverBlocks < 0) {
                throw new IllegalArgumentException("cover blocks must not be negative");
            }
        }
    }

    /** One planned cell with its canonical block and fluid state text. */
    record PlannedVerticalCell(
            int y,
            String blockState,
            String fluidState,
            PlannedSubstrate substrate,
            PlannedFluid fluid,
            PlannedCollision collision,
            boolean blockEntity
    ) {
        public PlannedVerticalCell {
            Objects.requireNonNull(blockState, "block state");
            Objects.requireNonNull(fluidState, "fluid state");
            Objects.requireNonNull(substrate, "substrate");
            Objects.requireNonNull(fluid, "fluid");
            Objects.requireNonNull(collision, "collision");
        }
    }

    /** The cells from minY (inclusive) to maxY (exclusive), bottom first. */
    record PlannedVerticalColumn(int minY, int maxY, List<PlannedVerticalCell> cells) {
        public PlannedVerticalColumn {
            // Copying first makes the list unmodifiable and rejects null cells. The size must
            // equal maxY minus minY, so minY 0 and maxY 3 needs three cells. If maxY is below minY
            // the expected size is negative, which never matches, so the constructor throws.
            cells = List.copyOf(cells);
            if (cells.size() != maxY - minY) {
                throw new IllegalArgumentException("vertical column needs one cell per Y");
            }
        }
    }
}
