/*
 * Lets block models ask the render region they are built in for per-position visual biome, ground
 * biome and availability. The ground variants take the ground block state and are used where
 * hasGroundData is true. DtcBiomeAwareBlockStateModel catches runtime exceptions from these calls
 * and then keeps untextured parts.
 */
package de.quavero.dtc.biomes.client.render;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Implemented by the client's render regions (through mixins) so that block models can ask which
 * DTC visual biome and ground data a position has.
 */
public interface DtcRenderBiomeView {
    /** Whether a position's biome is known, and whether it is a DTC biome or a native one. */
    enum Availability {
        KNOWN_DTC,
        KNOWN_NATIVE,
        UNAVAILABLE
    }

    void dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot snapshot);

    DtcVisualBiome dtc$getVisualBiome(BlockPos pos);

    Availability dtc$getBiomeAvailability(BlockPos pos);

    DtcVisualBiome dtc$getGroundVisualBiome(BlockPos pos, BlockState ground);

    boolean dtc$hasGroundData(BlockPos pos);

    Availability dtc$getGroundAvailability(BlockPos pos, BlockState ground);
}
