/*
 * Wires the settlements client into the client event bus by registering a loot-search key binding,
 * three menu screens, three payload handlers and three HUD layers drawn above all others, and by
 * shifting or scaling two kinds of HUD layers from other mods. The loot-search key takes two
 * steps: queueLootSearch records a press made while no screen is open, and dispatchLootSearch, in
 * the Pre phase of the next client tick, drains pending clicks and sends one request to the
 * server. closeLootScreen lets the same key close an open container screen. The static flags
 * lootSearchQueued, queuedSearchInput, suppressConflictingInventoryClick and lootCloseHeld are
 * shared by these handlers and cleared on logout. The class also draws a progress strip during
 * new-world creation and, under a system property, stops the client once the title menu has
 * rendered steadily.
 */
package de.quavero.settlements.runtime.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterMenuScreensEvent;
import de.calsator.neofab.neoforge.client.event.RenderFrameEvent;
import de.calsator.neofab.neoforge.client.event.RenderGuiLayerEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.world.port262.ClientApi;
import de.morau.dtccore.client.GroundPackageControls;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.worldgen.terrain.NewWorldLoadingStatus;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class RuntimeClientRegistration {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read with Boolean.getBoolean, so the boot smoke exit turns on only when this system property
     * is set to "true", in any letter case.
     */
    private static final String BOOT_SMOKE_EXIT_PROPERTY = "dtc.bootSmoke.exitAfterMenu";
    /**
     * Number of consecutive overlay-free menu frames after which the boot smoke run stops the
     * client.
     */
    private static final int BOOT_SMOKE_STABLE_MENU_FRAMES = 120;
    /**
     * Together with DAY_CLOCK_PATH, identifies one HUD layer from another mod; isDayClock requires
     * both the namespace and the path to match.
     */
    private static final String DAY_CLOCK_NAMESPACE = "b7_zombies";
    private static final String DAY_CLOCK_PATH = "day_clock";
    /**
     * Gui x-coordinate where dayClockTranslation places the centre of the day clock.
     */
    private static final int DAY_CLOCK_LEFT_CENTER = 48;
    private static final KeyMapping.Category CONTROL_CATEGORY =
            new KeyMapping.Category(DtcSettlements.id("controls"));
    /**
     * The loot-search binding, registered under CONTROL_CATEGORY by registerKeyMappings; the
     * default key code is passed as given.
     */
    private static final KeyMapping SEARCH_LOOT = new KeyMapping(
            "key.b7_settlements.search_loot",
            InputConstants.Type.KEYBOARD,
            8,
            CONTROL_CATEGORY);
    /**
     * Number of pushMatrix calls still waiting for their popMatrix, kept separately for the day
     * clock and for jade layers; the Post handler pops only while the count is above zero, so a
     * Post with no matching Pre leaves the pose stack alone.
     */
    private static int translatedDayClockLayers;
    private static int translatedJadeLayers;
    /**
     * Boot smoke state: whether the "rendered" line has been logged yet, and how many qualifying
     * frames have passed in a row.
     */
    private static boolean bootMenuRendered;
    private static int bootMenuStableFrames;
    /**
     * Set by queueLootSearch and cleared by the next dispatchLootSearch; queuedSearchInput keeps
     * the key event so the tick can check it again.
     */
    private static boolean lootSearchQueued;
    private static KeyEvent queuedSearchInput;
    /**
     * True when the same press also matches the inventory binding, which tells dispatchLootSearch
     * to drain inventory clicks as well.
     */
    private static boolean suppressConflictingInventoryClick;
    /**
     * Latch for one physical press. It is set when a press queues a search, is blocked, or closes
     * a screen, and cleared by action 0 of the key, by a key release inside a screen, or by the
     * first tick where the binding is no longer down; while it is set, repeats neither queue a
     * search nor close a screen.
     */
    private static boolean lootCloseHeld;

    private RuntimeClientRegistration() {
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.registerCategory(CONTROL_CATEGORY);
        event.register(SEARCH_LOOT);
    }

    /**
     * Action 0 of the search key clears the latch. Action 1 queues a search only when no screen is
     * open, the window has focus, a player and a connection exist, and the latch is clear, so
     * holding the key down queues one search, not many.
     */
    @SubscribeEvent
    public static void queueLootSearch(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getAction() == 0
                && SEARCH_LOOT.matches(event.getKeyEvent())) {
            lootCloseHeld = false;
        }
        if (event.getAction() == 1 && ClientApi.screen(minecraft) == null
                && minecraft.isWindowActive()
                && !lootCloseHeld
                && minecraft.player != null
                && minecraft.getConnection() != null
        && SEARCH_LOOT.matches(event.getKeyEvent())) {
            // When ground package controls claim the key, any queued search is dropped, but the
            // latch is still set so the held key does nothing else.
            if (GroundPackageControls.blocksKeyboardDispatch(event.getKeyEvent())) {
                lootSearchQueued = false;
                queuedSearchInput = null;
                lootCloseHeld = true;
                suppressConflictingInventoryClick = false;
                return;
            }
            // Queue the search; the next client tick sends it and consumes
            // the remaining binding clicks.
            lootSearchQueued = true;
            queuedSearchInput = event.getKeyEvent();
            lootCloseHeld = true;
            // If the search key is also the inventory key, the tick must drain inventory clicks
            // too, or the same press would open the inventory.
            suppressConflictingInventoryClick =
                    minecraft.options.keyInventory.matches(event.getKeyEvent());
        }
    }

    /**
     * Highest priority in the Pre phase means the clicks are drained before later tick code reads
     * the bindings. The queue is taken and cleared before any check, so a request that fails its
     * checks cannot stay queued.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dispatchLootSearch(ClientTickEvent.Pre event) {
        if (lootCloseHeld && !SEARCH_LOOT.isDown()) {
            lootCloseHeld = false;
        }
        if (!lootSearchQueued) {
            return;
        }
        lootSearchQueued = false;
        KeyEvent input = queuedSearchInput;
        queuedSearchInput = null;
        Minecraft minecraft = Minecraft.getInstance();
        // Drain the queued clicks so neither the search key nor a coincident
        // inventory binding reaches gameplay later.
        while (SEARCH_LOOT.consumeClick()) {
            // consume all queued activations of the search key
        }
        if (suppressConflictingInventoryClick) {
            while (minecraft.options.keyInventory.consumeClick()) {
                // the same physical press must not open the inventory
            }
        }
        suppressConflictingInventoryClick = false;
        // State is checked again because a screen may have opened, or the level or connection may
        // have gone, between the key event and this tick; when every condition holds, exactly one
        // request is sent.
        if (input != null && SEARCH_LOOT.matches(input)
                && !GroundPackageControls.blocksKeyboardDispatch(input)
                && minecraft.isWindowActive()
                && ClientApi.screen(minecraft) == null && minecraft.player != null
                && minecraft.level != null && minecraft.getConnection() != null) {
            // Runs before the request packet is sent.
            ImmersiveLootClientBridge.anticipateCurrentTarget();
            ClientPacketDistributor.sendToServer(
                    LootSearchRequestPayload.INSTANCE);
        }
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Binds each of the three runtime menu types to the constructor of its screen.
        event.register(RuntimeMenus.WITHDRAWAL_LOOT.get(),
                (menu, inventory, title) ->
                        new WithdrawalLootScreen(menu, inventory, title));
        event.register(RuntimeMenus.TRADER.get(),
                (menu, inventory, title) -> new TraderScreen(menu, inventory, title));
        event.register(RuntimeMenus.VENDING.get(),
                (menu, inventory, title) -> new VendingScreen(menu, inventory, title));
    }

    /**
     * Runs at highest priority, before the screen handles the key. Events for a screen that is not
     * the current one, or that arrive with no player, are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void closeLootScreen(ScreenEvent.KeyPressed.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = event.getScreen();
        LocalPlayer player = minecraft.player;
        if (ClientApi.screen(minecraft) != screen || player == null) {
            return;
        }
        // The withdrawal loot screen never sees key code 43, because the event is cancelled
        // without being passed on.
        if (event.getKeyEvent().key() == 43
                && (screen instanceof WithdrawalLootScreen
                || screen instanceof TraderScreen
                || screen instanceof VendingScreen)) {
            // Consume the key on these screens; trader and vending screens
            // still get to handle it themselves.
            if (screen instanceof TraderScreen || screen instanceof VendingScreen) {
                screen.keyPressed(event.getKeyEvent());
            }
            event.setCanceled(true);
            return;
        }
        if (SEARCH_LOOT.matches(event.getKeyEvent())) {
            // On the character screen, matched by its class name string, the search key is
            // cancelled without closing anything; inventory clicks are drained only when the key
            // also matches the inventory binding.
            if (screen.getClass().getName().equals(
                    "com.ixnovik.survival.client.DtcCharacterScreen")) {
                if (minecraft.options.keyInventory.matches(event.getKeyEvent())) {
                    while (minecraft.options.keyInventory.consumeClick()) {
                        // the same physical press cannot reopen inventory
                    }
                }
                event.setCanceled(true);
                return;
            }
            // The search key can close only a container screen whose menu is the player's open
            // container. The player's own inventory menu, the survival and creative inventory
            // screens and the character menu are excluded; in every excluded case the key passes
            // through untouched.
            if (!(screen instanceof AbstractContainerScreen<?> containerScreen)
                    || containerScreen.getMenu() != player.containerMenu
                    || player.containerMenu == player.inventoryMenu
                    || screen instanceof InventoryScreen
                    || screen instanceof CreativeModeInventoryScreen
                    || player.containerMenu.getClass().getName().equals(
                    "com.ixnovik.survival.menu.DTCCharacterMenu")) {
                return;
            }
            GuiEventListener focused = screen.getFocused();
            // Walks down the focus chain for at most 32 levels, stopping at a listener that is not
            // a container or that names itself as its focused child, so a cycle cannot loop
            // forever.
            for (int depth = 0; focused != null && depth < 32; depth++) {
                if (focused instanceof EditBox
                        || focused instanceof MultiLineEditBox) {
                    // A focused text box owns the key; leave it to it.
                    return;
                }
                if (!(focused instanceof ContainerEventHandler handler)) {
                    break;
                }
                GuiEventListener child = handler.getFocused();
                if (child == focused) {
                    break;
                }
                focused = child;
            }
            // A press that has already closed a screen or queued a search cancels repeats instead
            // of closing the next screen.
            if (lootCloseHeld) {
                event.setCanceled(true);
                return;
            }
            // The latch is set and the queue cleared before onClose, so the key still held after
            // the screen closes is ignored by queueLootSearch until it is released.
            lootCloseHeld = true;
            lootSearchQueued = false;
            queuedSearchInput = null;
            suppressConflictingInventoryClick = false;
            while (SEARCH_LOOT.consumeClick()) {
                // do not replay queued clicks here
            }
            // A coincident inventory binding must not reopen the inventory
            // after the same physical press closed this screen.
            while (minecraft.options.keyInventory.consumeClick()) {
                // the same physical press cannot reopen inventory
            }
            screen.onClose();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void releaseLootInteraction(ScreenEvent.KeyReleased.Pre event) {
        // A release inside a screen never reaches queueLootSearch, so the latch is cleared here
        // instead.
        if (SEARCH_LOOT.matches(event.getKeyEvent())) {
            lootCloseHeld = false;
        }
    }

    @SubscribeEvent
    public static void registerPayloadHandlers(
            RegisterClientPayloadHandlersEvent event) {
        // registerMissionBridge is called before any of the three payload handlers is registered.
        ClientRadarState.registerMissionBridge();
        event.register(
                RadarSnapshotPayload.TYPE,
                ClientRadarState::handle);
        event.register(
                PoiTierHudPayload.TYPE,
                ClientPoiTierHudState::handle);
        event.register(
                TraderHatchReplyPayload.TYPE,
                ClientTraderHatchReplyState::handle);
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Each layer draws above all others and hands rendering to the matching client state or
        // renderer.
        event.registerAboveAll(
                DtcSettlements.id("trader_radar"),
                (graphics, delta) -> ClientRadarState.render(graphics));
        event.registerAboveAll(
                DtcSettlements.id("poi_tier_skulls"),
                (graphics, delta) -> ClientPoiTierHudState.render(graphics));
        event.registerAboveAll(
                DtcSettlements.id("trader_hatch_reply"),
                (graphics, delta) -> TraderHatchReplyRenderer.render(graphics));
    }

    /**
     * Pushes a pose matrix before the day clock layer or any "jade" layer renders, and the
     * counters let the Post handler pop exactly those pushes. Jade layers are changed only while a
     * player exists: they move right, move down by 30 plus the POI HUD's extra offset, and are
     * scaled to 70%.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void offsetCompatibleHudBefore(RenderGuiLayerEvent.Pre event) {
        if (isDayClock(event)) {
            event.getGuiGraphics().pose().pushMatrix();
            event.getGuiGraphics().pose().translate(dayClockTranslation(
                    event.getGuiGraphics().guiWidth()), 0f);
            translatedDayClockLayers++;
            return;
        }
        if (Minecraft.getInstance().player != null
                && event.getName().getNamespace().equals("jade")) {
            event.getGuiGraphics().pose().pushMatrix();
            event.getGuiGraphics().pose().translate(
                    jadeHorizontalTranslation(
                            event.getGuiGraphics().guiWidth()),
                    30 + ClientPoiTierHudState.jadeExtraOffset());
            event.getGuiGraphics().pose().scale(0.7f, 0.7f);
            translatedJadeLayers++;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restoreCompatibleHudAfter(RenderGuiLayerEvent.Post event) {
        // The day clock check comes first and returns, as in the Pre handler, so one layer never
        // pops both counters.
        if (translatedDayClockLayers > 0 && isDayClock(event)) {
            event.getGuiGraphics().pose().popMatrix();
            translatedDayClockLayers--;
            return;
        }
        if (translatedJadeLayers > 0
                && event.getName().getNamespace().equals("jade")) {
            event.getGuiGraphics().pose().popMatrix();
            translatedJadeLayers--;
        }
    }

    /**
     * Moves the origin of a clock drawn around the screen centre so its centre lands at x = 48.
     * With guiWidth 320, 48 - 160 = -112; an odd width of 321 also gives -112 because of integer
     * division.
     */
    static int dayClockTranslation(int guiWidth) {
        // Move the day clock's origin from the screen centre to the left side.
        return DAY_CLOCK_LEFT_CENTER - guiWidth / 2;
    }

    /**
     * Shifts right by 15% of the gui width; a width of 400 gives 60.0.
     */
    static float jadeHorizontalTranslation(int guiWidth) {
        return guiWidth * 0.3f / 2.0f;
    }

    private static boolean isDayClock(RenderGuiLayerEvent event) {
        return event.getName().getNamespace().equals(DAY_CLOCK_NAMESPACE)
                && event.getName().getPath().equals(DAY_CLOCK_PATH);
    }

    /**
     * Resets all three HUD states and every loot-key flag, so nothing queued or latched carries
     * over to the next connection.
     */
    @SubscribeEvent
    public static void clearRadarOnLogout(
            ClientPlayerNetworkEvent.LoggingOut event) {
        ClientRadarState.reset();
        ClientPoiTierHudState.reset();
        ClientTraderHatchReplyState.reset();
        lootSearchQueued = false;
        queuedSearchInput = null;
        suppressConflictingInventoryClick = false;
        lootCloseHeld = false;
    }

    @SubscribeEvent
    public static void beginNewWorldTimeline(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != 1
                || !(event.getScreen() instanceof CreateWorldScreen)) {
            return;
        }
        // Detect the Create button by its position and its vanilla label.
        String createLabel = Component.translatable("selectWorld.create").getString();
        // Only AbstractWidget children are checked. The label is translated at click time, so the
        // comparison follows the current language.
        boolean onCreateButton = event.getScreen().children().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .anyMatch(widget -> widget.active
                        && widget.visible
                        && widget.isMouseOver(event.getMouseX(), event.getMouseY())
                        && widget.getMessage().getString().equals(createLabel));
        if (onCreateButton) {
            NewWorldCreationClientTrace.begin();
        }
    }

    @SubscribeEvent
    public static void renderNewWorldProgress(ScreenEvent.Render.Post event) {
        if (!NewWorldCreationClientTrace.active()) {
            return;
        }
        NewWorldLoadingStatus.Snapshot snapshot =
                NewWorldLoadingStatus.snapshot();
        if (!snapshot.active()
                || snapshot.phase() == NewWorldLoadingStatus.Phase.IDLE) {
            return;
        }
        // A start time of 0 counts as unknown and shows 0 ms; Math.max keeps the elapsed time from
        // going negative.
        long elapsedMillis = snapshot.sessionStartedNanos() == 0L
                ? 0L
                : Math.max(0L, (System.nanoTime()
                        - snapshot.sessionStartedNanos()) / 1_000_000L);
        String[] spinner = {"|", "/", "-", "\\"};
        // The spinner frame advances every 160 ms; at 500 ms the index is 500 / 160 = 3, giving
        // the backslash frame.
        MutableComponent status = Component.literal(spinner[(int)
                ((elapsedMillis / 160L) % spinner.length)]
                + "  " + snapshot.detail()
                + "  " + snapshot.percent() + "%"
                + "  " + (elapsedMillis / 1000L) + "s");
        // The text is centred horizontally and placed 28 above the bottom edge, but never above y
        // = 8.
        int x = (event.getGuiGraphics().guiWidth()
                - Minecraft.getInstance().font.width(status)) / 2;
        int y = Math.max(8, event.getGuiGraphics().guiHeight() - 28);
        event.getGuiGraphics().fill(x - 8, y - 5,
                x + Minecraft.getInstance().font.width(status) + 8, y + 14,
                0xB010151B);
        int barWidth = Minecraft.getInstance().font.width(status) + 16;
        // The top bar grows in proportion to percent and is at least 1 pixel wide; with barWidth
        // 116 and percent 50, it fills 58.
        int filled = Math.max(1, (barWidth * snapshot.percent()) / 100);
        event.getGuiGraphics().fill(x - 8, y - 5, x - 8 + filled, y - 3,
                0xFFF07824);
        // The bottom sweep is one fifth of the bar, clamped to 8..28, and moves back and forth one
        // pixel every 12 ms. With barWidth 116, the sweep is 23 wide with a range of 93; at 1500
        // ms the offset is 125 % 186 = 125, which is above 93, so it reflects to 186 - 125 = 61.
        int sweepWidth = Math.max(8, Math.min(28, barWidth / 5));
        int sweepRange = Math.max(1, barWidth - sweepWidth);
        int offset = (int) ((elapsedMillis / 12L) % (sweepRange * 2L));
        if (offset > sweepRange) {
            offset = sweepRange * 2 - offset;
        }
        event.getGuiGraphics().fill(x - 8 + offset, y + 12,
                x - 8 + offset + sweepWidth, y + 14, 0xFFF6A24E);
        event.getGuiGraphics().text(Minecraft.getInstance().font, status,
                x, y, 0xFFF4F1EA, true);
    }

    @SubscribeEvent
    public static void reportRenderedBootMenu(RenderFrameEvent.Post event) {
        // Only the boot smoke run, enabled by a system property, watches the
        // menu render and stops the client.
        if (!Boolean.getBoolean(BOOT_SMOKE_EXIT_PROPERTY)) {
            bootMenuRendered = false;
            bootMenuStableFrames = 0;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (ClientApi.getOverlay(minecraft) != null) {
            bootMenuStableFrames = 0;
            return;
        }
        Screen current = ClientApi.screen(minecraft);
        // Only the title screen and the accessibility onboarding screen count as the boot menu;
        // any other screen restarts the frame count.
        String label = current instanceof TitleScreen ? "title"
                : current instanceof AccessibilityOnboardingScreen
                        ? "accessibility_onboarding" : null;
        if (label == null) {
            bootMenuStableFrames = 0;
            return;
        }
        if (!bootMenuRendered) {
            bootMenuRendered = true;
            LOGGER.info("DTC client boot menu rendered: screen={}", label);
        }
        // The stop check uses ==, so stop() is called once, on the 120th consecutive qualifying
        // frame.
        bootMenuStableFrames++;
        if (bootMenuStableFrames == BOOT_SMOKE_STABLE_MENU_FRAMES) {
            // Only stop after the loading overlay is gone and the menu has
            // been rendered for a number of frames.
            LOGGER.info("DTC client boot menu stable: frames={}",
                    bootMenuStableFrames);
            minecraft.stop();
        }
    }

    /**
     * After every client tick, lets the trace complete if its condition holds and advances the
     * trader hatch reply state.
     */
    @SubscribeEvent
    public static void completeNewWorldTimeline(ClientTickEvent.Post ignored) {
        NewWorldCreationClientTrace.completeIfControllable();
        ClientTraderHatchReplyState.tick();
    }

    @SubscribeEvent
    public static void cancelFailedNewWorldTimeline(ScreenEvent.Opening event) {
        boolean returnedToAuthoritativeMenu = event.getNewScreen() instanceof TitleScreen
                || event.getNewScreen() instanceof SelectWorldScreen
                || event.getNewScreen() instanceof CreateWorldScreen;
        if (NewWorldCreationClientTrace.active() && returnedToAuthoritativeMenu) {
            NewWorldCreationClientTrace.cancel();
        }
    }
}
