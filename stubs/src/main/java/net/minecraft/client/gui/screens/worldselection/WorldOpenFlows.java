// Stand-in for the game's class (see README: stubs/): opens and creates single-player worlds. The stand-in opens
// none; it exists as the target the world-creation mixin names.
package net.minecraft.client.gui.screens.worldselection;

public class WorldOpenFlows {
}
