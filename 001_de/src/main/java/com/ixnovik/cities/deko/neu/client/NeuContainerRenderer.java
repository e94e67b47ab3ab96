/*
 * Block entity renderer of the Neudeko container. Each frame extractRenderState fills the render
 * state with the block state and with the door part that NeuModels.get resolves from
 * CONTAINER_DOOR against it; render then draws that part turned to the facing. The door does not
 * swing: open and shut differ only in which part model the state resolves to.
 */
package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.DekoNeu;
import com.ixnovik.cities.deko.neu.NeuData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import org.jspecify.annotations.Nullable;

/** Draws the container's door from the part model that matches the container's state. */
public final class NeuContainerRenderer
        implements BlockEntityRenderer<DekoNeu.ContainerBlockEntity, NeuContainerRenderer.State> {

    /** The frame's copy: the block state and the door part resolved for it. */
    public static final class State extends BlockEntityRenderState {
        /**
         * Resolved anew each frame, so a change of block state picks a different part on the next
         * frame.
         */
        @Nullable BlockStateModelPart door;
    }

    /**
     * The context is not used.
     */
    public NeuContainerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DekoNeu.ContainerBlockEntity blockEntity, State state, float partialTick) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick);
        // Null when the resolved part has no registered model: nothing is drawn then.
        state.door = NeuModels.get(state.blockState, NeuData.CONTAINER_DOOR);
    }

    @Override
    public void render(State state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (state.door == null) {
            return;
        }
        // The part is modelled facing north, like the block's shape, and turned about the block's centre to the facing.
        float facing = state.blockState.getValue(HorizontalDirectionalBlock.FACING).toYRot();
        // Pushed and popped around the turn so the caller's pose is left unchanged.
        poseStack.pushPose();
        poseStack.translate(0.5F, 0F, 0.5F);
        // 180 minus the yaw: north (yaw 180) draws the part as modelled, and south (yaw 0) turns
        // it half round.
        poseStack.mulPose(Axis.YP.rotationDegrees(180F - facing));
        poseStack.translate(-0.5F, 0F, -0.5F);
        // Drawn untinted, with the light and overlay the renderer received.
        ModelBlockRenderer.renderModel(poseStack.last(), buffers, new SingleVariant(state.door), 1F, 1F, 1F, packedLight,
                packedOverlay);
        poseStack.popPose();
    }
}
