/*
 * Holds one macro zone's world seed, the zone itself, a zone grid and a role schedule plan version
 * as final fields.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    /**
     * The grid type is nested in DynamicRegionalPlanner from this same package, so it needs no
     * import.
     */
    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;
    private final int roleSchedulePlanVersion;

}
