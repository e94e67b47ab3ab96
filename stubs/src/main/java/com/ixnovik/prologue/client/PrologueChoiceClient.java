// Stand-in for the Prologue mod's client (see README: stubs/): while the prologue's loading phase
// runs it draws a loading bar and swallows clicks on the title screen.
package com.ixnovik.prologue.client;

import de.calsator.neofab.neoforge.client.event.ScreenEvent;

public final class PrologueChoiceClient {
    private static volatile boolean loading;

    private PrologueChoiceClient() {
    }

    public static void renderLoading(ScreenEvent.Render.Post event) {
        if (!loading) {
            return;
        }
        int width = event.getGuiGraphics().guiWidth();
        event.getGuiGraphics().fill(width / 4, 10, width * 3 / 4, 14, 0xFFFFFFFF);
    }

    public static void clickLoading(ScreenEvent.MouseButtonPressed.Pre event) {
        if (loading) {
            event.setCanceled(true);
        }
    }
}
