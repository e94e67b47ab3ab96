/*
 * Keeps a world seed and macro zone alongside fixed gap and lateral offset schedules for placing a
 * primary trader outpost, and a pluggable lookup for the road route from a city gateway to an
 * outpost entrance.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    /**
     * The gap values are not sorted ascending: 50 and 56 come after 80.
     */
    private static final int[] PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE = {64, 72, 80, 50, 56, 88, 96, 100};
    /**
     * Lateral offsets are symmetric about zero, with the unshifted 0 listed first.
     */
    private static final int[] PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE = {0, -16, 16};

    private final long worldSeed;
    private final MacroZone zone;

    /**
     * A single abstract method lets a lambda or method reference supply the route lookup.
     */
    @FunctionalInterface
    private interface PrimaryRoadRouteLookup {
        RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                WorldBlueprintV3.EntranceSpec cityGateway, WorldBlueprintV3.EntranceSpec outpostEntrance,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier);
    }
}
