/*
 * Overrides the villager model's limb pose at the end of setupAnim when the render state carries
 * the trader-climbing flag. A single swing value is derived from the state's age in ticks. The
 * arms' pitch, a small roll and both legs' pitch are all computed from that value through
 * TraderClimbPose.
 */
package de.quavero.settlements.runtime.mixin.client;

import de.quavero.settlements.runtime.client.egress.TraderClimbPose;
import de.quavero.settlements.runtime.client.egress.TraderClimbRenderState;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerModel.class)
abstract class TraderClimbModelMixin {

    @Shadow
    @Final
    private ModelPart arms;

    @Shadow
    @Final
    private ModelPart rightLeg;

    @Shadow
    @Final
    private ModelPart leftLeg;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;)V", at = @At("TAIL"))
    private void dtc$poseClimbingTrader(VillagerRenderState state, CallbackInfo callback) {
        // The vanilla pose is left untouched unless the state implements the climbing interface
        // and the renderer mixin set the flag during extraction.
        if (!(state instanceof TraderClimbRenderState climbing) || !climbing.dtc$isTraderClimbing()) {
            return;
        }
        float swing = TraderClimbPose.swing(state.ageInTicks);
        this.arms.xRot = TraderClimbPose.armPitch(swing);
        // The roll scales linearly with swing, so the arms tilt only slightly sideways and reverse
        // direction when swing changes sign.
        this.arms.zRot = 0.035F * swing;
        this.rightLeg.xRot = TraderClimbPose.legPitch(swing);
        // Feeding the left leg the negated swing gives the two legs mirrored inputs, so one rises
        // while the other falls.
        this.leftLeg.xRot = TraderClimbPose.legPitch(-swing);
    }
}
