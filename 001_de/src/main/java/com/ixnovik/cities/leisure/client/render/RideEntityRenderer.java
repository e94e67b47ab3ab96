/*
 * Draws a ride entity as the block at its position, turned by the ride's current motion.
 * extractRenderState reads the motion, the block state and the facing into a State each frame.
 * render then moves to the pivot height, rotates by the motion in degrees about the chosen axis,
 * and draws the block model from its corner.
 */
package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.ride.SeesawEntity;
import com.ixnovik.cities.leisure.ride.SwingEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

/**
 * The renderer of the playground rides: the ride itself is the block's model, so this copies the
 * ride's motion (swing angle, tilt, turn or rock) for the frame and draws the moving part from it.
 */
public class RideEntityRenderer<T extends RideEntity> extends EntityRenderer<T, RideEntityRenderer.State> {

    /** The frame's copy of a ride. */
    public static class State extends EntityRenderState {
        /** The ride's motion between the last two ticks. */
        public float motion;
        /** The ride's block, drawn turned by the motion about the axis through the pivot. */
        public BlockState block;
        /**
         * The direction whose unit step is the turning axis; it defaults to upright.
         */
        public Direction axis = Direction.UP;
        /** Height of the pivot above the block's floor. */
        public float pivot;
    }

    private final BlockRenderDispatcher blockRenderer;

    public RideEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The block model is drawn through this dispatcher, not through a model of the entity's
        // own.
        this.blockRenderer = context.getBlockRenderDispatcher();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T ride, State state, float partialTick) {
        super.extractRenderState(ride, state, partialTick);
        // The value is treated as degrees, because render converts it with Math.toRadians.
        state.motion = ride.motion(partialTick);
        // The block is read at the entity's own block position, so the entity has to sit in the
        // ride block's cell for the right model to be drawn.
        state.block = ride.level().getBlockState(ride.blockPosition());
        // The carousel turns upright, the seesaw tilts along its facing, the swing and the spring rider across it;
        // the swing hangs from its bar at the block's top, the others move about their foot.
        Direction facing = state.block.getValueOrElse(HorizontalDirectionalBlock.FACING, Direction.NORTH);
        // For example, a seesaw facing north turns about north itself, while a swing or spring
        // rider facing north turns about east, its clockwise neighbour.
        state.axis = ride instanceof CarouselEntity ? Direction.UP
                : ride instanceof SeesawEntity ? facing : facing.getClockWise();
        // 1F is one block up, the top of the swing's block; every other ride pivots at 0.
        state.pivot = ride instanceof SwingEntity ? 1F : 0F;
    }

    @Override
    public void render(State state, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // From the seat (the block's middle, above its floor) to the pivot, turned, then to the block's corner.
        poseStack.pushPose();
        // floor(y) - y goes from the entity down to the block's floor, for example -0.4 for y
        // 64.4; pivot then adds the pivot height.
        poseStack.translate(0.0, Math.floor(state.y) - state.y + state.pivot, 0.0);
        // The angle is in radians about the axis's unit step vector, for example (0, 1, 0) for UP.
        poseStack.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(state.motion),
                state.axis.getStepX(), state.axis.getStepY(), state.axis.getStepZ()));
        // Undoes the pivot height and shifts back half a block, so the model, drawn from its
        // corner, is centred on the turning point.
        poseStack.translate(-0.5, -state.pivot, -0.5);
        blockRenderer.renderSingleBlock(state.block, poseStack, buffers, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        // The base render runs after the pop, so whatever it draws is not turned with the ride.
        super.render(state, poseStack, buffers, packedLight);
    }
}
