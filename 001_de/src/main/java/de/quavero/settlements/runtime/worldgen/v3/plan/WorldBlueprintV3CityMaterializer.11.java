/*
 * Holds the value types that go with blueprint city materialization: a restored fleet of city
 * plans and builds, a failure that carries a rejection reason, replay data for one regional
 * location, a district count range, per-city results, road builds and local road footprint
 * segments. Their compact constructors check arguments and copy lists as each type is built.
 * Callers get back immutable lists and do not have to check the checked fields again.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {

    /**
     * Restored fleet of a blueprint with its city plans and structure builds.
     *
     * <p>The plan and build lists are stored as immutable copies; a missing list of primary
     * trader outposts becomes an empty list.</p>
     */
    public record RestoredFleet(
        WorldBlueprintV3 blueprint,
        List<CityPlan> cityPlans,
        List<SettlementStructureBuilder.BuildResult> builds,
        List<RestoredPrimaryTraderOutpost> primaryTraderOutposts
    ) {
        /**
         * Builds a fleet with no primary trader outposts, by passing an empty list to the
         * canonical constructor.
         */
        public RestoredFleet(
            WorldBlueprintV3 blueprint,
            List<CityPlan> cityPlans,
            List<SettlementStructureBuilder.BuildResult> builds
        ) {
            this(blueprint, cityPlans, builds, List.of());
        }

        /**
         * List.copyOf throws NullPointerException for a null plan or build list or any null
         * element. Only the outpost list may be null.
         */
        public RestoredFleet {
            cityPlans = List.copyOf(cityPlans);
            builds = List.copyOf(builds);
            primaryTraderOutposts = primaryTraderOutposts == null
                ? List.of()
                : List.copyOf(primaryTraderOutposts);
        }
    }

    /**
     * Unchecked exception that carries a rejection reason with its message, so a caller can catch
     * it and report why a site failed.
     */
    private static final class C3SiteMaterializationFailure extends IllegalStateException {
        private final C3FleetMaterializationRejection.Reason reason;

        private C3SiteMaterializationFailure(
            C3FleetMaterializationRejection.Reason reason, String message) {
            this(reason, message, null);
        }

        private C3SiteMaterializationFailure(
            C3FleetMaterializationRejection.Reason reason, String message, Throwable cause) {
            super(message, cause);
            // The reason is checked after the super call, so a null reason throws
            // NullPointerException and the failure is never created.
            this.reason = Objects.requireNonNull(reason, "C3 site rejection reason");
        }

        private C3FleetMaterializationRejection.Reason reason() {
            return reason;
        }
    }

    private record V8RegionalReplayAuthority(
        MacroZone zone,
        int ordinal,
        RegionalSettlementPlan.Location location,
        LocalLayoutEvidence evidence
    ) {
        private V8RegionalReplayAuthority {
            Objects.requireNonNull(zone, "v8 replay regional zone");
            Objects.requireNonNull(location, "v8 replay regional location");
            Objects.requireNonNull(evidence, "v8 replay regional evidence");
            // Ordinal zero is valid; only values below zero are rejected.
            if (ordinal < 0) {
                throw new IllegalArgumentException("negative v8 regional location ordinal");
            }
        }
    }

    record DistrictRange(int minimum, int maximum) {
        DistrictRange {
            // Accepts 1 to 12 inclusive, with minimum no larger than maximum. For example, (1, 12)
            // and (4, 4) pass, while (0, 3), (5, 4) and (2, 13) throw.
            if (minimum < 1 || maximum < minimum || maximum > 12) {
                throw new IllegalArgumentException("invalid C3 district range");
            }
        }
    }

    private record MaterializedCity(
        WorldBlueprintV3.CitySpec citySpec,
        WorldBlueprintV3.CityMaterializationSpec replay,
        CityPlan cityPlan,
        SettlementStructureBuilder.BuildResult build,
        List<WorldBlueprintV3.BridgeSpec> bridges
    ) {
        /**
         * Copies the bridge list, so a null list or a null bridge throws.
         */
        private MaterializedCity { bridges = List.copyOf(bridges); }
    }

    record RoadBuild(
        WorldBlueprintV3.RoadGraphSpec graph,
        WorldBlueprintV3.EntranceSpec entrance,
        WorldBlueprintV3.Bounds builtBounds,
        Map<String, WorldBlueprintV3.Point> plotEntrances,
        List<WorldBlueprintV3.BridgeSpec> bridges
    ) {
        RoadBuild { bridges = List.copyOf(bridges); }
    }

    record LocalRoadFootprintSegment(WorldBlueprintV3.RoadPath path, int segmentIndex, TerrainRegion.Rect bounds) {
        LocalRoadFootprintSegment {
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            // The index must lie in 1 to size minus 1 of the center line. A line with 3 points
            // allows segments 1 and 2, and a line with fewer than 2 points allows none.
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }
}
