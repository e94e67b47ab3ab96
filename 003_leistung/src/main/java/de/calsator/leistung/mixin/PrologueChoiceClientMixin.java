/*
 * Cancels PrologueChoiceClient's loading-bar drawing and loading-click handling at their start
 * whenever Klient.uebernimmt() is true; otherwise both run unchanged.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.prologue.client.PrologueChoiceClient;

import de.calsator.leistung.client.Klient;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ladeleiste und Klickfang des Startfensters entfallen, wenn der
 * Klient uebernimmt (siehe {@link Klient}).
 */
@Mixin(PrologueChoiceClient.class)
public abstract class PrologueChoiceClientMixin {

	/**
	 * With require = 0, a missing renderLoading target does not fail the mixin; the hook is simply
	 * skipped.
	 */
	@Inject(method = "renderLoading", at = @At("HEAD"), cancellable = true, require = 0)
	private static void b7leistung$keineLeiste(ScreenEvent.Render.Post e, CallbackInfo ci) {
		// Cancelling at HEAD skips the whole original method body for this frame.
		if (Klient.uebernimmt()) {
			ci.cancel();
		}
	}

	@Inject(method = "clickLoading", at = @At("HEAD"), cancellable = true, require = 0)
	private static void b7leistung$keinKlick(ScreenEvent.MouseButtonPressed.Pre e, CallbackInfo ci) {
		// Cancelling here stops the loading handler from reacting to the press.
		if (Klient.uebernimmt()) {
			ci.cancel();
		}
	}
}
