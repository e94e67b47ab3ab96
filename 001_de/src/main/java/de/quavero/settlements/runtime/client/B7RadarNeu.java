/*
 * On client login, clears the radar, tier-HUD and trader-hatch reply state, so no target, banner
 * or reply from an earlier session is still shown.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;

/** Clears world-specific live HUD state when the client logs in. */
@EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class B7RadarNeu {
	private B7RadarNeu() {}

	@SubscribeEvent public static void betreten(ClientPlayerNetworkEvent.LoggingIn ereignis) {
		ClientRadarState.reset();
		ClientPoiTierHudState.reset();
		ClientTraderHatchReplyState.reset();
	}
}
