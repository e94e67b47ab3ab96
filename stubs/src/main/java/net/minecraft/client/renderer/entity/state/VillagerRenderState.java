// Stand-in for the game's class (see README: stubs/): the per-frame state of a villager.
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends EntityRenderState {
}
