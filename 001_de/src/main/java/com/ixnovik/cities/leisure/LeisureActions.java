/*
 * Handles the sit key on leisure blocks. usable gates the request on the client by block type.
 * activate repeats that check against the server's block state and turns away players who are
 * already riding, and blocks whose seat or ride already has a passenger. It then spawns either a
 * SeatEntity or, for playground rides, the matching ride entity anchored to the block, and mounts
 * the player on it.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.block.CarouselBlock;
import com.ixnovik.cities.leisure.block.Rideable;
import com.ixnovik.cities.leisure.block.SeesawBlock;
import com.ixnovik.cities.leisure.block.SlideChuteBlock;
import com.ixnovik.cities.leisure.block.SpringRiderBlock;
import com.ixnovik.cities.leisure.block.SwingSeatBlock;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.seat.SeatEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * "Sit down": seats, sleeping bags and the playground rides. The client only asks when
 * {@link #usable} says so; the server decides in {@link #activate}.
 */
public final class LeisureActions {
    private LeisureActions() {
    }

    /** Whether the sit key does something on this block. */
    public static boolean usable(BlockState state) {
        // Only the block class matters; facing and other properties don't.
        return state.getBlock() instanceof Rideable;
    }

    /**
     * Seats the player on the block at {@code pos}: a ride entity for the playground rides, a seat
     * entity for the rest. Nothing happens when the block is not usable or already taken.
     */
    public static void activate(ServerPlayer player, BlockPos pos, Vec3 hit) {
        // A player already riding something is not moved to a second mount.
        if (!(player.level() instanceof ServerLevel level) || player.isPassenger()) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof Rideable rideable) || occupied(level, pos)) {
            return;
        }
        // Null picks the plain seat; a SwingSeatBlock, for example, yields the SWING type and a
        // ride entity.
        EntityType<? extends Entity> type = rideType(state.getBlock());
        Entity mount;
        if (type == null) {
            SeatEntity seat = new SeatEntity(LeisureEntities.SEAT.get(), level);
            seat.placeOn(pos, rideable.seatHeight());
            mount = seat;
        } else {
            Entity created = type.create(level, EntitySpawnReason.TRIGGERED);
            // Also covers a null result from create: nothing is spawned and the player stays where
            // they are.
            if (!(created instanceof RideEntity ride)) {
                return;
            }
            ride.anchorAt(pos, rideable.seatHeight());
            mount = ride;
        }
        // The player mounts only if the level accepted the new entity.
        if (level.addFreshEntity(mount)) {
            player.startRiding(mount);
        }
    }

    /** The ride entity type of a playground block, or null for a plain seat. */
    private static EntityType<? extends Entity> rideType(Block block) {
        if (block instanceof SwingSeatBlock) return LeisureEntities.SWING.get();
        if (block instanceof SeesawBlock) return LeisureEntities.SEESAW.get();
        if (block instanceof CarouselBlock) return LeisureEntities.CAROUSEL.get();
        if (block instanceof SpringRiderBlock) return LeisureEntities.SPRING_RIDER.get();
        if (block instanceof SlideChuteBlock) return LeisureEntities.SLIDE_RIDE.get();
        return null;
    }

    /** Whether a seat or ride of this block already carries someone. */
    private static boolean occupied(ServerLevel level, BlockPos pos) {
        // The unit cube of the block; only entities whose boxes touch it are examined.
        AABB box = new AABB(pos);
        for (Entity entity : level.getEntities(null, box)) {
            // Seats or rides anchored to any other position are skipped, and an empty seat or ride
            // at this position does not count as taken.
            boolean ofThisBlock = entity instanceof SeatEntity seat && seat.seat().equals(pos)
                    || entity instanceof RideEntity ride && ride.anchor().equals(pos);
            if (ofThisBlock && !entity.getPassengers().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
