// Stand-in for the game's class (see README: stubs/): collects the text a screen would narrate.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
