/*
 * Keeps a catalog of local place templates, each of the template type nested in the template
 * planner.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {
    /**
     * Being final, this reference stays fixed to one list for the catalog's lifetime.
     */
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

}
