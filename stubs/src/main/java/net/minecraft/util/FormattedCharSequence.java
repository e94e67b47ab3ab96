// Stand-in for the game's interface (see README: stubs/): styled text handed out character by character.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int position = 0;
            for (int codePoint : text.codePoints().toArray()) {
                // Positions count code points here; the game's positions are UTF-16 indices, which
                // differ past a surrogate pair.
                if (!sink.accept(position++, style, codePoint)) {
                    return false;
                }
            }
            return true;
        };
    }
}
