/*
 * Rideable seats whose height and outline come from the factory that built them; the constructor
 * is private, so logSeat and campingChair are the only ways to make one.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A simple seat (a log or a camping chair) to sit on with the sit key. */
public class LeisureSeatBlock extends FacingShapeBlock implements Rideable {
    private final double seatHeight;

    private LeisureSeatBlock(BlockBehaviour.Properties properties, double seatHeight, double... boxes) {
        super(properties, boxes);
        this.seatHeight = seatHeight;
    }

    /** A log lying across the front, sat on at half a block. */
    public static LeisureSeatBlock logSeat(BlockBehaviour.Properties properties) {
        // One box: full length along x, z 4 to 12, 8 high, with the sitter 0.45 above the floor.
        return new LeisureSeatBlock(properties, 0.45, 0, 0, 4, 16, 8, 12);
    }

    /** A folding camping chair with a backrest at the back. */
    public static LeisureSeatBlock campingChair(BlockBehaviour.Properties properties) {
        // The seat box reaches y 7 and the backrest stands at z 12 to 14, the south side of a
        // north-facing chair.
        return new LeisureSeatBlock(properties, 0.4,
                2, 0, 2, 14, 7, 14,
                2, 7, 12, 14, 16, 14);
    }

    @Override
    public double seatHeight() {
        return seatHeight;
    }
}
