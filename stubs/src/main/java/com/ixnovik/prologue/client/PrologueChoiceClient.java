// Stand-in for the Prologue mod's client (see README: stubs/): its loading-phase screen hooks, which draw a
// loading bar and swallow title-screen clicks while the phase runs; no loading phase runs here, so they do nothing.
package com.ixnovik.prologue.client;

import de.calsator.neofab.neoforge.client.event.ScreenEvent;

public final class PrologueChoiceClient {
    private PrologueChoiceClient() {
    }

    public static void renderLoading(ScreenEvent.Render.Post event) {
    }

    public static void clickLoading(ScreenEvent.MouseButtonPressed.Pre event) {
    }
}
