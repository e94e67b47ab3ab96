// Stand-in for the game's interface (see README: stubs/): an entity that can open a container.
package net.minecraft.world.entity;

/**
 * This stub declares none of the methods that the game's interface has.
 */
public interface ContainerUser {
}
