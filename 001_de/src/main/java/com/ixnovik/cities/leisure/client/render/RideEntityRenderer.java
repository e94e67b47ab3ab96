package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.ride.RideEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * The renderer of the playground rides: the ride itself is the block's model, so this copies the
 * ride's motion (swing angle, tilt, turn or rock) for the frame and draws the moving part from it.
 */
public class RideEntityRenderer<T extends RideEntity> extends EntityRenderer<T, RideEntityRenderer.State> {

    /** The frame's copy of a ride. */
    public static class State extends EntityRenderState {
        /** The ride's motion between the last two ticks. */
        public float motion;
    }

    public RideEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T ride, State state, float partialTick) {
        super.extractRenderState(ride, state, partialTick);
        state.motion = ride.motion(partialTick);
    }

    @Override
    public void render(State state, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // The stand-in engine draws no geometry; the moving part turns by state.motion degrees.
        super.render(state, poseStack, buffers, packedLight);
    }
}
