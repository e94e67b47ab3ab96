/*
 * Groups final inputs keyed to one macro zone (world seed, asset catalog hash, planner templates
 * and a plan version), plus a private enum naming kinds of exact coverage work.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final int roleSchedulePlanVersion;

    /**
     * Seven constants, private to this class, so only its own code can use them.
     */
    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }
}
