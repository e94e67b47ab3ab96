/*
 * Groups, in nine final fields, the inputs tied to one zone: a world seed, the zone, an asset
 * catalog hash, template and anchor lists, a fine candidate authority, unary placement receipts, a
 * surface preflight flag and a source grid.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Final fields fix each reference once it is set, but not the contents of the three lists.
 */
public final class C3LocalPlaceCatalog {
    private final long worldSeed;

    private final MacroZone zone;

    private final String assetCatalogHash;

    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

    private final List<RegionalSettlementPlan.Point> coarseAnchors;

    private final FineCandidateAuthority fineCandidateAuthority;

    private final List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> fineWitnessUnaryReceipts;

    private final boolean exactSurfacePreflight;

    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;
}
