// Stand-in for the game's class (see README: stubs/): the fluid models; the stand-in holds none. It is the target of
// the pool-water mixin.
package net.minecraft.client.renderer.block;

public class FluidStateModelSet {
}
