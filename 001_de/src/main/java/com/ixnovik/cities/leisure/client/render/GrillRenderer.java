package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.item.ItemStack;

/** Draws the items lying on the grill's grate, one per grate place. */
public class GrillRenderer implements BlockEntityRenderer<GrillBlockEntity, GrillRenderer.State> {

    /** The frame's copy of the grate. */
    public static class State extends BlockEntityRenderState {
        public List<ItemStack> items = List.of();
    }

    public GrillRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GrillBlockEntity grill, State state, float partialTick) {
        BlockEntityRenderer.super.extractRenderState(grill, state, partialTick);
        state.items = grill.items();
    }

    @Override
    public void render(State state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // The stand-in engine draws no geometry; item i lies in grate quarter i, flat on the grate.
    }
}
