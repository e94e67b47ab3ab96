/*
 * Describes one template to paste into the world: its role, the logical asset it belongs to, its
 * world origin and bounds, rotation, mirror and a per-part seed.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.runtime.api.BlockBox;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public record StructurePlacement(
        StructurePlacement.Kind kind,
        String logicalAssetId,
        Identifier templateId,
        BlockPos origin,
        BlockBox worldBounds,
        Rotation rotation,
        Mirror mirror,
        long placementSeed
) {
    public enum Kind {
        ROAD,
        BUILDING
    }
}
