/*
 * Routes an asset definition to the validator for its concrete kind and returns that validator's
 * report. One validator instance of each kind is shared by all calls.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;

import java.util.Objects;

/** Dispatches to the validator belonging to the concrete asset type. */
public final class AssetValidation {
    private static final BuildingValidator BUILDING = new BuildingValidator();
    private static final RoadValidator ROAD = new RoadValidator();

    private AssetValidation() {
    }

    public static ValidationReport validate(AssetDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        // The pattern switch compiles without a default branch, so these two cases cover every
        // permitted AssetDefinition subtype.
        return switch (definition) {
            case BuildingDefinition building -> BUILDING.validate(building);
            case RoadDefinition road -> ROAD.validate(road);
        };
    }
}
