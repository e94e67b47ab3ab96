/*
 * Adds a button to the client title screen that opens the multiplayer server list. `an` registers
 * a listener for every screen that finishes initialising, and `init` ignores every screen that is
 * not the title screen. The button is added during each init, so it appears again each time the
 * title screen is rebuilt.
 */
package de.calsator.gemeinschaft;

import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.world.port262.ClientApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

/**
 * Knopf „Gemeinschaft“ im Titelbild: öffnet die Serverliste, um mit anderen zu spielen. Nur auf dem
 * Client.
 */
final class TitelKnopf {

    private TitelKnopf() {
    }

    static void an() {
        // Must be called only on the client, because the listener touches client screen classes.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, TitelKnopf::init);
    }

    private static void init(ScreenEvent.Init.Post e) {
        // Every screen fires this event, so everything except the title screen is skipped.
        if (!(e.getScreen() instanceof TitleScreen titel)) return;
        // Right of the first row of the main menu, which is 200 px wide and centred at height / 4 + 48.
        int x = titel.width / 2 + 104;
        int y = titel.height / 4 + 48;
        // The title screen is passed as the parent, so leaving the server list returns to it.
        e.addListener(Button.builder(Component.translatable("b7_gemeinschaft.title.button"),
                        knopf -> ClientApi.setScreen(Minecraft.getInstance(), new JoinMultiplayerScreen(titel)))
                .bounds(x, y, 98, 20).build());
    }
}
