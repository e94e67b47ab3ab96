// Stand-in for the game's class (see README: stubs/): the block view chunk rendering reads, with light and biome
// tints; the world-side block-and-tint view supplies its members.
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter extends net.minecraft.world.level.BlockAndTintGetter {
}
