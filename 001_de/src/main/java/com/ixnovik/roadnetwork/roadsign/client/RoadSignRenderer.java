/*
 * Copies the sign's text into a render state, cutting both lines to the panel width and turning
 * the facing into a rotation. It then draws the two lines centred on the panel face using that
 * state alone. The distance line is empty when the sign stores a negative distance, and nothing is
 * drawn when both lines are empty.
 */
package com.ixnovik.roadnetwork.roadsign.client;

import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

/**
 * Draws the destination and distance on the road sign's face. The lines are cut to the panel width
 * when the render state is extracted, so drawing never overflows the panel.
 */
public final class RoadSignRenderer
        implements BlockEntityRenderer<RoadSignBlocks.RoadSignBlockEntity, RoadSignRenderer.State> {
    /** Panel width in font pixels at the text scale below (14/16 of a block). */
    private static final int PANEL_WIDTH = 84;
    /**
     * One font pixel is 1/96 of a block, so 84 pixels span 84/96 = 0.875 = 14/16 of a block.
     */
    private static final float TEXT_SCALE = 1.0F / 96.0F;
    /**
     * Opaque white in ARGB.
     */
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private final Font font;

    public RoadSignRenderer(BlockEntityRendererProvider.Context context) {
        this.font = Minecraft.getInstance().font;
    }

    public static final class State extends BlockEntityRenderState {
        public String destinationLine = "";
        public String distanceLine = "";
        public float yRotation;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RoadSignBlocks.RoadSignBlockEntity sign, State state, float partialTick) {
        // Fills the shared fields, among them blockState, which the facing is read from below.
        BlockEntityRenderer.super.extractRenderState(sign, state, partialTick);
        // plainSubstrByWidth keeps the longest prefix that fits in 84 font pixels, so a long
        // destination loses its end.
        state.destinationLine = font.plainSubstrByWidth(sign.destination(), PANEL_WIDTH);
        state.distanceLine = sign.distanceBlocks() < 0 ? "" : font.plainSubstrByWidth(
                distanceText(sign.distanceBlocks()), PANEL_WIDTH);
        // Without a block state, the text is placed as for a north-facing sign.
        Direction facing = state.blockState == null
                ? Direction.NORTH : state.blockState.getValue(HorizontalDirectionalBlock.FACING);
        // toYRot gives south 0, west 90, north 180 and east 270; the value is negated before it
        // becomes the pose's Y rotation.
        state.yRotation = -facing.toYRot();
    }

    /** Whole kilometres from 1000 blocks on, blocks below that. */
    static String distanceText(int blocks) {
        // Integer division truncates: 1999 becomes "1 km", 999 stays "999 m", and 0 gives "0 m".
        return blocks >= 1000 ? blocks / 1000 + " km" : blocks + " m";
    }

    @Override
    public void render(State state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // A blank sign skips all the pose work.
        if (state.destinationLine.isEmpty() && state.distanceLine.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        // Centre of the block, turned to the sign's facing, then onto the panel's front face.
        poseStack.translate(0.5D, 0.75D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(state.yRotation));
        // 0.07 puts the text just in front of the panel, whose front face lies 1/16 = 0.0625 from
        // the block centre.
        poseStack.translate(0.0D, 0.0D, 0.07D);
        // The negative Y scale turns the font's downward Y upward, so the text stands upright.
        poseStack.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
        // The destination above the panel's middle, the distance below it, both centred.
        line(state.destinationLine, -font.lineHeight, poseStack, buffers, packedLight);
        line(state.distanceLine, 1, poseStack, buffers, packedLight);
        poseStack.popPose();
    }

    private void line(String text, int y, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Shifting left by half the text width centres each line on the panel's vertical middle.
        font.drawInBatch(text, -font.width(text) / 2.0F, y, TEXT_COLOR, false, poseStack.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, packedLight);
    }
}
