// Stand-in for the game's interface (see README: stubs/): names a menu and creates it for a player.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
}
