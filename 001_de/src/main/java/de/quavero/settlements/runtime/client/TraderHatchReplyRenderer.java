/*
 * Draws a speech bubble above the hatch of the current ClientTraderHatchReplyState entry. The
 * block is projected with the camera's view-rotation-projection matrix and mapped into GUI
 * coordinates. Nothing is drawn while a screen is open, the GUI is hidden or the camera is
 * uninitialised. It is also skipped when the point is outside the view, the GUI is narrower than
 * 64 pixels, or the bubble would run past the bottom edge.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port262.ClientApi;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class TraderHatchReplyRenderer {
    public static final String MESSAGE_KEY = "message.b7_settlements.safezone.hatch_locked";

    /**
     * These scratch objects are shared by every render call, and each call overwrites them before
     * reading.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final Vector4f CLIP = new Vector4f();

    private TraderHatchReplyRenderer() {
    }

    public static void render(GuiGraphicsExtractor graphics) {
        ClientTraderHatchReplyState.Entry entry = ClientTraderHatchReplyState.current();
        if (entry == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (ClientApi.screen(minecraft) != null || ClientApi.hideGui(minecraft.options)) {
            return;
        }
        Camera camera = ClientApi.getMainCamera(minecraft.gameRenderer);
        if (!camera.isInitialized()) {
            return;
        }
        BlockPos hatch = entry.payload.hatchPos();
        Vec3 cameraPos = camera.position();
        camera.getViewRotationProjectionMatrix(VIEW_PROJECTION);
        // This is the camera-relative position of the block's horizontal centre, 1.15 blocks above
        // its base; w = 1 marks it as a point.
        CLIP.set(
                (float) (hatch.getX() + 0.5D - cameraPos.x),
                (float) (hatch.getY() + 1.15D - cameraPos.y),
                (float) (hatch.getZ() + 0.5D - cameraPos.z),
                1.0F);
        VIEW_PROJECTION.transform(CLIP);
        if (!onScreen(CLIP.x, CLIP.y, CLIP.w)) {
            return;
        }

        // Perspective divide, then mapping to GUI pixels: x/w of -1, 0 and 1 land on the left
        // edge, centre and right edge. y is flipped because clip-space y grows upward.
        int anchorX = Math.round((CLIP.x / CLIP.w + 1.0F) * graphics.guiWidth() / 2.0F);
        int anchorY = Math.round((1.0F - CLIP.y / CLIP.w) * graphics.guiHeight() / 2.0F);
        int contentWidth = Math.min(218, graphics.guiWidth() - 24);
        if (contentWidth < 40) {
            return;
        }

        Font font = minecraft.font;
        List<FormattedCharSequence> lines = font.split(
                Component.translatable(MESSAGE_KEY),
                contentWidth);
        FormattedCharSequence name = Language.getInstance().getVisualOrder(
                font.substrByWidth(entry.payload.traderName(), contentWidth));
        int textWidth = font.width(name);
        for (FormattedCharSequence line : lines) {
            textWidth = Math.max(textWidth, font.width(line));
        }
        int width = textWidth + 16;
        // The height is a title row plus the message rows, each lineHeight + 2, plus 12 padding.
        // Two message lines at lineHeight 9 give 12 + 3 * 11 = 45.
        int height = 12 + (lines.size() + 1) * (font.lineHeight + 2);
        // The bubble is centred on the anchor and kept 4 pixels from the right, but the left
        // margin of 4 wins when the bubble is too wide. The 9-pixel gap above the anchor leaves
        // room for the 6-row tail.
        int left = Math.max(4, Math.min(graphics.guiWidth() - width - 4, anchorX - width / 2));
        int top = Math.max(4, anchorY - height - 9);
        if (top + height + 7 > graphics.guiHeight()) {
            return;
        }

        graphics.fill(left - 1, top - 1, left + width + 1, top + height + 1, 0xFF968E7E);
        graphics.fill(left, top, left + width, top + height, 0xEB161513);
        // The tail is a downward triangle: row 0 spans 11 pixels and each row narrows by 2, down
        // to one pixel, with its tip clamped under the box.
        int tailX = Math.max(left + 6, Math.min(left + width - 7, anchorX));
        for (int row = 0; row < 6; row++) {
            graphics.fill(tailX - 5 + row, top + height + row,
                    tailX + 6 - row, top + height + row + 1, 0xFF968E7E);
        }

        graphics.text(font, name, left + 8, top + 6, 0xFFD4CAB6, false);
        int y = top + 6 + font.lineHeight + 2;
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, left + 8, y, 0xFFE8E2D6, false);
            y += font.lineHeight + 2;
        }
    }

    /**
     * Accepts clip coordinates in front of the camera (w above 0.05) whose x and y lie within the
     * view; depth is not tested.
     */
    static boolean onScreen(float x, float y, float w) {
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(w)
                && w > 0.05F && x >= -w && x <= w && y >= -w && y <= w;
    }
}
