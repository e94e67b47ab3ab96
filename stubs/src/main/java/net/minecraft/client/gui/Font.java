// Stand-in for the game's class (see README: stubs/): text measuring with a fixed advance of 6 pixels per
// character and 9 pixel lines; splitting wraps at spaces. Styles are not kept by split and substrByWidth. Drawing
// records the line into the buffer source.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = new int[1];
        text.accept((position, style, codepoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String full = text.getString();
        String cut = plainSubstrByWidth(full, maxWidth);
        return cut.equals(full) ? text : FormattedText.of(cut);
    }

    /** Records the line with the pose moved to the line's start. */
    public void drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // Colour, shadow, display mode, background and light are ignored in this stub; the game's
        // font draws glyphs with them.
        buffers.draw(text, new Matrix4f(pose).translate(x, y, 0.0F));
    }

    public enum DisplayMode {
        NORMAL
    }

    /** Wraps at spaces (and at explicit line breaks); a word longer than the width is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return lines;
    }

    List<String> splitLines(String text, int maxWidth) {
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int needed = line.isEmpty() ? word.length() : line.length() + 1 + word.length();
                if (needed > chars && !line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (word.length() > chars) {
                    lines.add(word.substring(0, chars));
                    word = word.substring(chars);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
