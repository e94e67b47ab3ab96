// Stand-in for the game's class (see README: stubs/): the villager renderer; the trader-climb mixin targets its
// extractRenderState.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerRenderer extends EntityRenderer<Villager, VillagerRenderState> {
    public VillagerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public VillagerRenderState createRenderState() {
        return new VillagerRenderState();
    }

    @Override
    public void extractRenderState(Villager villager, VillagerRenderState state, float partialTick) {
        // Only the base fields are copied here, while the game also fills in the villager's own
        // state.
        super.extractRenderState(villager, state, partialTick);
    }
}
