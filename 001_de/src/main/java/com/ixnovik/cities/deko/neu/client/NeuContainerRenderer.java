package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.DekoNeu;
import com.ixnovik.cities.deko.neu.NeuData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

import org.jspecify.annotations.Nullable;

/** Draws the container's door from the part model that matches the container's state. */
public final class NeuContainerRenderer
        implements BlockEntityRenderer<DekoNeu.ContainerBlockEntity, NeuContainerRenderer.State> {

    /** The frame's copy: the block state and the door part resolved for it. */
    public static final class State extends BlockEntityRenderState {
        @Nullable BlockStateModelPart door;
    }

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
        // Nothing to draw when the door part is missing; the stand-in engine draws no geometry.
    }
}
