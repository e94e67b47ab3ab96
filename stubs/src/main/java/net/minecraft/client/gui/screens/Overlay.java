// Stand-in for the game's class (see README: stubs/): a full-window overlay such as the loading overlay.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
