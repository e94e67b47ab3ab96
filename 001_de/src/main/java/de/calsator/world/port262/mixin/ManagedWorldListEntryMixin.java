/*
 * Hides the experimental-settings badge on world list entries whose summary markKnownSummary has
 * already verified, and leaves all other entries to render as before.
 */
package de.calsator.world.port262.mixin;

import de.calsator.world.port262.client.ManagedWorldPresentation;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.WorldSelectionList$WorldListEntry")
abstract class ManagedWorldListEntryMixin {
    @Shadow @Final private LevelSummary summary;

    /**
     * Cancelling at HEAD skips the whole badge render; the void method needs no return value.
     */
    @Inject(method = "renderExperimentalWarning", at = @At("HEAD"), cancellable = true)
    private void b7$hideManagedWorldBadge(GuiGraphicsExtractor graphics, int x, int y, boolean previewVisible, CallbackInfo callback) {
        if (ManagedWorldPresentation.hidePackLifecycleBadge(summary)) callback.cancel();
    }
}
