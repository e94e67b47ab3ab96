/*
 * Sets the trader-climbing flag on each villager render state after vanilla extraction, so the
 * model mixin can read it when posing. The flag is reset first. It is then set only if
 * TraderClimbPose judges the villager a trader from its no-AI flag and custom-name translation
 * key. It must also judge it climbing from those values plus onClimbable and its vertical movement
 * since the previous tick.
 */
package de.quavero.settlements.runtime.mixin.client;

import de.quavero.settlements.runtime.client.egress.TraderClimbPose;
import de.quavero.settlements.runtime.client.egress.TraderClimbRenderState;

import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerRenderer.class)
abstract class TraderClimbRendererMixin {

    @Inject(
            method = "extractRenderState(Lnet/minecraft/world/entity/npc/villager/Villager;Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;F)V",
            at = @At("TAIL")
    )
    private void dtc$extractTraderClimb(
            Villager villager,
            VillagerRenderState state,
            float partialTicks,
            CallbackInfo callback) {
        if (!(state instanceof TraderClimbRenderState climbing)) {
            return;
        }
        // The reset comes before any early return, so a true value from an earlier extraction
        // never survives for a villager that is not a climbing trader.
        climbing.dtc$setTraderClimbing(false);

        Component name = villager.getCustomName();
        // A missing name or a literal, non-translatable name both yield a null key, which isTrader
        // then receives.
        String key = name != null && name.getContents() instanceof TranslatableContents translated
                ? translated.getKey()
                : null;
        if (!TraderClimbPose.isTrader(villager.isNoAi(), key)) {
            return;
        }
        climbing.dtc$setTraderClimbing(TraderClimbPose.isClimbing(
                villager.isNoAi(),
                key,
                villager.onClimbable(),
                villager.getY() - villager.yo));
    }
}
