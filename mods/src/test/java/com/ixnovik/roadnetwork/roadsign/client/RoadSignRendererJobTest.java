/*
 * Renders a road sign's state into a recording buffer source and checks which text was drawn and
 * where. The test sets the state's two lines and y rotation directly and renders with a fresh pose
 * stack. Each recorded draw keeps its text and pose, and the test applies the pose to find the
 * text's position and facing.
 */
package com.ixnovik.roadnetwork.roadsign.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * Job 26, the renderers: a road sign's state is drawn through the font as its two lines on the panel's front face,
 * turned to the sign's facing; an empty sign draws nothing.
 */
class RoadSignRendererJobTest {

    @Test
    void theSignsLinesStandOnItsFaceTurnedToItsFacing() {
        RoadSignRenderer renderer = new RoadSignRenderer(new BlockEntityRendererProvider.Context());
        RoadSignRenderer.State sign = renderer.createRenderState();
        sign.destinationLine = "Hafen";
        // 2400 is formatted as "2 km", as the draw list assertion below requires.
        sign.distanceLine = RoadSignRenderer.distanceText(2400);
        sign.yRotation = -Direction.EAST.toYRot(); // as extracted from a sign facing east
        MultiBufferSource buffers = new MultiBufferSource();
        renderer.render(sign, new PoseStack(), buffers, 0, 0);
        assertEquals(List.of("Hafen", "2 km"), buffers.drawn().stream().map(MultiBufferSource.Drawn::what).toList());
        for (MultiBufferSource.Drawn line : buffers.drawn()) {
            // In front of the panel's east face (the panel is 2/16 thick), read from the east.
            assertTrue(line.pose().transformPosition(new Vector3f()).x > 0.5F + 1F / 16F, line.pose().toString());
            // The text's z axis, turned by its pose, must point along +x to within 1e-4, so the
            // text faces east.
            assertEquals(1F, line.pose().transformDirection(new Vector3f(0F, 0F, 1F)).normalize().x, 1e-4F);
        }
        MultiBufferSource empty = new MultiBufferSource();
        // A fresh state with no lines set must record no draws at all.
        renderer.render(renderer.createRenderState(), new PoseStack(), empty, 0, 0);
        assertTrue(empty.drawn().isEmpty());
    }
}
