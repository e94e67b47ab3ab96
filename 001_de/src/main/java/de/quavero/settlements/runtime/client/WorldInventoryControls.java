/*
 * A client-side toggle for the player inventory on its own key, kept out of the way while
 * b7_survival is loaded. A press seen in the world is queued by queueInventory and carried out on
 * the next ClientTickEvent.Pre by openInventory, which either asks the server or opens the screen
 * locally. closeInventory closes an inventory or creative screen on the same key. All handlers
 * share the static queued, queuedInput and held state: held blocks repeats until a release is
 * seen, and logout, loss of window focus or being disabled clear all three.
 */
package de.quavero.settlements.runtime.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

/// Opens and closes the player inventory with a dedicated key. Stands aside
/// when the b7_survival mod is loaded.
@EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class WorldInventoryControls {
    /**
     * The default key code is 43, the same code WithdrawalLootScreen swallows.
     */
    private static final KeyMapping OPEN_INVENTORY = new KeyMapping(
            "key.b7_settlements.open_inventory",
            InputConstants.Type.KEYBOARD,
            43,
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("b7_settlements", "controls")));
    /**
     * queued and queuedInput carry one press from the input handler to the next tick; held stays
     * true from a handled press until that key's release.
     */
    private static boolean queued;
    private static KeyEvent queuedInput;
    private static boolean held;

    private WorldInventoryControls() {
    }

    private static boolean enabled() {
        return !ModList.get().isLoaded("b7_survival");
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // The mapping is only registered when enabled, so it doesn't show up in the controls
        // alongside b7_survival.
        if (enabled()) {
            event.register(OPEN_INVENTORY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void queueInventory(InputEvent.Key event) {
        if (!enabled()) {
            return;
        }
        // Action 0 is release, 1 is press.
        if (event.getAction() == 0 && OPEN_INVENTORY.matches(event.getKeyEvent())) {
            held = false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Only a fresh press, with no screen open and the game ready, is queued; key repeats are
        // stopped by held.
        if (event.getAction() != 1 || held
                || !OPEN_INVENTORY.matches(event.getKeyEvent()) || !ready(minecraft)
                || minecraft.gui.screen() != null) {
            return;
        }
        queued = true;
        queuedInput = event.getKeyEvent();
        held = true;
    }

    private static boolean ready(Minecraft minecraft) {
        // Requires a focused window, no overlay, and a player, level, game mode and connection,
        // because opening the inventory uses all of them.
        return minecraft.isWindowActive() && minecraft.gui.overlay() == null
                && minecraft.player != null && minecraft.level != null && minecraft.gameMode != null
                && minecraft.getConnection() != null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void openInventory(ClientTickEvent.Pre event) {
        if (!enabled()) {
            queued = false;
            queuedInput = null;
            held = false;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Releases may go unseen while the window is unfocused, so held is cleared here to keep
        // the key from staying stuck.
        if (!minecraft.isWindowActive()) {
            queued = false;
            queuedInput = null;
            held = false;
            return;
        }
        if (!queued) {
            return;
        }
        queued = false;
        KeyEvent input = queuedInput;
        queuedInput = null;
        // The same press has also counted as a click on the mapping; draining the clicks keeps it
        // from acting twice.
        while (OPEN_INVENTORY.consumeClick()) {
            // Drop clicks already counted for the queued press.
        }
        // Checked again because a screen may have opened, or the game may have stopped being
        // ready, between the key event and this tick.
        if (input == null || !OPEN_INVENTORY.matches(input)
                || !ready(minecraft) || minecraft.gui.screen() != null) {
            return;
        }

        consumeConflictingKeys(minecraft, input);
        // With a server-controlled inventory the client only sends a request; otherwise it tells
        // the tutorial and opens InventoryScreen locally.
        if (minecraft.gameMode.isServerControlledInventory()) {
            minecraft.player.sendOpenInventory();
        } else {
            minecraft.getTutorial().onOpenInventory();
            minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
        }
    }

    private static void consumeConflictingKeys(Minecraft minecraft, KeyEvent input) {
        // When the key shares a binding with the player list or vanilla inventory key, that
        // mapping's clicks and down state are cleared so it doesn't act on the same press.
        if (minecraft.options.keyPlayerList.matches(input)) {
            while (minecraft.options.keyPlayerList.consumeClick()) {
                // Consume clicks instead of toggling the player list.
            }
            minecraft.options.keyPlayerList.setDown(false);
        }
        if (minecraft.options.keyInventory.matches(input)) {
            while (minecraft.options.keyInventory.consumeClick()) {
                // Consume clicks so the vanilla inventory key does not act on the same press.
            }
            minecraft.options.keyInventory.setDown(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void closeInventory(ScreenEvent.KeyPressed.Pre event) {
        if (!enabled() || !OPEN_INVENTORY.matches(event.getKeyEvent())) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = event.getScreen();
        // Only the screen currently shown counts, and only when it is an inventory or creative
        // inventory screen.
        if (minecraft.gui.screen() != screen || minecraft.player == null
                || !(screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen)) {
            return;
        }
        // If the key is rebound away from 43 and a text field has focus, the press is left to the
        // field so typing still works.
        if (event.getKeyEvent().key() != 43 && editingText(screen)) {
            return;
        }
        consumeConflictingKeys(minecraft, event.getKeyEvent());
        // The event is canceled even while held, so key repeats never reach the screen.
        event.setCanceled(true);
        if (held) {
            return;
        }
        held = true;
        queued = false;
        queuedInput = null;
        // Queued state and pending clicks are cleared so the closing press can't reopen the
        // inventory on the next tick.
        while (OPEN_INVENTORY.consumeClick()) {
            // Drop clicks so the closing press does not reopen the inventory.
        }
        screen.onClose();
    }

    private static boolean editingText(Screen screen) {
        GuiEventListener focused = screen.getFocused();
        // Follows the chain of focused children through nested containers, at most 32 levels deep,
        // and stops on a self-reference so a cycle can't loop forever.
        for (int depth = 0; focused != null && depth < 32; depth++) {
            if (focused instanceof EditBox || focused instanceof MultiLineEditBox) {
                return true;
            }
            if (!(focused instanceof ContainerEventHandler container)) {
                return false;
            }
            GuiEventListener next = container.getFocused();
            if (next == focused) {
                return false;
            }
            focused = next;
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void releaseInventory(ScreenEvent.KeyReleased.Pre event) {
        // A release inside a screen clears held as well, so the next press can close or reopen the
        // inventory.
        if (enabled() && OPEN_INVENTORY.matches(event.getKeyEvent())) {
            held = false;
        }
    }

    @SubscribeEvent
    public static void reset(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears all shared state on logout, so a queued press or stuck held flag doesn't carry
        // into the next session.
        queued = false;
        queuedInput = null;
        held = false;
    }
}
