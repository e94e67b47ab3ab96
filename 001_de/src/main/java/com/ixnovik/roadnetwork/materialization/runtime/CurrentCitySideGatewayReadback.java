/*
 * Reduces a gateway's current city-side condition to four flags, and citySideReady requires all of
 * them at once. observe only reads: the ready flag is passed through unchanged, the contract is
 * compared field by field with the verified profile, and the chunk is looked up without loading
 * it.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Reads the city side of a gateway as the world holds it now: the cities side must have declared
 * its gateways ready, offered the contract for exactly this gateway (same city, gateway, threshold
 * and width), and the gateway's chunk must be loaded with solid ground at the gateway's surface.
 */
final class CurrentCitySideGatewayReadback {
    private CurrentCitySideGatewayReadback() {
    }

    record Observation(boolean declaredReady, boolean contracted, boolean gatewayLoaded, boolean surfacePresent) {
        boolean citySideReady() {
            return declaredReady && contracted && gatewayLoaded && surfacePresent;
        }
    }

    static Observation observe(ServerLevel level, boolean ready, CityRoadGatewayContractV1 contract,
                               VerifiedFlatGatewayProfile profile) {
        // getChunkNow yields null for an unloaded chunk, which makes both gatewayLoaded and
        // surfacePresent false.
        LevelChunk chunk = level.getChunkSource().getChunkNow(profile.chunk().x(), profile.chunk().z());
        boolean surface = chunk != null && !chunk.getBlockState(
                new BlockPos(profile.blockX(), profile.surfaceY(), profile.blockZ())).isAir();
        // A null contract, or one that differs in any single field, leaves contracted false.
        boolean contracted = contract != null
                && contract.isFor(profile.cityId(), profile.gatewayId())
                && contract.blockX() == profile.blockX()
                && contract.surfaceY() == profile.surfaceY()
                && contract.blockZ() == profile.blockZ()
                && contract.widthBlocks() == profile.widthBlocks();
        return new Observation(ready, contracted, chunk != null, surface);
    }
}
