// Stand-in for the game's interface (see README: stubs/): marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
