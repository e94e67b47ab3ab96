/*
 * Binds a world loot node to its origin, either a settlement point of interest or a field marker,
 * along with the seed scope, tier ceiling, depletion policy and honey chance that apply to it. The
 * two factories fill these limits: POI access uses the settlement UUID, tier 6, persist-empty and
 * zero honey, while field access copies them from the chunk marker. stillIndexed checks whether
 * the same node is still registered at a position in the matching index. deplete and
 * discardFieldMarker act only on field nodes and remove the marker, and deplete also clears the
 * blocks for remove-when-empty nodes.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** Shared access contract for a settlement POI and an independent free-loot field. */
public record LootNodeAccess(
    UUID seedScopeUuid,
    WorldLootNode node,
    Source source,
    int maximumTier,
    PhaseFiveLootChunkData.DepletionPolicy depletionPolicy,
    int honeyChancePercent
) {

    public LootNodeAccess {
        Objects.requireNonNull(seedScopeUuid, "loot seed scope");
        Objects.requireNonNull(node, "loot node");
        Objects.requireNonNull(source, "loot source");
        Objects.requireNonNull(depletionPolicy, "depletion policy");
        // Tier must lie within 1 to 6 and honey chance within 0 to 100; any value outside these
        // ranges rejects the whole access.
        if (maximumTier < 1 || maximumTier > 6 || honeyChancePercent < 0 || honeyChancePercent > 100) {
            throw new IllegalArgumentException("invalid loot access limits");
        }
    }

    /**
     * POI limits are fixed rather than read from data: the settlement seeds the scope, the tier
     * cap is 6, the node persists when empty, and honey chance is zero.
     */
    public static LootNodeAccess poi(LootNodeLookup lookup) {
        return new LootNodeAccess(
            lookup.settlementUuid(), lookup.node(), Source.POI, 6,
            PhaseFiveLootChunkData.DepletionPolicy.PERSIST_EMPTY, 0);
    }

    public static LootNodeAccess field(PhaseFiveFieldLoot.FieldLookup lookup) {
        PhaseFiveLootChunkData.Marker marker = lookup.marker();
        return new LootNodeAccess(
            marker.ownerUuid(), lookup.node(), Source.FIELD, marker.maximumTier(),
            marker.depletionPolicy(), marker.honeyChancePercent());
    }

    /**
     * A POI must still match by stable key at this position and be in FREE_LOOT mode; a field node
     * only needs a matching stable key.
     */
    public boolean stillIndexed(ServerLevel level, WorldPoint component) {
        BlockPos position = component.blockPos();
        if (source == Source.POI) {
            return SettlementIndexSavedData.get(level.getServer())
                .lootNodeAt(component.dimension(), position)
                .filter(candidate -> candidate.node().stableKey().equals(node.stableKey()))
                .filter(candidate -> candidate.node().mode() == LootNodeMode.FREE_LOOT)
                .isPresent();
        }
        return PhaseFiveFieldLoot.find(level, position)
            .filter(candidate -> candidate.node().stableKey().equals(node.stableKey()))
            .isPresent();
    }

    /**
     * Removes a field node whose policy asks for removal once empty; POI nodes are left unchanged.
     * The marker is removed first, and the blocks are cleared only if that succeeded.
     */
    public void deplete(ServerLevel level) {
        // Delegates with the object-profile snapshot taken from the level's runtime catalog
        // context.
        deplete(level, RuntimeCatalogContexts.get().require(level).lootObjectProfiles());
    }

    public void deplete(ServerLevel level, LootObjectProfileCatalog.Snapshot profiles) {
        // Besides the source and the policy, the node must still pass profile validation;
        // otherwise nothing is removed.
        if (source != Source.FIELD
            || depletionPolicy != PhaseFiveLootChunkData.DepletionPolicy.REMOVE_WHEN_EMPTY
            || !profiles.validates(level, node)) {
            return;
        }
        // If removing the marker returns false, the method stops here and the blocks stay in
        // place.
        if (!PhaseFiveFieldLoot.remove(level, node)) {
            return;
        }
        for (WorldPoint component : node.componentPositions()) {
            BlockPos position = component.blockPos();
            // Only loaded chunks are changed, so components in unloaded chunks keep their blocks.
            if (level.hasChunkAt(position)) {
                // Flag 3 asks setBlock both to update neighbours and to send the change to
                // clients.
                level.setBlock(position, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /** Removes only the field marker, leaving the blocks in place. */
    public void discardFieldMarker(ServerLevel level) {
        // POI access does nothing here, and the result of remove is not used.
        if (source == Source.FIELD) {
            PhaseFiveFieldLoot.remove(level, node);
        }
    }

    public enum Source { POI, FIELD }
}
