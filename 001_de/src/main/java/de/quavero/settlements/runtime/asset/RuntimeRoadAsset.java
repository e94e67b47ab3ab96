/*
 * Immutable road asset whose compact constructor rejects a blank id or profile and a non-positive
 * weight, then normalises every collection and the variant group so later code never sees null.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Road profile, connector sides and weighted variant metadata. */
public record RuntimeRoadAsset(String id, String roadProfile, Set<CardinalDirection> connectors, String variantGroup,
        int weight, SettlementSize minimumSize, SettlementSize maximumSize,
        Set<Geometry.QuarterRotation> allowedRotations, List<TemplatePart> structureParts) {
    public RuntimeRoadAsset {
        if (id == null || id.isBlank() || roadProfile == null || roadProfile.isBlank())
            throw new IllegalArgumentException("road id and profile are required");
        if (weight <= 0)
            throw new IllegalArgumentException("road weight must be positive");
        // The empty check must come first because EnumSet.copyOf throws on an empty collection
        // that is not itself an EnumSet; the copy also keeps later changes to the caller's set
        // out.
        connectors = connectors == null || connectors.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(connectors));
        // With no rotations given, only NORTH is allowed.
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty()
                ? Set.of(Geometry.QuarterRotation.NORTH)
                : Set.copyOf(EnumSet.copyOf(allowedRotations));
        structureParts = structureParts == null ? List.of() : List.copyOf(structureParts);
        variantGroup = variantGroup == null ? "" : variantGroup;
    }
}
