/*
 * Renders the grill's items in two steps. extractRenderState copies the block entity's item list
 * into a per-frame State, and render then draws each copy flat at its own place on the grate.
 * Because the list is a snapshot, drawing never reads the live block entity.
 */
package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the items lying on the grill's grate, one per grate place. */
public class GrillRenderer implements BlockEntityRenderer<GrillBlockEntity, GrillRenderer.State> {

    /** The frame's copy of the grate. */
    public static class State extends BlockEntityRenderState {
        /**
         * Empty until the first extract, so a state drawn before that draws nothing.
         */
        public List<ItemStack> items = List.of();
    }

    private final ItemRenderer itemRenderer;

    public GrillRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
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
        // Item i lies flat in the middle of grate quarter i; the grate spans 1/16 to 15/16, 14/16 up.
        for (int i = 0; i < state.items.size(); i++) {
            // Each item gets its own push and pop so that one item's translation, turn and scale
            // do not carry over to the next.
            poseStack.pushPose();
            // i % 2 picks the column and i / 2 the row. Item 0 sits at x = z = 9/32 and item 3 at
            // 23/32 on both axes; these are the quarter centres of the 2/32 to 30/32 grate. The
            // height 14.2/16 lifts items just above the grate.
            poseStack.translate((9 + 14 * (i % 2)) / 32F, 14.2F / 16F, (9 + 14 * (i / 2)) / 32F);
            // A 90 degree turn about X lays the upright item model flat.
            poseStack.mulPose(Axis.XP.rotationDegrees(90F));
            // 0.375 keeps each item inside its 7/16-wide quarter.
            poseStack.scale(0.375F, 0.375F, 0.375F);
            // Passing i as the seed keeps each slot drawn the same way from frame to frame.
            itemRenderer.renderStatic(state.items.get(i), ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack,
                    buffers, null, i);
            poseStack.popPose();
        }
    }
}
