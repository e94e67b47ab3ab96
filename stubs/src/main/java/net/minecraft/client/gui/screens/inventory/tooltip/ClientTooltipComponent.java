// Stand-in for the game's class (see README: stubs/): one line or image of a tooltip, with its size.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /** An image tooltip; the stand-in knows no image kinds, so it takes no room. */
    static ClientTooltipComponent create(TooltipComponent image) {
        // Any image gives an empty zero-size line here, where the game's method throws
        // IllegalArgumentException for a kind it does not know.
        return new ClientTooltipComponent() {
            @Override
            public int getHeight(Font font) {
                return 0;
            }

            @Override
            public int getWidth(Font font) {
                return 0;
            }
        };
    }

    int getHeight(Font font);

    int getWidth(Font font);

    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
    }

    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
    }

    /** A tooltip line of text. */
    record ClientTextTooltip(FormattedCharSequence text) implements ClientTooltipComponent {
        @Override
        public int getHeight(Font font) {
            return 10;
        }

        @Override
        public int getWidth(Font font) {
            return font.width(text);
        }

        @Override
        public void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
            graphics.text(font, text, x, y, -1, true);
        }
    }
}
