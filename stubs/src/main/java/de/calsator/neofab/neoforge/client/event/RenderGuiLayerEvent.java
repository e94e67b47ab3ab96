// Stand-in for the mod loader (see README: stubs/): posted before (Pre) and after (Post) one overlay layer renders.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public abstract class RenderGuiLayerEvent extends Event {
    private final GuiGraphicsExtractor guiGraphics;
    private final Identifier name;

    protected RenderGuiLayerEvent(GuiGraphicsExtractor guiGraphics, Identifier name) {
        this.guiGraphics = guiGraphics;
        this.name = name;
    }

    /**
     * Unlike NeoForge, these events give no partial tick, only graphics and name.
     */
    public GuiGraphicsExtractor getGuiGraphics() {
        return guiGraphics;
    }

    public Identifier getName() {
        return name;
    }

    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(GuiGraphicsExtractor guiGraphics, Identifier name) {
            super(guiGraphics, name);
        }
    }

    public static class Post extends RenderGuiLayerEvent {
        public Post(GuiGraphicsExtractor guiGraphics, Identifier name) {
            super(guiGraphics, name);
        }
    }
}
