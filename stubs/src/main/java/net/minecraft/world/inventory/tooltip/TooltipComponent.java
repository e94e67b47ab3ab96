// Stand-in for the game's interface (see README: stubs/): extra image data for an item tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
