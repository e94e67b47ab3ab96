/*
 * Groups local place templates with coarse anchor points and the set of usable coarse points, held
 * in final fields.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final List<C3LocalPlaceTemplate> templates;
    /**
     * A list, so anchors keep their order and may repeat.
     */
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    /**
     * A set, so each usable point appears once.
     */
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
}
