/*
 * Keeps sweet berry bushes from hurting entities in generated cities. Decoration stamps swap the
 * bush for a plain bush, and contact damage is vetoed wherever the city feature reservation
 * reports the column as blocked.
 */
package de.calsator.world.port262.city;

import com.ixnovik.cities.city.terrain.v4.DtcV4FeatureReservationSession;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Removes the berry bush contact hazard from city decoration and city ground. */
public final class CityBerrySafety {
    private CityBerrySafety() {
    }

    public static BlockState cityDecoration(BlockState stamp) {
        // Cities place a plain bush instead of the thorny sweet berry bush.
        return stamp.is(Blocks.SWEET_BERRY_BUSH) ? Blocks.BUSH.defaultBlockState() : stamp;
    }

    /**
     * Returns false, so bushes keep hurting, outside the overworld, under any generator other than
     * DtcV4ChunkGenerator, or when no city plan is bound. An IllegalStateException from the
     * reservation lookup also counts as unprotected.
     */
    public static boolean preventsContactDamage(ServerLevel level, BlockPos feet) {
        if (!Level.OVERWORLD.equals(level.dimension())
                || !(level.getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator)
                || generator.boundCityPlan().isEmpty()) {
            return false;
        }
        try {
            return DtcV4FeatureReservationSession.blocksForeignFeatureAt(generator, feet.getX(), feet.getZ());
        } catch (IllegalStateException exception) {
            return false;
        }
    }
}
