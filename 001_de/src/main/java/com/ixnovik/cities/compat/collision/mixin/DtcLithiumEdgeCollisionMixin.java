/*
 * Adds a static helper to Lithium's collision sweeper that passes a cell class to
 * DtcEdgeCollisions.edgeAsFace and returns its result, marked @Pseudo so a missing target class is
 * tolerated.
 */
package com.ixnovik.cities.compat.collision.mixin;

import com.ixnovik.cities.compat.collision.DtcEdgeCollisions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Lets Lithium's collision sweeper treat edge cells as face cells.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper")
abstract class DtcLithiumEdgeCollisionMixin {
    private static int dtcCities$edgeAsFace(int cellClass) {
        return DtcEdgeCollisions.edgeAsFace(cellClass);
    }
}
