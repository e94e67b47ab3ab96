// Stand-in for the game's interface (see README: stubs/): an explosion as seen by the blocks it hits.
package net.minecraft.world.level;

public interface Explosion {
}
