/*
 * Adds a boolean field to VillagerRenderState and implements TraderClimbRenderState over it. This
 * lets the renderer mixin write the trader-climbing flag and the model mixin read it back.
 */
package de.quavero.settlements.runtime.mixin.client;

import de.quavero.settlements.runtime.client.egress.TraderClimbRenderState;

import net.minecraft.client.renderer.entity.state.VillagerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VillagerRenderState.class)
abstract class TraderClimbStateMixin implements TraderClimbRenderState {

    @Unique
    private boolean dtc$traderClimbing;

    @Override
    public boolean dtc$isTraderClimbing() {
        return this.dtc$traderClimbing;
    }

    @Override
    public void dtc$setTraderClimbing(boolean climbing) {
        this.dtc$traderClimbing = climbing;
    }
}
