/*
 * Defines one authored loot node: its anchor, the extra block positions it covers, rotation,
 * mirroring, interaction box, grouping rule and mode. The compact constructor requires every
 * reference component except the audit and orders the component positions, so the input order does
 * not affect equality. The shorter constructor serves nodes without a LootObjectAudit and passes
 * null for it.
 */
package de.quavero.settlements.common.model;

import java.util.List;
import java.util.Objects;

/** Position-bearing authored loot node. */
public record LootNodeDefinition(String localNodeId, LootClass lootClass, String assetId,
        Geometry.BlockPosition anchor, List<Geometry.BlockPosition> componentPositions,
        Geometry.QuarterRotation rotation, boolean mirrored,
        LootInteractionBox interactionBox, LootGroupingRule groupingRule, int generationVersion, LootNodeMode mode,
        LootObjectAudit audit) {
    public LootNodeDefinition {
        localNodeId = ModelSupport.text(localNodeId);
        assetId = ModelSupport.text(assetId);
        lootClass = Objects.requireNonNull(lootClass, "lootClass");
        anchor = Objects.requireNonNull(anchor, "anchor");
        // Null becomes an empty list; otherwise the positions are sorted by natural order into an
        // unmodifiable list, which requires BlockPosition to be Comparable at runtime.
        componentPositions = componentPositions == null ? List.of() : componentPositions.stream().sorted().toList();
        rotation = Objects.requireNonNull(rotation, "rotation");
        interactionBox = Objects.requireNonNull(interactionBox, "interactionBox");
        groupingRule = Objects.requireNonNull(groupingRule, "groupingRule");
        mode = Objects.requireNonNull(mode, "mode");
    }

    /** Constructor for nodes without an object audit. */
    public LootNodeDefinition(String localNodeId, LootClass lootClass, String assetId,
            Geometry.BlockPosition anchor, List<Geometry.BlockPosition> componentPositions,
            Geometry.QuarterRotation rotation, boolean mirrored,
            LootInteractionBox interactionBox, LootGroupingRule groupingRule, int generationVersion,
            LootNodeMode mode) {
        // audit stays null here, and the canonical constructor does not check it, so code reading
        // a node must allow for a null audit.
        this(localNodeId, lootClass, assetId, anchor, componentPositions, rotation, mirrored, interactionBox,
                groupingRule, generationVersion, mode, null);
    }
}
