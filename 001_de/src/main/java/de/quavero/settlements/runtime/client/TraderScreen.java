/*
 * Draws a trader container screen whose logical frame is 680 by 380 and which has four tabs:
 * buying offers, selling inventory items, missions and trade-route progression. It also has two
 * full-screen modes, one for collecting a mission reward and one for confirming that a mission is
 * abandoned. All drawing happens each frame in extractLabels, and every clickable rectangle drawn
 * there is recorded as a Hotspot. Mouse clicks, hover sounds, tooltips, narration and keyboard
 * focus all read that per-frame list. Player actions go to the server as a buy payload or as
 * numbered container button clicks, and pending flags block repeated requests. containerTick
 * clears those flags when the menu status reports the server's answer, and state changes that add
 * or remove edit boxes call rebuildWidgets so that init runs again.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.client.ClientHooks;
import de.calsator.neofab.neoforge.client.ClientTooltipFlag;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.morau.dtccore.api.ItemSearchApi;
import de.morau.dtccore.api.TierPaletteApi;
import de.quavero.settlements.runtime.client.TraderItemSymbols.Symbol;
import de.quavero.settlements.runtime.economy.MissionRewardChoiceSelection;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderRouteBicycle;
import de.quavero.settlements.runtime.economy.TraderStockCadence;
import de.quavero.settlements.runtime.network.TraderBuyPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Menu-backed market, mission, and site-route interface. */
public final class TraderScreen extends AbstractContainerScreen<TraderMenu> {
    private static final int PROGRESSION_RAIL = 0xFF716C64;
    private static final int ACCENT = 0xFFD4CAB6;
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;
    private static final int DIM = 0xFF716C64;
    private static final int ERROR = 0xFFBA5442;
    private static final int SUCCESS = 0xFF8DA870;
    private static final int NAV_GROUP_GAP = 8;
    /**
     * Spacing and column count for the category tile grid. With eight categories and four columns,
     * the tiles fill exactly two rows.
     */
    private static final int FILTER_GROUP_GAP = 3;
    private static final int FILTER_COLUMNS = 4;
    private static final int NAV_ICON_PIXELS = 16;
    private static final float ICON_HOVER_SCALE = 1.08F;
    private static final int BADGE_PLATE = 0xEE14110F;
    /**
     * The order here matters. cycleCategory steps through this array with wrap-around, and
     * renderCategories lays it out row by row. Each id is also the suffix of a translation key and
     * is compared with offer.category(). The id "all" turns category filtering off in
     * filteredOffers.
     */
    private static final String[] CATEGORIES = {"all", "food", "drink", "medicine", "tool", "weapon", "armor", "furniture"};
    /**
     * Rebuilt on every frame by hot and control, in draw order, using logical coordinates that
     * already include leftPos and topPos. Clicks, hover sounds and tooltips scan it from the end,
     * so a control drawn later wins over one drawn beneath it.
     */
    private final List<Hotspot> hotspots = new ArrayList<>();
    /**
     * Eased icon scales, keyed by strings such as "main:BUY", "category:food" or "pager:x:y".
     * Entries are kept from frame to frame so the hover growth animates, and nothing removes them.
     */
    private final Map<String, Float> iconScales = new HashMap<>();

    /**
     * Recomputed on every init from the current screen size. All frame, body and catalog geometry
     * below is read from it.
     */
    TraderScreenLayout.Layout layout;
    private Tab tab = Tab.BUY;
    private String category = "all";
    private String searchText = "";
    /**
     * Zero-based page index, shared by the buy list, the sell grid and the compact mission list.
     * Each renderer clamps it to currentPages - 1. It is reset to 0 when the tab, category, search
     * text or tier changes.
     */
    int page;
    /**
     * Index into menu.selectedOffers(), or -1 when no offer is selected. selectedOfferTier records
     * the tier the index belongs to, so renderBuy, buy and setMaximumPurchaseQuantity can drop or
     * refuse a selection made before the tier changed.
     */
    private int selectedOffer = -1;
    private int selectedOfferTier = -1;
    /**
     * Slot index into the player's non-equipment items, or -1 when nothing is selected.
     * selectedSellItem holds a copy of the stack taken at selection time. containerTick and sell
     * compare against that copy to notice that the slot's contents changed.
     */
    private int selectedSellSlot = -1;
    private ItemStack selectedSellItem = ItemStack.EMPTY;
    /**
     * Index into menu.selectedMissions(). A value of -1 shows the mission list, and any valid
     * index shows that offer's confirmation panel instead.
     */
    private int selectedMissionPreview = -1;
    /**
     * These boxes are null whenever the current tab or mode does not create them in init. Every
     * reader checks for null first.
     */
    private EditBox search;
    private EditBox purchaseQuantity;
    private EditBox saleQuantity;
    /**
     * Text mirrors of the quantity boxes. init recreates the boxes from these strings, so typed
     * quantities survive a rebuildWidgets call.
     */
    private String saleQuantityText = "1";
    /**
     * Id of the keyboard-focused target. It can be a hotspot id of the form "hot:x:y:w:h",
     * "search", "purchase_quantity", "sale_quantity", "offer_detail", "reading_detail" or empty.
     * Hotspot ids come from geometry, so focus carries across frames only while the control is
     * drawn in the same place.
     */
    private String keyboardFocus = "";
    /**
     * Set by focusControl and cleared by mouse movement or a click. While it is set, the focused
     * hotspot's tooltip is shown in place of the hover tooltip.
     */
    private boolean keyboardNavigation;
    /**
     * In the compact layout, the buy and sell tabs show either their list or their detail panel,
     * never both. This flag chooses the detail panel.
     */
    private boolean compactDetails;
    private final TraderAbandonConfirmation abandonConfirmation = new TraderAbandonConfirmation();
    /**
     * Set by containerTick once the server confirms the abandonment. It hides the active mission
     * view and makes abandonMission and confirmAbandonMission return early.
     */
    private boolean missionAbandoned;
    /**
     * renderReadingArea sets readingArea during the frame, and extractLabels resets it to null
     * first, so it is non-null only while a reading panel is on screen. The scroll offset and the
     * measured text height are both in pixels.
     */
    private TraderOfferDetailLayout.Rect readingArea;
    private int readingScroll;
    private int readingContentHeight;
    private String purchaseQuantityText = "1";
    /**
     * Scroll offset and content height of the offer detail text, in pixels. The height is measured
     * during the latest render and is used for wheel, key and drag scrolling between frames.
     */
    private int offerDetailScroll;
    private int offerDetailContentHeight;
    private boolean offerDetailFocused;
    private boolean draggingDetailScroll;
    /**
     * Rectangle of the last drawn buy or sell grid, relative to the frame. mouseScrolled uses it
     * to turn wheel movement over the grid into page changes.
     */
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    /**
     * Page count computed by the latest list render. The pager buttons and wheel paging use it as
     * the upper bound.
     */
    int currentPages = 1;
    /**
     * Set by claim and cleared by containerTick when the status becomes MISSION_REWARDED or
     * MISSION_UNAVAILABLE. While set, reward buttons are disabled and show the pending reason.
     */
    boolean pendingRewardClaim;
    /**
     * Keeps the first picked reward index between clicks when the mission allows two picks.
     */
    final MissionRewardChoiceSelection rewardSelection = new MissionRewardChoiceSelection();
    /**
     * Set once the server reports MISSION_REWARDED. It makes hasRewardToClaim false and ends
     * reward mode even while the menu data still shows the REWARD_AVAILABLE phase.
     */
    private boolean rewardAccepted;
    private boolean pendingMissionSelection;
    private boolean pendingRouteClaim;
    /**
     * Starts at -1 so the first containerTick runs the tier-change reset once.
     */
    private int lastSelectedTier = -1;
    /**
     * Key of the control under the pointer in the previous frame, used to play the hover tick only
     * when the pointer reaches a new control. The narration field holds that control's narration
     * text, or null.
     */
    private String lastHoveredHotspot = "";
    private Component hoveredControlNarration;

    public TraderScreen(TraderMenu menu, Inventory inventory, Component title) {
        // The logical frame is 680 by 380. The layout may scale it down to fit smaller screens.
        super(menu, inventory, title, 680, 380);
        // Moves the default title and inventory labels to y = 10000, so they land outside the
        // frame and are not seen. The header is drawn by renderHeader.
        inventoryLabelY = 10_000;
        titleLabelY = 10_000;
    }

    @Override
    protected void init() {
        // Recomputed on each init, so a resize picks up the new dimensions before any widget is
        // positioned.
        layout = TraderScreenLayout.forScreen(width, height);
        super.init();
        // In the scaled layout the frame origin is set to zero, because extractBackground and
        // extractRenderState apply the viewport offset and scale through the pose stack.
        if (layout.scaled()) { leftPos = 0; topPos = 0; }
        // Per-build state is reset here. The editors start as null so that a tab without them
        // leaves the null fields which renderEditors, focusTargets and currentFocus check for.
        hotspots.clear();
        keyboardFocus = "";
        keyboardNavigation = false;
        offerDetailFocused = false;
        draggingDetailScroll = false;
        search = null;
        purchaseQuantity = null;
        saleQuantity = null;
        // The search box and the purchase quantity box exist only on the buy tab, outside reward
        // mode and while no abandon prompt is shown.
        if (tab == Tab.BUY && !rewardMode() && !abandonConfirmation.visible()) {
            // The search box starts 25 pixels into the catalog column so that the magnifier icon,
            // which renderSearchField draws at x + 7, stays clear of the text. It is 31 pixels
            // narrower than the column to match.
            search = new EditBox(font, leftPos + layout.centerX() + 25, topPos + searchY(), layout.catalogWidth() - 31, 16, MissionBriefingPresentation.text("gui.b7_settlements.trader.search"));
            search.setBordered(false);
            search.setTextColor(TEXT);
            search.setMaxLength(80);
            search.setHint(MissionBriefingPresentation.text("gui.b7_settlements.trader.search"));
            search.setValue(searchText);
            // Typing changes the filtered index list, so the page returns to the first one and the
            // selection is dropped, because the old index may no longer be in the list.
            search.setResponder(value -> {
                searchText = value;
                page = 0;
                selectOffer(-1);
            });
            addWidget(search);
            // In the compact layout the search box is hidden while the detail panel replaces the
            // list.
            search.visible = !layout.compact() || !compactDetails;
            TraderOfferDetailLayout.Rect quantity = TraderOfferDetailLayout.of(layout).quantity();
            // The box is inset 5 pixels into the quantity rectangle of TraderOfferDetailLayout,
            // which is the same rectangle that renderOfferDetail draws as a slot behind it.
            purchaseQuantity = new NumericEditBox(font, leftPos + quantity.x() + 5, topPos + quantity.y() + 5,
                    quantity.width() - 10, quantity.height() - 7,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"));
            purchaseQuantity.setBordered(false);
            purchaseQuantity.setTextColor(TEXT);
            // Three characters allow at most 999. NumericEditBox restricts the input to digits.
            purchaseQuantity.setMaxLength(3);
            purchaseQuantity.setValue(purchaseQuantityText);
            purchaseQuantity.setResponder(value -> purchaseQuantityText = value);
            // Visible only when an offer is selected and the detail panel is on screen, meaning
            // the wide layout or compact details.
            purchaseQuantity.visible = selectedOffer >= 0 && (!layout.compact() || compactDetails);
            addWidget(purchaseQuantity);
        }
        // The sale box reuses the detail layout's quantity rectangle, because the sell detail
        // panel shares its geometry with the buy panel.
        if (tab == Tab.SELL && !rewardMode() && !abandonConfirmation.visible()) {
            TraderOfferDetailLayout.Rect quantity = TraderOfferDetailLayout.of(layout).quantity();
            saleQuantity = new NumericEditBox(font, leftPos + quantity.x() + 5, topPos + quantity.y() + 5,
                    quantity.width() - 10, quantity.height() - 7,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"));
            saleQuantity.setBordered(false);
            saleQuantity.setTextColor(TEXT);
            saleQuantity.setMaxLength(3);
            saleQuantity.setValue(saleQuantityText);
            saleQuantity.setResponder(value -> saleQuantityText = value);
            saleQuantity.visible = selectedSellSlot >= 0 && (!layout.compact() || compactDetails);
            addWidget(saleQuantity);
        }
    }

    @Override
    protected void repositionElements() { rebuildWidgets(); }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // In the scaled layout the background is drawn under the same translate and scale as the
        // contents, so both stay aligned. The finally block pops the matrix even if drawing
        // throws.
        if (layout.scaled()) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(layout.viewportLeft(), layout.viewportTop());
            graphics.pose().scale(layout.scale(), layout.scale());
            try { drawBackground(graphics); } finally { graphics.pose().popMatrix(); }
        } else {
            drawBackground(graphics);
        }
    }

    private void drawBackground(GuiGraphicsExtractor graphics) {
        TraderUiTheme.drawSurface(graphics, leftPos, topPos, layout.width(), layout.height());
        // The header band is 19 pixels tall in the compact layout and 43 otherwise.
        // drawSurfaceDetail below uses the same heights.
        TraderUiTheme.drawHeader(graphics, leftPos + 3, topPos + 3, layout.width() - 6, layout.compact() ? 19 : 43);
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + tabsY() - 1, layout.width() - 6, 23, true);
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + layout.bodyY(), layout.width() - 6, layout.bodyHeight());
        // The footer strip starts 22 pixels above the bottom edge, and renderStatus writes its
        // line inside it.
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + layout.height() - 22, layout.width() - 6, 19, true);
        TraderUiTheme.drawSurfaceDetail(graphics, leftPos + 3, topPos + 3, layout.width() - 6, layout.compact() ? 19 : 43);
        TraderUiTheme.drawDivider(graphics, leftPos + 5, topPos + tabsY() - 3, layout.width() - 10);
        TraderUiTheme.drawDivider(graphics, leftPos + 5, topPos + layout.bodyY() - 2, layout.width() - 10);
        TraderUiTheme.drawModernFrame(graphics, leftPos, topPos, layout.width(), layout.height());
    }
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Unscaled screens use the default path. In the scaled path, contents and the carried item
        // are drawn inside the transform with logical mouse coordinates, while tooltips are drawn
        // outside it with the raw mouse position. For that reason every queued tooltip converts
        // its anchor with presentationMouseX and presentationMouseY.
        if (!layout.scaled()) { super.extractRenderState(graphics, mouseX, mouseY, partialTick); return; }
        graphics.pose().pushMatrix();
        graphics.pose().translate(layout.viewportLeft(), layout.viewportTop());
        graphics.pose().scale(layout.scale(), layout.scale());
        try {
            super.extractContents(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY), partialTick);
            super.extractCarriedItem(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY));
        } finally { graphics.pose().popMatrix(); }
        super.extractTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Hitboxes and the reading area are cleared before anything registers new ones. A click
        // therefore acts on exactly what was drawn in the last frame.
        hotspots.clear();
        readingArea = null;
        // The abandon prompt replaces the header, the tabs and the body. Only the status line,
        // focus ring, hover sound and tooltip still run.
        if (abandonConfirmation.visible()) {
            renderAbandonConfirmation(graphics, mouseX, mouseY);
            renderStatus(graphics);
            renderKeyboardFocus(graphics);
            updateHoverSound(mouseX, mouseY);
            renderHotspotTooltip(graphics, mouseX, mouseY);
            return;
        }
        renderHeader(graphics, mouseX, mouseY);
        // Reward mode keeps the header but replaces the tabs and the tab body until the reward is
        // claimed.
        if (rewardMode()) {
            renderRewardCollection(graphics, mouseX, mouseY, menu.opening().activeMission());
            renderStatus(graphics);
            renderKeyboardFocus(graphics);
            updateHoverSound(mouseX, mouseY);
            renderHotspotTooltip(graphics, mouseX, mouseY);
            return;
        }
        renderTabs(graphics, mouseX, mouseY);
        switch (tab) {
            case BUY -> renderBuy(graphics, mouseX, mouseY);
            case SELL -> renderSell(graphics, mouseX, mouseY);
            case MISSIONS -> renderMissions(graphics, mouseX, mouseY);
            case ROUTE -> renderRoute(graphics, mouseX, mouseY);
        }
        // Status, editors, focus ring, hover sound and tooltip run after the tab body because they
        // need every hotspot of this frame to be registered already.
        renderStatus(graphics);
        renderEditors(graphics, mouseX, mouseY);
        renderKeyboardFocus(graphics);
        updateHoverSound(mouseX, mouseY);
        renderHotspotTooltip(graphics, mouseX, mouseY);
    }
    private void renderEditors(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.pose().pushMatrix();
        // Labels are drawn relative to the frame origin, while the edit boxes hold absolute
        // positions. Translating back by leftPos and topPos lets them render at their own
        // coordinates.
        graphics.pose().translate(-leftPos, -topPos);
        try {
            if (search != null && search.visible) search.extractRenderState(graphics, mouseX, mouseY, 0);
            if (purchaseQuantity != null && purchaseQuantity.visible) purchaseQuantity.extractRenderState(graphics, mouseX, mouseY, 0);
            if (saleQuantity != null && saleQuantity.visible) saleQuantity.extractRenderState(graphics, mouseX, mouseY, 0);
        } finally { graphics.pose().popMatrix(); }
    }

    private void queueControlTooltip(GuiGraphicsExtractor graphics, Component text, int mouseX, int mouseY) {
        // Tooltip text is wrapped to at most 320 pixels, to the screen width minus 16 on narrow
        // screens, and to at least 1 pixel.
        graphics.setTooltipForNextFrame(font, font.split(text, Math.max(1, Math.min(320, width - 16))), mouseX, mouseY);
    }

    private void updateHoverSound(int mouseX, int mouseY) {
        String key = "";
        Component narration = null;
        // Scans from the topmost hotspot down and stops at the first enabled one under the
        // pointer. Disabled hotspots are skipped, so an enabled one beneath them can match. A
        // SELECTION hotspot stops the scan but leaves the key empty, so it gives no sound and no
        // narration.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (!hotspot.enabled || !hotspot.contains(mouseX, mouseY)) continue;
            if (hotspot.feedback == HotspotFeedback.CONTROL) {
                // The key combines position and tooltip text. Moving between two controls with the
                // same label at different places still counts as a change and plays a tick.
                key = hotspot.x + ":" + hotspot.y + ":" + hotspot.tooltip.getString();
                narration = Component.translatable("gui.b7_settlements.trader.control_narration", hotspot.tooltip);
            }
            break;
        }
        if (!key.isEmpty() && !key.equals(lastHoveredHotspot)) TraderUiSounds.playHoverTick();
        lastHoveredHotspot = key;
        hoveredControlNarration = narration;
    }

    @Override
    protected void updateNarrationState(NarrationElementOutput output) {
        super.updateNarrationState(output);
        // Adds the hovered control and the keyboard-focused control as hints. The two can be
        // different controls, and both are narrated.
        if (hoveredControlNarration != null) output.add(NarratedElementType.HINT, hoveredControlNarration);
        Hotspot keyboardHotspot = focusedHotspot();
        if (keyboardHotspot != null) output.add(NarratedElementType.HINT, keyboardHotspot.tooltip);
    }

    private void renderHotspotTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // While keyboard navigation is active, renderKeyboardFocus queues the focused control's
        // tooltip, so the hover tooltip is skipped to avoid showing two.
        if (keyboardNavigation && focusedHotspot() != null) return;
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            // Offer rows on the buy tab are SELECTION hotspots and show no hover tooltip here. The
            // scan continues to any control drawn beneath them.
            if (!hotspot.contains(mouseX, mouseY) || hotspot.tooltip == null
                    || tab == Tab.BUY && hotspot.feedback == HotspotFeedback.SELECTION) continue;
            queueControlTooltip(graphics, hotspot.tooltip, presentationMouseX(mouseX), presentationMouseY(mouseY));
            return;
        }
    }

    /**
     * Recomputed on every call from the menu's active mission, the status and the rewardAccepted
     * flag, so it changes as soon as the server's data does.
     */
    private boolean rewardMode() { return hasRewardToClaim(menu.opening().activeMission(), menu.status(), rewardAccepted); }
    private int tabsY() { return layout.compact() ? 24 : 50; }
    /**
     * The search field sits 25 pixels below the body top in the compact layout, below the single
     * category row, and 55 pixels below it otherwise, under the two rows of category tiles.
     */
    private int searchY() { return layout.bodyY() + (layout.compact() ? 25 : 55); }

    private void renderCompactHeader(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The trader name gets the frame width minus 190 pixels, which leaves the right side for
        // the balance, the tier label and the two arrow buttons.
        graphics.text(font, fittedHeading(menu.opening().traderName(), layout.width() - 190), 8, 8, TEXT, false);
        String balance = TraderCurrencyFormat.text(menu.money());
        graphics.text(font, fittedHeading(balance, 95), layout.width() - 178, 8, ACCENT, false);
        graphics.text(font, MissionBriefingPresentation.stufe("T" + menu.selectedTier()),
                layout.width() - MissionBriefingPresentation.kopfStufeX(), 8, tierColor(menu.selectedTier()), false);
        // The tier arrows are enabled only inside 1 to highestUnlockedTier. previousTier and
        // nextTier send the change to the server instead of changing the tier locally.
        compactIconButton(graphics, mouseX, mouseY, layout.width() - 41, 5, DtcPixelIcons.Icon.LEFT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_tier"), this::previousTier,
                menu.selectedTier() > 1);
        compactIconButton(graphics, mouseX, mouseY, layout.width() - 23, 5, DtcPixelIcons.Icon.RIGHT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.next_tier"), this::nextTier,
                menu.selectedTier() < menu.opening().highestUnlockedTier());
    }

    private void renderCompactCategories(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = layout.centerX();
        int y = layout.bodyY() + 2;
        int width = layout.catalogWidth();
        String key = "gui.b7_settlements.trader.category." + category;
        Symbol categorySymbol = TraderItemSymbols.category(category);
        // Draws the category's item symbol first and falls back to the pixel icon when
        // TraderItemSymbols.draw reports that it drew nothing. Other icon drawing in this class
        // uses the same pattern.
        if (!TraderItemSymbols.draw(graphics, categorySymbol, x + 37, y + 9, 16))
            DtcPixelIcons.drawCenteredDetailed(graphics, categorySymbol.fallback(), x + 37, y + 9, 2, TEXT);
        graphics.text(font, fittedHeading(MissionBriefingPresentation.text(key).getString(), width - 98), x + 49, y + 5, TEXT, false);
        iconButton(graphics, mouseX, mouseY, x, y, 24, 18, DtcPixelIcons.Icon.LEFT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_category"),
                () -> cycleCategory(-1), true);
        iconButton(graphics, mouseX, mouseY, x + width - 24, y, 24, 18, DtcPixelIcons.Icon.RIGHT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.next_category"),
                () -> cycleCategory(1), true);
    }

    private void cycleCategory(int delta) {
        int current = Arrays.asList(CATEGORIES).indexOf(category);
        // floorMod wraps in both directions. For example, "all" is at index 0, and a delta of -1
        // gives floorMod(-1, 8) = 7, which is "furniture". Then, as with a category tile click,
        // the page resets and the selection clears.
        category = CATEGORIES[Math.floorMod(current + delta, CATEGORIES.length)];
        page = 0;
        selectOffer(-1);
    }

    private void renderCompactBack(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        actionButton(graphics, mouseX, mouseY, layout.width() - 72, layout.bodyY() + 6, 57, 17,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.back_to_list"),
                () -> { compactDetails = false; rebuildWidgets(); }, true);
    }

    private Component availabilityReason(TraderActionAvailability.Result result) {
        // Returns null for AVAILABLE, so the button tooltip shows only its label. The other
        // reasons carry the blocking amount, such as the stock level or a formatted price, into
        // the message.
        return switch (result.reason()) {
            case AVAILABLE -> null;
            case SELECT_ITEM -> MissionBriefingPresentation.text("gui.b7_settlements.trader.reason.select_item");
            case INVALID_QUANTITY -> Component.translatable("gui.b7_settlements.trader.reason.quantity", result.amount());
            case UNAVAILABLE -> MissionBriefingPresentation.text("gui.b7_settlements.trader.reason.unavailable");
            case STOCK -> Component.translatable("gui.b7_settlements.trader.reason.stock", result.amount());
            case MONEY -> Component.translatable("gui.b7_settlements.trader.reason.money",
                    TraderCurrencyFormat.amount(result.amount()));
        };
    }

    private List<TraderFocusNavigation.Target> focusTargets() {
        // Focus targets are the hotspots, the visible and active editors, the offer detail text
        // and the reading area, all in absolute logical coordinates. Sorting by y and then x gives
        // tab and arrow navigation a top-to-bottom, left-to-right order.
        List<TraderFocusNavigation.Target> targets = new ArrayList<>();
        for (Hotspot hotspot : hotspots)
            targets.add(new TraderFocusNavigation.Target(hotspot.id(), hotspot.x, hotspot.y, hotspot.width, hotspot.height));
        addEditorTarget(targets, search, "search");
        addEditorTarget(targets, purchaseQuantity, "purchase_quantity");
        addEditorTarget(targets, saleQuantity, "sale_quantity");
        // The offer detail text becomes focusable only when it is actually on screen: buy tab, an
        // offer selected, no abandon prompt, and wide layout or compact details.
        if (!abandonConfirmation.visible() && tab == Tab.BUY && selectedOffer >= 0
                && (!layout.compact() || compactDetails)) {
            TraderOfferDetailLayout.Rect content = TraderOfferDetailLayout.of(layout).content();
            targets.add(new TraderFocusNavigation.Target("offer_detail", leftPos + content.x(), topPos + content.y(),
                    content.width(), content.height()));
        }
        if (readingArea != null) targets.add(new TraderFocusNavigation.Target("reading_detail",
                leftPos + readingArea.x(), topPos + readingArea.y(), readingArea.width(), readingArea.height()));
        targets.sort(Comparator.comparingInt(TraderFocusNavigation.Target::y)
                .thenComparingInt(TraderFocusNavigation.Target::x));
        return targets;
    }

    private void addEditorTarget(List<TraderFocusNavigation.Target> targets, EditBox editor, String id) {
        // Hidden or inactive editors are left out. For example, the purchase box becomes inactive
        // when nothing can be bought, so focus skips it.
        if (editor == null || !editor.visible || !editor.active) return;
        targets.add(new TraderFocusNavigation.Target(id, editor.getX(), editor.getY(), editor.getWidth(), editor.getHeight()));
    }

    private String currentFocus() {
        // A focused editor takes precedence over the stored id, because mouseClicked clears
        // keyboardFocus before the editor receives focus through the default click handling.
        if (search != null && search.isFocused()) return "search";
        if (purchaseQuantity != null && purchaseQuantity.isFocused()) return "purchase_quantity";
        if (saleQuantity != null && saleQuantity.isFocused()) return "sale_quantity";
        return keyboardFocus;
    }

    private void focusControl(String id) {
        keyboardNavigation = true;
        // The offer detail flag follows the chosen id, so arrow keys scroll the detail text only
        // while it has focus.
        offerDetailFocused = id.equals("offer_detail");
        keyboardFocus = id;
        // Passing null for any non-editor id removes focus from whichever edit box had it, so
        // typing stops going into that box.
        setFocused(switch (id) {
            case "search" -> search;
            case "purchase_quantity" -> purchaseQuantity;
            case "sale_quantity" -> saleQuantity;
            default -> null;
        });
    }

    private Hotspot focusedHotspot() {
        // Returns null when focus is on an editor, a detail area, nothing at all, or a hotspot id
        // that was not drawn in this frame.
        for (Hotspot hotspot : hotspots) if (hotspot.id().equals(keyboardFocus)) return hotspot;
        return null;
    }

    private void renderKeyboardFocus(GuiGraphicsExtractor graphics) {
        // The two detail areas use frame-relative rectangles, so their focus ring is drawn
        // directly. Hotspots use absolute coordinates, so leftPos and topPos are subtracted below.
        if (keyboardFocus.equals("offer_detail") || keyboardFocus.equals("reading_detail")) {
            TraderOfferDetailLayout.Rect focused = keyboardFocus.equals("offer_detail")
                    ? TraderOfferDetailLayout.of(layout).content() : readingArea;
            if (focused != null) TraderUiTheme.drawFocus(graphics, focused.x(), focused.y(), focused.width(), focused.height());
            return;
        }
        Hotspot hotspot = focusedHotspot();
        if (hotspot == null) return;
        TraderUiTheme.drawFocus(graphics, hotspot.x - leftPos, hotspot.y - topPos, hotspot.width, hotspot.height);
        // During keyboard navigation, the focused control's tooltip is anchored under its
        // horizontal center and converted for the scaled viewport.
        if (keyboardNavigation && hotspot.tooltip != null)
            queueControlTooltip(graphics, hotspot.tooltip, presentationMouseX(hotspot.x + hotspot.width / 2.0),
                    presentationMouseY(hotspot.y + hotspot.height));
    }

    private void renderAbandonConfirmation(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        TraderMenuData.ActiveMissionView mission = menu.opening().activeMission();
        // Without an active mission there is nothing to confirm, so nothing is drawn for the body.
        if (mission == null) return;
        int x = 12;
        int y = 12;
        int width = layout.width() - 24;
        int height = layout.height() - 42;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        Component target = MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.mission." + mission.type().toLowerCase(Locale.ROOT))
                .append(" - ").append(MissionBriefingPresentation.poiName(mission.poiName()));
        // The body text is the abandon question followed by either the pending notice or the
        // consequence text, depending on whether the request has already been sent.
        renderReadingArea(graphics, Component.translatable("gui.b7_settlements.trader.abandon_question", target)
                .copy().append("\n\n").append(MissionBriefingPresentation.text(abandonConfirmation.pending()
                ? "gui.b7_settlements.trader.abandon_pending"
                : "gui.b7_settlements.trader.abandon_consequence")), x + 10, y + 10, width - 24, height - 48);
        int buttonWidth = (width - 30) / 2;
        int buttonY = y + height - 30;
        // The keep button closes the prompt through abandonConfirmation.keep and rebuilds the
        // widgets. Both buttons are disabled while the request is pending.
        actionButton(graphics, mouseX, mouseY, x + 10, buttonY, buttonWidth, 22,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_keep"), () -> {
                    abandonConfirmation.keep();
                    rebuildWidgets();
                }, !abandonConfirmation.pending());
        // This runs after the keep button is registered and before the abandon button, so on an
        // empty focus the first hotspot is the keep button, and keyboard activation defaults to
        // the harmless choice.
        if (keyboardFocus.isEmpty() && !hotspots.isEmpty()) keyboardFocus = hotspots.get(0).id();
        dangerButton(graphics, mouseX, mouseY, x + width - buttonWidth - 10, buttonY, buttonWidth, 22,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"),
                this::confirmAbandonMission, !abandonConfirmation.pending());
    }

    static boolean hasRewardToClaim(TraderMenuData.ActiveMissionView mission,
            TraderMenu.Status status, boolean optimisticallyAccepted) {
        // Reward mode needs a mission in the REWARD_AVAILABLE phase with exactly five item
        // choices. It ends when the status is MISSION_REWARDED or the reward is already accepted
        // locally. A reward with four choices, for example, is shown on the missions tab instead.
        return mission != null && mission.phase().equals("REWARD_AVAILABLE") && mission.itemChoices().size() == 5
                && status != TraderMenu.Status.MISSION_REWARDED && !optimisticallyAccepted;
    }

    private void renderHeader(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (layout.compact()) { renderCompactHeader(graphics, mouseX, mouseY); return; }
        // The wide header has three bands: the identity text within 196 pixels at x = 8, the
        // finance plate from x = 216 for 192 pixels, and the route plate from x = 418 to 8 pixels
        // before the right edge.
        int identityWidth = 196;
        String compactName = fitPixels(menu.opening().traderName(), identityWidth);
        graphics.text(font, TraderFrontendAssets.heading(Component.literal(compactName)), 8, 7, TEXT, false);
        Component specialization = MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.specialization." + menu.opening().specialization());
        graphics.text(font, TraderFrontendAssets.body(
                Component.literal(fitPixels(specialization.getString(), identityWidth))), 8, 21, MUTED, false);
        int financeX = 216;
        int financeWidth = 192;
        TraderUiTheme.drawMetricPlate(graphics, financeX, 5, financeWidth, 34, true);
        // The money symbol is centered at x + 16. The pixel fallback is positioned by its top-left
        // corner, which is why it uses different offsets.
        if (!TraderItemSymbols.draw(graphics, Symbol.MONEY, financeX + 16, 21, 16))
            DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.MONEY, financeX + 8, 13, 2, ACCENT);
        Component balance = Component.translatable("gui.b7_settlements.trader.balance",
                TraderCurrencyFormat.amount(menu.money()));
        graphics.text(font, TraderFrontendAssets.heading(
                Component.literal(fitPixels(balance.getString(), financeWidth - 38))), financeX + 30, 9, TEXT, false);
        // The day text and the clock are joined into one literal. The clock comes from dayTime
        // through clock().
        MutableComponent day = Component.literal(Component.translatable("gui.b7_settlements.trader.day_short",
                menu.worldDay()).getString() + "  " + clock(menu.dayTime()));
        graphics.text(font, TraderFrontendAssets.body(day), financeX + 30, 23, MUTED, false);

        int routeX = 418;
        int routeWidth = layout.width() - routeX - 8;
        TraderUiTheme.drawMetricPlate(graphics, routeX, 5, routeWidth, 34, false);
        // Restock falls on the first day of the next stock period. For example, stockEpoch 2 with
        // 3 days per period gives (2 + 1) * 3 + 1 = 10. The arithmetic is done in long and then
        // narrowed to int.
        int restockDay = (int) ((menu.opening().stockEpoch() + 1L) * TraderStockCadence.daysPerPeriod() + 1L);
        headerMetric(graphics, Symbol.RESTOCK, Component.translatable("gui.b7_settlements.trader.restock_compact",
                countdown(restockDay, menu.worldDay(), menu.dayTime())), routeX + 8, 9, routeWidth - 16, ACCENT);
        headerMetric(graphics, Symbol.TIER, Component.translatable("gui.b7_settlements.trader.tier_compact",
                menu.selectedTier()), routeX + 8, 23, routeWidth - 52, tierColor(menu.selectedTier()));
        // The tier arrows are drawn only when more than one tier is unlocked. With a single tier
        // there is nothing to switch to.
        if (menu.opening().highestUnlockedTier() > 1) {
            int previousX = routeX + routeWidth - 34;
            int nextX = routeX + routeWidth - 17;
            compactIconButton(graphics, mouseX, mouseY, previousX, 20, DtcPixelIcons.Icon.LEFT,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_tier"),
                    this::previousTier, menu.selectedTier() > 1);
            compactIconButton(graphics, mouseX, mouseY, nextX, 20, DtcPixelIcons.Icon.RIGHT,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.next_tier"),
                    this::nextTier, menu.selectedTier() < menu.opening().highestUnlockedTier());
        }
    }

    private void headerMetric(GuiGraphicsExtractor graphics, DtcPixelIcons.Icon icon, Component text,
            int x, int y, int width, int color) {
        DtcPixelIcons.draw(graphics, icon, x, y, 1, color);
        headerMetricText(graphics, text, x, y, width, color);
    }

    private void headerMetric(GuiGraphicsExtractor graphics, Symbol symbol, Component text,
            int x, int y, int width, int color) {
        TraderItemSymbols.drawSmall(graphics, symbol, x, y, color);
        headerMetricText(graphics, text, x, y, width, color);
    }

    private void headerMetricText(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        // The text starts 11 pixels right of the icon and is fitted to the remaining width, with a
        // floor of 8 pixels.
        graphics.text(font, TraderFrontendAssets.body(Component.literal(fitPixels(text.getString(), Math.max(8, width - 11)))),
                x + 11, y, color, false);
    }

    private void renderTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int y = tabsY();
        // The tab strip leaves 8 pixels on each side. The buy and sell group gets 56% of the rest,
        // and the missions and route group gets the remainder.
        int availableWidth = layout.width() - 8 - 8;
        int stockGroupWidth = availableWidth * 56 / 100;
        int progressionGroupWidth = availableWidth - stockGroupWidth;
        int x = 4;
        Tab[] tabValues = Tab.values();
        for (int index = 0; index < tabValues.length; index++) {
            Tab candidate = tabValues[index];
            // Each group is halved, and the second tab takes the odd pixel. For a width of 680:
            // 664 available, stock group 371 split 185 and 186, progression group 293 split 146
            // and 147. Each tab is drawn 1 pixel narrower to leave a seam. This depends on the
            // first two Tab constants being the trade tabs.
            int groupWidth = index < 2 ? stockGroupWidth : progressionGroupWidth;
            int first = groupWidth / 2;
            int tabWidth = index % 2 == 0 ? first : groupWidth - first;
            int drawnWidth = tabWidth - 1;
            boolean hovered = hover(x, y, drawnWidth, 22, mouseX, mouseY);
            TraderControlSkin.draw(graphics, x, y, drawnWidth, 22,
                    index < 2 ? TraderControlSkin.Role.TRADE_TAB : TraderControlSkin.Role.PROGRESSION_TAB,
                    hovered, tab == candidate, true);
            String label = MissionBriefingPresentation.text(candidate.key).getString();
            int iconSize = 16;
            int iconGap = 5;
            Component fittedLabel = fittedHeading(label, drawnWidth - iconSize - iconGap - 14);
            int labelWidth = font.width(fittedLabel);
            // Centers the icon and the label together inside the tab, with at least 7 pixels of
            // left inset when the label fills the space.
            int contentX = x + Math.max(7, (drawnWidth - iconSize - iconGap - labelWidth) / 2);
            drawAnimatedIcon(graphics, "main:" + candidate.name(), candidate.icon, candidate.symbol,
                    contentX + iconSize / 2, y + 11, 2, 18, 18, hovered,
                    tab == candidate || hovered ? ACCENT : TEXT);
            graphics.text(font, fittedLabel, contentX + iconSize + iconGap, y + 7,
                    tab == candidate || hovered ? TEXT : MUTED, false);
            control(x, y, drawnWidth, 22, () -> selectTab(candidate), MissionBriefingPresentation.text(candidate.key), true);
            x += tabWidth;
            // After the second tab, a thin divider is drawn and 8 pixels are added, which
            // separates the trade tabs from the progression tabs.
            if (index == 1) {
                graphics.fill(x + 1, y + 4, x + 3, y + 18, DIM);
                x += 8;
            }
        }
    }
    private void renderBuy(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<Integer> offers = filteredOffers();
        // The selection is dropped when the current filter hides it or when the tier changed since
        // it was made, so a stale index never reaches the detail panel.
        if (!offers.contains(selectedOffer) || selectedOfferTier != menu.selectedTier()) selectOffer(-1);
        // In the compact layout with details open, only the detail panel is drawn. The list,
        // categories and pager are skipped.
        if (layout.compact() && compactDetails) {
            renderOfferDetail(graphics, mouseX, mouseY);
            return;
        }
        int x = layout.centerX();
        int y = layout.bodyY();
        int width = layout.catalogWidth();
        if (layout.compact()) renderCompactCategories(graphics, mouseX, mouseY);
        else renderCategories(graphics, mouseX, mouseY, x, y + 4, width);
        renderSearchField(graphics, x, searchY(), width);

        // The grid rectangle is stored for mouseScrolled. The grid starts 46 pixels into the body
        // in the compact layout and 76 pixels otherwise, and it reserves room below for the pager.
        gridX = x;
        gridY = y + (layout.compact() ? 46 : 76);
        gridWidth = width;
        gridHeight = layout.bodyHeight() - (layout.compact() ? 66 : 100);
        int rowHeight = 25;
        // Rows are 25 pixels apart and at least one is shown. For example, a grid height of 200
        // gives 8 rows, and 19 offers need (19 + 7) / 8 = 3 pages.
        int rows = Math.max(1, gridHeight / rowHeight);
        currentPages = Math.max(1, (offers.size() + rows - 1) / rows);
        // Clamped because the filtered list may have shrunk since the page was chosen. An empty
        // list still has one page, so the page becomes 0.
        page = Math.min(page, currentPages - 1);
        int offset = page * rows;
        for (int row = 0; row < rows && offset + row < offers.size(); row++) {
            renderOfferRow(graphics, mouseX, mouseY, offers.get(offset + row), gridX, gridY + row * rowHeight, gridWidth, rowHeight - 2);
        }
        if (offers.isEmpty()) {
            graphics.textWithWordWrap(font, MissionBriefingPresentation.text("gui.b7_settlements.trader.no_matching_offers"),
                    gridX + 8, gridY + 10, gridWidth - 16, MUTED);
        }
        renderPager(graphics, mouseX, mouseY, x, y + layout.bodyHeight() - 19, width);
        // The wide layout shows the list and the detail panel side by side.
        if (!layout.compact()) renderOfferDetail(graphics, mouseX, mouseY);
    }

    private void renderCategories(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int width) {
        int height = 22;
        int columnGap = FILTER_GROUP_GAP;
        // Pixels left over from integer division are given one each to the leftmost columns. For
        // example, a width of 400 gives tiles of (400 - 9) / 4 = 97 pixels with 3 spare, so
        // columns 0 to 2 are 98 wide and column 3 is 97.
        int tileWidth = (width - (FILTER_COLUMNS - 1) * columnGap) / FILTER_COLUMNS;
        int extraWidth = width - (FILTER_COLUMNS - 1) * columnGap - tileWidth * FILTER_COLUMNS;
        for (int index = 0; index < CATEGORIES.length; index++) {
            String id = CATEGORIES[index];
            int column = index % FILTER_COLUMNS;
            int row = index / FILTER_COLUMNS;
            int columnWidth = tileWidth + (column < extraWidth ? 1 : 0);
            // The x offset adds the widths of the earlier columns, their share of the spare pixels
            // through min(column, extraWidth), and the gaps.
            int tileX = x + column * tileWidth + Math.min(column, extraWidth) + column * columnGap;
            int tileY = y + row * (height + 3);
            boolean hovered = hover(tileX, tileY, columnWidth, height, mouseX, mouseY);
            TraderControlSkin.draw(graphics, tileX, tileY, columnWidth, height,
                    TraderControlSkin.Role.FILTER, hovered, category.equals(id), true);
            String categoryKey = "gui.b7_settlements.trader.category." + id;
            int iconSize = 16;
            int iconGap = 5;
            Component fittedLabel = fittedHeading(MissionBriefingPresentation.text(categoryKey).getString(),
                    columnWidth - iconSize - iconGap - 12);
            int labelWidth = font.width(fittedLabel);
            int contentX = tileX + Math.max(6, (columnWidth - iconSize - iconGap - labelWidth) / 2);
            int iconCenterX = contentX + iconSize / 2;
            int centerY = tileY + height / 2;
            drawAnimatedIcon(graphics, "category:" + id, categoryIcon(id),
                    TraderItemSymbols.category(id), iconCenterX, centerY, 2, 18, 18,
                    hovered, category.equals(id) || hovered ? ACCENT : TEXT);
            graphics.text(font, fittedLabel, contentX + iconSize + iconGap, tileY + 7,
                    category.equals(id) || hovered ? TEXT : MUTED, false);
            // Choosing a tile resets the page and the selection, the same as cycleCategory does in
            // the compact layout.
            control(tileX, tileY, columnWidth, height, () -> {
                category = id;
                page = 0;
                selectOffer(-1);
            }, MissionBriefingPresentation.text(categoryKey), true);
        }
    }

    private void renderSearchField(GuiGraphicsExtractor graphics, int x, int y, int width) {
        TraderUiTheme.drawSlot(graphics, x, y, width, 18, search != null && search.isFocused(), false, true);
        DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.SEARCH, x + 7, y + 5, 1,
                search != null && search.isFocused() ? ACCENT : MUTED);
    }

    private void renderOfferRow(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int offerIndex,
            int x, int y, int width, int height) {
        TraderMenuData.OfferView offer = menu.selectedOffers().get(offerIndex);
        ItemStack stack = stack(offer.itemId());
        boolean hovered = hover(x, y, width, height, mouseX, mouseY);
        TraderUiTheme.drawSlot(graphics, x, y, width, height, hovered, selectedOffer == offerIndex, true);
        // An offer counts as affordable when it has stock, a positive quote for one unit, and a
        // balance that covers that quote. It drives the strip and price colors.
        boolean affordable = menu.availableToBuy(offerIndex) > 0 && menu.quoteBuy(offer, 1) > 0
                && menu.money() >= menu.quoteBuy(offer, 1);
        // Left strip color: success when affordable, error when out of stock, and dim when stock
        // exists but the unit cannot be bought.
        graphics.fill(x + 1, y + 2, x + 4, y + height - 2,
                affordable ? SUCCESS : menu.availableToBuy(offerIndex) <= 0 ? ERROR : DIM);
        if (!stack.isEmpty()) graphics.fakeItem(stack, x + 7, y + 4);
        String name = playerFacingName(stack).getString();
        graphics.text(font, TraderFrontendAssets.body(Component.literal(fitPixels(name, width - 137))),
                x + 29, y + 4, TEXT, false);
        String category = MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.category." + offer.category()).getString();
        graphics.text(font, TraderFrontendAssets.body(Component.literal(fitPixels(category, width - 137))),
                x + 29, y + 14, MUTED, false);
        // A negative pricing rank shows a dash in place of the price.
        String price = menu.pricingRank() < 0 ? "—" : TraderCurrencyFormat.text(menu.quoteBuy(offer, 1));
        graphics.text(font, Component.literal(price), x + width - font.width(price) - 8, y + 4,
                affordable ? ACCENT : DIM, false);
        // Stock is shown as the amount available now over the cycle quantity.
        String stock = menu.availableToBuy(offerIndex) + "/" + offer.cycleQuantity();
        graphics.text(font, Component.literal(stock), x + width - font.width(stock) - 8, y + 14,
                menu.availableToBuy(offerIndex) > 0 ? MUTED : ERROR, false);
        // The tier is captured when the row is drawn. The click action does nothing if the tier
        // changed before it runs, because then offerIndex would point into another tier's list.
        int generation = menu.selectedTier();
        hot(x, y, width, height, () -> {
            if (menu.selectedTier() == generation) selectOffer(offerIndex);
        }, Component.translatable("gui.b7_settlements.trader.offer_tooltip", playerFacingName(stack)), true);
    }

    private void renderOfferDetail(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The detail card is drawn in both layouts. Which controls are active depends on the
        // current selection.
        TraderOfferDetailLayout.Panel detailLayout = TraderOfferDetailLayout.of(layout);
        TraderOfferDetailLayout.Rect card = detailLayout.card();
        int x = card.x(); int y = card.y(); int width = card.width();
        TraderUiTheme.drawPanel(graphics, x, y, width, card.height(), true);
        graphics.text(font, TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.details")),
                x + 29, y + 9, ACCENT, false);
        if (layout.compact()) {
            renderCompactBack(graphics, mouseX, mouseY);
        }
        // Visibility is refreshed on every frame, since the selection can change between init
        // calls.
        if (purchaseQuantity != null) purchaseQuantity.visible = selectedOffer >= 0
                && (!layout.compact() || compactDetails);
        // Without a valid selection the card shows only the help text. The bounds check also
        // guards against a list that shrank.
        if (selectedOffer < 0 || selectedOffer >= menu.selectedOffers().size()) {
            graphics.textWithWordWrap(font, TraderFrontendAssets.body(
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.select_offer")),
                    x + 7, y + 27, width - 14, MUTED);
            return;
        }
        TraderMenuData.OfferView offer = menu.selectedOffers().get(selectedOffer);
        ItemStack stack = stack(offer.itemId());
        if (!stack.isEmpty()) graphics.fakeItem(stack, x + 7, y + 5);
        renderSelectedOfferDescription(graphics, stack, offer, detailLayout.content());

        TraderUiTheme.drawDivider(graphics, x + 7, detailLayout.footerY() - 2, width - 14);
        // available is the largest quantity that stock, balance and the 64-item cap allow
        // together. requested is the number parsed from the quantity text.
        int available = purchaseMaximum(offer);
        int requested = TraderPurchaseMath.quantity(purchaseQuantityText);
        boolean canPurchaseRequested = canBuy(offer, requested);
        if (!layout.compact()) graphics.text(font, TraderFrontendAssets.body(
                MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity")),
                x + 7, detailLayout.footerY() + 2, MUTED, false);
        if (purchaseQuantity != null) {
            // The editor is made inactive when nothing can be bought, which also removes it from
            // focus navigation. Its text turns to the error color when the requested amount cannot
            // be bought.
            purchaseQuantity.active = available > 0;
            purchaseQuantity.setTextColor(canPurchaseRequested ? TEXT : ERROR);
        }
        TraderOfferDetailLayout.Rect quantity = detailLayout.quantity();
        TraderUiTheme.drawSlot(graphics, quantity.x(), quantity.y(), quantity.width(), quantity.height(),
                purchaseQuantity != null && purchaseQuantity.isFocused(), false, true);
        // Minus is enabled above 1 and plus below the maximum. Both go through
        // changePurchaseQuantity, which clamps again when clicked.
        quantityControl(graphics, mouseX, mouseY, detailLayout.minus(), Component.literal("−"),
                () -> changePurchaseQuantity(-1), available > 0 && requested > 1);
        quantityControl(graphics, mouseX, mouseY, detailLayout.plus(), Component.literal("+"),
                () -> changePurchaseQuantity(1), available > 0 && requested < available);
        quantityControl(graphics, mouseX, mouseY, detailLayout.maximum(),
                MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity_max"),
                this::setMaximumPurchaseQuantity, available > 0);
        // The total is computed as a long. When it exceeds the int range, the invalid-quantity
        // text is shown instead of narrowing the value.
        long total = TraderPurchaseMath.total(offer.unitBuyPrice(), requested, menu.buyDiscountBasisPoints());
        Component totalText = total <= Integer.MAX_VALUE
                ? Component.translatable("gui.b7_settlements.trader.total_price", TraderCurrencyFormat.amount((int) total))
                : MissionBriefingPresentation.text("gui.b7_settlements.trader.status.invalid_quantity");
        graphics.text(font, fittedHeading(totalText.getString(), layout.compact() ? width / 2 - 14 : width - 14),
                x + 7, detailLayout.totalY(), canPurchaseRequested ? ACCENT : ERROR, false);
        TraderOfferDetailLayout.Rect action = detailLayout.buy();
        // The index is captured for the click. buy() rejects it if the selection changed
        // meanwhile, and it reads the quantity text again at click time.
        int selectedIndex = selectedOffer;
        primaryActionButton(graphics, mouseX, mouseY, action.x(), action.y(), action.width(), action.height(),
                Component.translatable("gui.b7_settlements.trader.buy_selected", requested),
                () -> buy(selectedIndex, TraderPurchaseMath.quantity(purchaseQuantityText)),
                canPurchaseRequested,
                availabilityReason(TraderActionAvailability.buy(true, offer.unitBuyPrice(),
                        menu.availableToBuy(selectedOffer), menu.money(), 64, requested,
                        menu.buyDiscountBasisPoints())));
    }

    /**
     * Builds the item's own tooltip lines, adds trader properties such as price, stock, category,
     * minimum tier, rarity and stats, and turns them into tooltip components so item images render
     * too. It then measures the total height, fixes the scroll offset, and draws the clipped,
     * scrolled list and a scrollbar.
     */
    private void renderSelectedOfferDescription(GuiGraphicsExtractor graphics, ItemStack stack,
            TraderMenuData.OfferView offer, TraderOfferDetailLayout.Rect content) {
        List<Component> details = new ArrayList<>(stack.getTooltipLines(Bruecke2.tooltipContext(minecraft.level, minecraft.player),
                minecraft.player, ClientTooltipFlag.of(TooltipFlag.Default.NORMAL)));
        details.add(Component.empty());
        details.add(detailProperty("unit_price", Component.literal(menu.pricingRank() < 0
                ? "—" : TraderCurrencyFormat.text(menu.quoteBuy(offer, 1)))));
        details.add(detailProperty("available_now", Component.literal(Integer.toString(menu.availableToBuy(selectedOffer)))));
        details.add(detailProperty("category_label", MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.category." + offer.category())));
        details.add(detailProperty("minimum_tier", Component.translatable(
                "gui.b7_settlements.trader.level_value", offer.minimumTier())));
        details.add(detailProperty("rarity", Component.literal(localizedRarity(offer.rarity()))));
        if (!offer.stats().isBlank())
            details.add(TraderFrontendAssets.body(Component.literal(localizedStats(offer.stats()))));

        Font tooltipFont = ClientHooks.getTooltipFont(stack, font);
        List<ClientTooltipComponent> tooltip = ClientHooks.gatherTooltipComponents(stack, details,
                stack.getTooltipImage(), 0, content.width() + 16, content.height(), tooltipFont);
        int contentHeight = 0;
        for (ClientTooltipComponent component : tooltip) contentHeight += detailComponentHeight(component, tooltipFont, content.width());
        offerDetailContentHeight = contentHeight;
        // The stored offset is passed with a delta of zero against this frame's measured height,
        // which lets the helper fit it when the content changed size.
        offerDetailScroll = TraderOfferDetailLayout.scroll(offerDetailScroll, 0, contentHeight, content.height());

        graphics.enableScissor(content.x(), content.y(), content.right(), content.bottom());
        try {
            int itemY = content.y() - offerDetailScroll;
            for (ClientTooltipComponent component : tooltip) {
                float scale = 1.0F;
                int entryHeight = detailComponentHeight(component, tooltipFont, content.width());
                // Entries wholly above or below the viewport are skipped. The scissor clips any
                // entry that is partly visible.
                if (itemY + entryHeight >= content.y() && itemY < content.bottom()) {
                    graphics.pose().pushMatrix();
                    graphics.pose().translate(content.x(), itemY);
                    graphics.pose().scale(scale, scale);
                    try {
                        component.extractText(graphics, tooltipFont, 0, 0);
                        component.extractImage(tooltipFont, 0, 0, Math.max(content.width(),
                                component.getWidth(tooltipFont)), component.getHeight(tooltipFont), graphics);
                    } finally { graphics.pose().popMatrix(); }
                }
                itemY += entryHeight;
            }
        } finally { graphics.disableScissor(); }

        // A scrollbar is drawn only when the content is taller than the viewport. The thumb offset
        // is proportional: for scroll 30, maximum 60, a viewport of 100 and a thumb of 40, it sits
        // 30 * 60 / 60 = 30 pixels down. The product is taken in long.
        int maximum = TraderOfferDetailLayout.maxScroll(contentHeight, content.height());
        if (maximum > 0) {
            int thumb = detailThumbHeight(content);
            int thumbY = content.y() + (int) ((long) offerDetailScroll
                    * (content.height() - thumb) / maximum);
            graphics.fill(content.right() + 4, content.y(), content.right() + 7, content.bottom(), DIM);
            graphics.fill(content.right() + 4, thumbY, content.right() + 7, thumbY + thumb, ACCENT);
        }
    }

    private static int detailComponentHeight(ClientTooltipComponent component, Font font, int width) {
        // Each entry reserves its component height, at least 1 pixel, plus 2 pixels of spacing.
        // The width argument does not affect the result.
        return Math.max(1, (int) Math.ceil(component.getHeight(font) * 1.0F)) + 2;
    }

    private Component detailProperty(String key, Component value) {
        return TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader." + key)
                .append(": ").append(value));
    }

    private void quantityControl(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            TraderOfferDetailLayout.Rect rect, Component text, Runnable action, boolean enabled) {
        Component reason = null;
        // For a disabled buy quantity control with nothing purchasable, a buy check for one unit
        // names the actual blocker, such as stock or money. Otherwise the message states the
        // quantity bounds with the current maximum.
        if (!enabled && tab == Tab.BUY && selectedOffer >= 0 && selectedOffer < menu.selectedOffers().size()) {
            TraderMenuData.OfferView offer = menu.selectedOffers().get(selectedOffer);
            int available = purchaseMaximum(offer);
            reason = available == 0
                    ? availabilityReason(TraderActionAvailability.buy(true, offer.unitBuyPrice(),
                            menu.availableToBuy(selectedOffer), menu.money(), 64, 1,
                            menu.buyDiscountBasisPoints()))
                    : Component.translatable("gui.b7_settlements.trader.reason.quantity_bounds", available);
        } else if (!enabled && tab == Tab.SELL && selectedSellSlot >= 0) {
            // On the sell tab, the bound shown is the stack count of the selected slot, capped at
            // 64.
            int stackSize = Math.min(64, menuPlayerInventory().getNonEquipmentItems().get(selectedSellSlot).getCount());
            reason = Component.translatable("gui.b7_settlements.trader.reason.quantity_bounds", stackSize);
        }
        textButton(graphics, mouseX, mouseY, rect.x(), rect.y(), rect.width(), rect.height(),
                text, action, enabled, TraderControlSkin.Role.ACTION, reason);
    }

    private int purchaseMaximum(TraderMenuData.OfferView offer) {
        // Stock is read for selectedOffer, so the offer passed in must be the one at that index.
        // All callers pass menu.selectedOffers().get(selectedOffer).
        return TraderPurchaseMath.maximum(
                offer.unitBuyPrice(), menu.availableToBuy(selectedOffer), menu.money(), 64,
                menu.buyDiscountBasisPoints());
    }

    private boolean canBuy(TraderMenuData.OfferView offer, int quantity) {
        return TraderPurchaseMath.canBuy(offer.unitBuyPrice(), menu.availableToBuy(selectedOffer),
                menu.money(), 64, quantity, menu.buyDiscountBasisPoints());
    }

    private void setPurchaseQuantity(int quantity) {
        // The stored quantity is never below 1. The edit box is updated only when it exists, and
        // the text field always holds the value.
        purchaseQuantityText = Integer.toString(Math.max(1, quantity));
        if (purchaseQuantity != null) purchaseQuantity.setValue(purchaseQuantityText);
    }

    private void changePurchaseQuantity(int delta) {
        if (selectedOffer < 0 || selectedOffer >= menu.selectedOffers().size()) return;
        int maximum = purchaseMaximum(menu.selectedOffers().get(selectedOffer));
        if (maximum <= 0) return;
        // The result is clamped to the range 1 to the maximum. For example, text "5" with a
        // maximum of 3 and a delta of +1 gives 3.
        setPurchaseQuantity(Math.max(1,
                Math.min(maximum, TraderPurchaseMath.quantity(purchaseQuantityText) + delta)));
    }

    private void setMaximumPurchaseQuantity() {
        // Does nothing when no valid offer is selected or when the selection belongs to another
        // tier.
        if (selectedOffer < 0 || selectedOffer >= menu.selectedOffers().size()
                || selectedOfferTier != menu.selectedTier()) return;
        int maximum = purchaseMaximum(menu.selectedOffers().get(selectedOffer));
        if (maximum > 0) setPurchaseQuantity(maximum);
    }

    private void selectOffer(int index) {
        // Selecting the current offer again changes nothing, except that in the compact layout it
        // opens the detail panel that was closed.
        if (selectedOffer == index && (index < 0 || selectedOfferTier == menu.selectedTier())) {
            if (layout.compact() && index >= 0 && !compactDetails) {
                compactDetails = true;
                rebuildWidgets();
            }
            return;
        }
        selectedOffer = index;
        // A new selection resets the detail scroll, any drag and the quantity back to 1, so values
        // from the previous offer do not carry over.
        selectedOfferTier = index < 0 ? -1 : menu.selectedTier();
        offerDetailScroll = 0;
        offerDetailContentHeight = 0;
        draggingDetailScroll = false;
        setPurchaseQuantity(1);
        // Clearing the selection in the compact layout returns to the list and shows the search
        // box again.
        if (layout.compact() && index < 0) {
            compactDetails = false;
            if (search != null) search.visible = true;
        }
        // Opening an offer in the compact layout rebuilds the widgets, so init creates the
        // quantity box as visible and hides the search box. In the wide layout only the box's
        // visibility changes.
        if (layout.compact() && index >= 0) {
            compactDetails = true;
            rebuildWidgets();
        } else if (purchaseQuantity != null) {
            purchaseQuantity.visible = index >= 0 && !layout.compact();
        }
    }

    private int detailThumbHeight(TraderOfferDetailLayout.Rect content) {
        // The thumb is proportional to the visible share of the content, clamped between 12 pixels
        // and the viewport height. For example, a viewport of 100 over content of 250 gives 100 *
        // 100 / 250 = 40.
        return Math.max(12, Math.min(content.height(),
                content.height() * content.height() / Math.max(1, offerDetailContentHeight)));
    }

    private void dragDetailScroll(double absoluteY) {
        TraderOfferDetailLayout.Rect content = TraderOfferDetailLayout.of(layout).content();
        int thumb = detailThumbHeight(content);
        int maximum = TraderOfferDetailLayout.maxScroll(offerDetailContentHeight, content.height());
        // Maps the pointer to a ratio from 0 to 1 over the track, with the thumb centered on the
        // pointer. For example, with a track of 60 usable pixels, a pointer 40 pixels below the
        // content top and a 40-pixel thumb gives (40 - 20) / 60, about 0.33 of the maximum scroll.
        double ratio = Math.max(0, Math.min(1,
                ((absoluteY - topPos - content.y() - thumb / 2.0) / Math.max(1, content.height() - thumb))));
        offerDetailScroll = (int) Math.round(ratio * maximum);
    }

    private void renderSell(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // In the compact layout with details open, only the sale detail panel is drawn.
        if (layout.compact() && compactDetails) { renderSellDetail(graphics, mouseX, mouseY); return; }
        int x = 6;
        int y = layout.bodyY() + 6;
        int detailWidth = layout.detailWidth();
        int gridWidth = layout.compact() ? layout.catalogWidth() : layout.width() - detailWidth - 16;
        graphics.text(font, TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_inventory")),
                x, y, ACCENT, false);
        List<Integer> slots = sellableSlots();
        gridX = x;
        gridY = y + 18;
        this.gridWidth = gridWidth;
        gridHeight = layout.bodyHeight() - 43;
        int cell = 38;
        // Cells are 38 pixels square, drawn 3 pixels smaller to leave a gap. The grid has at least
        // 4 columns even when the width fits fewer, and one page holds columns times rows cells.
        int columns = Math.max(4, this.gridWidth / cell);
        int rows = Math.max(1, gridHeight / cell);
        int pageSize = columns * rows;
        currentPages = Math.max(1, (slots.size() + pageSize - 1) / pageSize);
        page = Math.min(page, currentPages - 1);
        int offset = page * pageSize;
        for (int index = 0; index < pageSize && offset + index < slots.size(); index++) {
            int slot = slots.get(offset + index);
            int cellX = gridX + index % columns * cell;
            int cellY = gridY + index / columns * cell;
            ItemStack stack = menuPlayerInventory().getNonEquipmentItems().get(slot);
            boolean hovered = hover(cellX, cellY, cell - 3, cell - 3, mouseX, mouseY);
            TraderUiTheme.drawSlot(graphics, cellX, cellY, cell - 3, cell - 3,
                    hovered, selectedSellSlot == slot, true);
            graphics.fakeItem(stack, cellX + 9, cellY + 4);
            graphics.itemDecorations(font, stack, cellX + 9, cellY + 4);
            // Each cell shows the quote for one sale package and the package size, trimmed to the
            // cell width.
            String priceText = fitPixels(TraderCurrencyFormat.text(menu.quoteSale(stack))
                    + " / " + menu.salePackageSize(stack), cell - 7);
            graphics.text(font, Component.literal(priceText), cellX + (cell - 3 - font.width(priceText)) / 2,
                    cellY + 25, ACCENT, false);
            if (hovered) graphics.setTooltipForNextFrame(font, stack, presentationMouseX(mouseX), presentationMouseY(mouseY));
            // A copy of the stack is taken when the cell is drawn. selectSellSlot ignores the
            // click if the slot no longer holds the same item with the same components.
            ItemStack expectedStack = stack.copy();
            hot(cellX, cellY, cell - 3, cell - 3, () -> selectSellSlot(slot, expectedStack), Component.translatable(
                    "gui.b7_settlements.trader.sell_item_tooltip", stack.getHoverName()), true);
        }
        renderPager(graphics, mouseX, mouseY, x, layout.bodyY() + layout.bodyHeight() - 18, gridWidth);
        // When nothing is listed, the message tells apart an empty inventory from items that this
        // trader does not buy.
        if (slots.isEmpty()) {
            boolean empty = menuPlayerInventory().getNonEquipmentItems().stream().allMatch(ItemStack::isEmpty);
            graphics.textWithWordWrap(font, MissionBriefingPresentation.text(empty
                            ? "gui.b7_settlements.trader.sell_empty_inventory" : "gui.b7_settlements.trader.sell_no_buyers"),
                    gridX + 8, gridY + 8, gridWidth - 16, MUTED);
        }
        if (!layout.compact()) renderSellDetail(graphics, mouseX, mouseY);
    }
    private void renderSellDetail(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        TraderOfferDetailLayout.Panel detailLayout = TraderOfferDetailLayout.of(layout);
        TraderOfferDetailLayout.Rect card = detailLayout.card();
        int x = card.x(); int y = card.y(); int width = card.width();
        TraderUiTheme.drawPanel(graphics, x, y, width, card.height(), true);
        graphics.text(font, TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_quote")),
                x + 7, y + 7, ACCENT, false);
        if (layout.compact()) {
            renderCompactBack(graphics, mouseX, mouseY);
        }
        // A selected slot outside the inventory list is treated as no selection.
        boolean hasSelection = selectedSellSlot >= 0 && selectedSellSlot < menuPlayerInventory().getNonEquipmentItems().size();
        if (saleQuantity != null) saleQuantity.visible = hasSelection
                && (!layout.compact() || compactDetails);
        if (!hasSelection) {
            graphics.textWithWordWrap(font, TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_help")),
                    x + 7, y + 25, width - 14, MUTED);
            return;
        }
        ItemStack stack = menuPlayerInventory().getNonEquipmentItems().get(selectedSellSlot);
        int unitPrice = menu.quoteSale(stack);
        // Past the header nothing is drawn when the slot became empty or unsellable. containerTick
        // then clears such a selection on its next run.
        if (stack.isEmpty() || unitPrice <= 0) return;
        if (layout.compact()) {
            graphics.fakeItem(stack, x + 7, y + 24);
            graphics.text(font, fittedHeading(stack.getHoverName().getString(), width - 38), x + 29, y + 24, TEXT, false);
            graphics.text(font, Component.literal(TraderCurrencyFormat.text(unitPrice)
                    + " / " + menu.salePackageSize(stack)), x + 29, y + 35, MUTED, false);
        } else {
            TraderUiTheme.drawItemShowcase(graphics, x + 7, y + 25, 60, 60);
            drawLargeItem(graphics, stack, x + 13, y + 31, 3);
            graphics.textWithWordWrap(font, TraderFrontendAssets.body(stack.getHoverName()), x + 74, y + 29, width - 81, TEXT);
            detailLine(graphics, x + 7, y + 94, width - 14, MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_quote"),
                    menu.salePackageSize(stack) + " → " + TraderCurrencyFormat.text(unitPrice));
            detailLine(graphics, x + 7, y + 108, width - 14, MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"),
                    Integer.toString(stack.getCount()));
        }
        // The typed amount is passed through completeSaleQuantity. That adjusted amount, not the
        // raw text, feeds the proceeds, the availability check, the button label and the amount
        // sent by sell().
        int packageSize = menu.salePackageSize(stack);
        int maximum = menu.maximumSaleQuantity(stack);
        int requested = TraderPurchaseMath.quantity(saleQuantityText);
        int completePackage = menu.completeSaleQuantity(stack, requested);
        int proceeds = menu.quoteSale(stack, completePackage);
        TraderActionAvailability.Result sellAvailability = TraderActionAvailability.sell(
                true, proceeds, stack.getCount(), completePackage, 64);
        TraderOfferDetailLayout.Rect quantity = detailLayout.quantity();
        TraderUiTheme.drawSlot(graphics, quantity.x(), quantity.y(), quantity.width(), quantity.height(),
                saleQuantity != null && saleQuantity.isFocused(), false, true);
        if (saleQuantity != null) saleQuantity.setTextColor(sellAvailability.allowed() ? TEXT : ERROR);
        // The first control is labeled with the package size and sets exactly one package. The
        // plus control adds one package, capped at the maximum, and the max control jumps to the
        // maximum.
        quantityControl(graphics, mouseX, mouseY, detailLayout.minus(), Component.literal(Integer.toString(packageSize)),
                () -> setSaleQuantity(packageSize), maximum >= packageSize);
        quantityControl(graphics, mouseX, mouseY, detailLayout.plus(), Component.literal("+"),
                () -> setSaleQuantity(Math.min(maximum, Math.max(packageSize, completePackage + packageSize))),
                completePackage < maximum);
        quantityControl(graphics, mouseX, mouseY, detailLayout.maximum(),
                MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity_max"),
                () -> setSaleQuantity(maximum), maximum > 0);
        // When the sale is not allowed, the invalid-quantity text replaces the proceeds in the
        // error color.
        Component proceedsText = sellAvailability.allowed()
                ? Component.translatable("gui.b7_settlements.trader.total_proceeds", TraderCurrencyFormat.amount(proceeds))
                : MissionBriefingPresentation.text("gui.b7_settlements.trader.status.invalid_quantity");
        graphics.text(font, fittedHeading(proceedsText.getString(), layout.compact() ? width / 2 - 14 : width - 14),
                x + 7, detailLayout.totalY(), sellAvailability.allowed() ? ACCENT : ERROR, false);
        TraderOfferDetailLayout.Rect action = detailLayout.buy();
        int selectedSlot = selectedSellSlot;
        primaryActionButton(graphics, mouseX, mouseY, action.x(), action.y(), action.width(), action.height(),
                Component.translatable("gui.b7_settlements.trader.sell_selected", completePackage),
                () -> sell(selectedSlot, TraderPurchaseMath.quantity(saleQuantityText)), sellAvailability.allowed(),
                availabilityReason(sellAvailability));
    }

    private void selectSellSlot(int slot, ItemStack expectedStack) {
        // The slot must be in range and must still hold the item that was drawn. Otherwise the
        // click does nothing.
        if (slot < 0 || slot >= menuPlayerInventory().getNonEquipmentItems().size()) return;
        ItemStack actualStack = menuPlayerInventory().getNonEquipmentItems().get(slot);
        if (!ItemStack.isSameItemSameComponents(actualStack, expectedStack)) return;
        selectedSellSlot = slot;
        selectedSellItem = actualStack.copy();
        // The sale quantity starts at one package of the selected item. In the compact layout the
        // detail panel opens through a rebuild, so init creates the sale box.
        setSaleQuantity(menu.salePackageSize(actualStack));
        if (layout.compact()) { compactDetails = true; rebuildWidgets(); }
    }

    private void setSaleQuantity(int quantity) {
        saleQuantityText = Integer.toString(Math.max(1, quantity));
        if (saleQuantity != null) saleQuantity.setValue(saleQuantityText);
    }

    private void renderMissions(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        TraderMenuData.ActiveMissionView mission = menu.opening().activeMission();
        // An active mission takes precedence over the offer list, unless this screen has already
        // seen it abandoned.
        if (!missionAbandoned && hasActiveMissionToDisplay(mission, menu.status(), rewardAccepted)) {
            renderActiveMission(graphics, mouseX, mouseY, mission);
            return;
        }
        List<TraderMenuData.MissionOfferView> offers = menu.selectedMissions();
        if (offers.isEmpty()) {
            graphics.textWithWordWrap(font, TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.no_missions")),
                    14, layout.bodyY() + 18, layout.width() - 28, TEXT);
            return;
        }
        // A valid preview index shows that offer's confirmation panel. An out-of-range index falls
        // through and is reset to -1 below.
        if (selectedMissionPreview >= 0 && selectedMissionPreview < offers.size()) {
            renderMissionConfirmation(graphics, mouseX, mouseY, selectedMissionPreview, offers.get(selectedMissionPreview));
            return;
        }
        selectedMissionPreview = -1;
        graphics.text(font, TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.choose_mission")),
                12, layout.bodyY() + 8, MUTED, false);
        int listY = layout.bodyY() + 23;
        // The compact layout pages the list at 36 pixels per row. The wide layout shows all offers
        // on one page, with a row step between 31 and 47 pixels: a body of 300 with 5 offers gives
        // (300 - 30) / 5 = 54, clamped to 47.
        int rowsPerPage = layout.compact() ? Math.max(1, (layout.bodyHeight() - 46) / 36) : offers.size();
        currentPages = Math.max(1, (offers.size() + rowsPerPage - 1) / rowsPerPage);
        page = Math.min(page, currentPages - 1);
        int offset = page * rowsPerPage;
        int rowStep = layout.compact() ? 36
                : Math.max(31, Math.min(47, (layout.bodyHeight() - 30) / offers.size()));
        for (int index = offset; index < Math.min(offers.size(), offset + rowsPerPage); index++) {
            int offerIndex = index;
            TraderMenuData.MissionOfferView offer = offers.get(index);
            int rowY = listY + (index - offset) * rowStep;
            boolean hovered = hover(12, rowY, layout.width() - 24, rowStep - 4, mouseX, mouseY);
            int tone = tierColor(offer.tier());
            TraderUiTheme.drawSlot(graphics, 12, rowY, layout.width() - 24, rowStep - 4, hovered, false, true);
            graphics.fill(13, rowY + 2, 16, rowY + rowStep - 6, tone);
            if (!TraderItemSymbols.draw(graphics, Symbol.MISSIONS, 26, rowY + 15, 16))
                DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.JOBS, 18, rowY + 7, 2, tone);
            String missionType = MissionBriefingPresentation.text(
                    "gui.b7_settlements.trader.mission." + offer.type().toLowerCase(Locale.ROOT)).getString();
            graphics.text(font, TraderFrontendAssets.heading(Component.literal(fitPixels(missionType,
                    layout.width() / 3))), 40, rowY + 6, TEXT, false);
            String missionLevel = Component.translatable(
                    "gui.b7_settlements.trader.mission_level", offer.tier()).getString();
            graphics.text(font, Component.literal(missionLevel + "  "
                    + offer.distance() + " m"), 40, rowY + 18, tone, false);
            String poi = fitPixels(MissionBriefingPresentation.poiName(offer.poiName()).getString(),
                    layout.width() / 3);
            graphics.text(font, Component.literal(poi), layout.width() / 2 - 20, rowY + 6, MUTED, false);
            String prompt = MissionBriefingPresentation.text("gui.b7_settlements.trader.select_mission").getString();
            graphics.text(font, Component.literal(prompt),
                    layout.width() - font.width(prompt) - 22, rowY + 12, ACCENT, false);
            // Opening a preview resets the reading scroll and clears keyboard focus, because the
            // old focus id referred to a row that is no longer drawn.
            hot(12, rowY, layout.width() - 24, rowStep - 4, () -> {
                selectedMissionPreview = offerIndex;
                readingScroll = 0;
                keyboardFocus = "";
            }, MissionBriefingPresentation.text("gui.b7_settlements.trader.preview_mission"), true);
        }
        // Only the compact list pages, so only it draws a pager.
        if (layout.compact()) renderPager(graphics, mouseX, mouseY, 12,
                layout.bodyY() + layout.bodyHeight() - 18, layout.width() - 24);
    }

    static boolean hasActiveMissionToDisplay(TraderMenuData.ActiveMissionView mission,
            TraderMenu.Status status, boolean optimisticallyAccepted) {
        // An active mission is shown unless it is rewarded or abandoned. It is also hidden when
        // the reward was already claimed, either by status or by local acceptance, while the phase
        // still reads REWARD_AVAILABLE.
        return mission != null && !mission.phase().equals("REWARDED") && !mission.phase().equals("ABANDONED")
                && !(mission.phase().equals("REWARD_AVAILABLE")
                && (status == TraderMenu.Status.MISSION_REWARDED || optimisticallyAccepted));
    }

    private void renderMissionConfirmation(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            int offerIndex, TraderMenuData.MissionOfferView offer) {
        // The compact layout puts the same information into a scrollable reading area.
        if (layout.compact()) { renderCompactMissionConfirmation(graphics, mouseX, mouseY, offerIndex, offer); return; }
        int x = 14;
        int y = layout.bodyY() + 10;
        int width = layout.width() - 28;
        int height = layout.bodyHeight() - 20;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        TraderUiTheme.drawFocus(graphics, x, y, width, height);
        graphics.text(font, TraderFrontendAssets.heading(
                        MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_details")),
                x + 12, y + 10, ACCENT, false);
        String missionType = MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.mission." + offer.type().toLowerCase(Locale.ROOT)).getString();
        String info = missionType + "  |  "
                + Component.translatable("gui.b7_settlements.trader.mission_level",
                offer.tier()).getString()
                + "  |  " + offer.distance() + " m";
        graphics.text(font, Component.literal(fitPixels(info, width - 24)),
                x + 12, y + 26, tierColor(offer.tier()), false);
        graphics.text(font, Component.literal(fitPixels(MissionBriefingPresentation.poiName(offer.poiName()).getString(), width - 24)),
                x + 12, y + 39, MUTED, false);
        graphics.textWithWordWrap(font, TraderFrontendAssets.body(MissionBriefingPresentation.text(
                        MissionBriefingPresentation.descriptionKey(offer.poiName(), offer.type()))),
                x + 12, y + 56, width - 24, TEXT);
        graphics.textWithWordWrap(font, TraderFrontendAssets.body(Component.translatable(
                        "gui.b7_settlements.trader.mission_reward",
                        TraderCurrencyFormat.amount(offer.moneyReward()))), x + 12, y + height - 49, width - 24, MUTED);
        // Declining only clears the preview. Accepting sends the request. Both buttons are
        // disabled while an acceptance is pending.
        int buttonY = y + height - 30;
        int buttonWidth = Math.max(82, (width - 36) / 2);
        dangerButton(graphics, mouseX, mouseY, x + 12, buttonY, buttonWidth, 20,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.decline_mission"), () -> selectedMissionPreview = -1, !pendingMissionSelection);
        primaryActionButton(graphics, mouseX, mouseY, x + width - 12 - buttonWidth, buttonY - 2, buttonWidth, 24,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.confirm_mission"),
                () -> acceptMission(offerIndex), !pendingMissionSelection);
    }

    static String missionDescriptionKey(String missionType) { return "gui.b7_settlements.trader.mission_description." + missionType.toLowerCase(Locale.ROOT); }

    /**
     * Shows type, level, place, phase and reward. In the REWARD_AVAILABLE phase a row of choice
     * cards replaces the description. The abandon button is present in every phase.
     */
    private void renderActiveMission(GuiGraphicsExtractor graphics, int mouseX, int mouseY, TraderMenuData.ActiveMissionView mission) {
        if (layout.compact()) { renderCompactActiveMission(graphics, mouseX, mouseY, mission); return; }
        int x = 14;
        int y = layout.bodyY() + 12;
        int width = layout.width() - 28;
        TraderUiTheme.drawPanel(graphics, x, y, width, layout.bodyHeight() - 24, true);
        String missionType = MissionBriefingPresentation.text("gui.b7_settlements.trader.mission." + mission.type().toLowerCase(Locale.ROOT)).getString();
        String title = missionType + "  "
                + Component.translatable("gui.b7_settlements.trader.mission_level", mission.tier()).getString();
        graphics.text(font, TraderFrontendAssets.heading(Component.literal(fitPixels(title, width - 24))),
                x + 12, y + 10, tierColor(mission.tier()), false);
        graphics.text(font, Component.literal(fitPixels(MissionBriefingPresentation.poiName(mission.poiName()).getString(), width - 24)), x + 12, y + 23, MUTED, false);
        graphics.text(font, MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_phase." + mission.phase().toLowerCase(Locale.ROOT)), x + 12, y + 38, ACCENT, false);
        String reward = Component.translatable("gui.b7_settlements.trader.mission_reward", TraderCurrencyFormat.amount(mission.moneyReward())).getString();
        graphics.text(font, Component.literal(fitPixels(reward, width - 24)), x + 12, y + 52, TEXT, false);
        if (!mission.phase().equals("REWARD_AVAILABLE")) {
            graphics.textWithWordWrap(font, TraderFrontendAssets.body(MissionBriefingPresentation.text(
                    MissionBriefingPresentation.descriptionKey(mission.poiName(), mission.type()))), x + 12, y + 72, width - 24, TEXT); }
        if (mission.phase().equals("REWARD_AVAILABLE")) {
            int choiceY = y + 72;
            // The cards share the width evenly, with a minimum of 46 pixels each. Max(1, ...)
            // prevents division by zero when the list is empty.
            int cardWidth = Math.max(46, (width - 24) / Math.max(1, mission.itemChoices().size()));
            for (int choice = 0; choice < mission.itemChoices().size(); choice++) {
                int choiceIndex = choice;
                ItemStack stack = stack(mission.itemChoices().get(choice));
                int cardX = x + 12 + choice * cardWidth;
                boolean hovered = hover(cardX, choiceY, cardWidth - 4, 48, mouseX, mouseY);
                TraderUiTheme.drawSlot(graphics, cardX, choiceY, cardWidth - 4, 48, hovered, rewardSelection.first() == choiceIndex, true);
                if (!stack.isEmpty()) { graphics.fakeItem(stack, cardX + (cardWidth - 20) / 2, choiceY + 5); if (hovered) graphics.setTooltipForNextFrame(font, stack, presentationMouseX(mouseX), presentationMouseY(mouseY)); }
                graphics.text(font, Component.literal(Integer.toString(choice + 1)), cardX + 5, choiceY + 32, ACCENT, false);
                // Each card calls claim. With two picks allowed, the first click only records the
                // choice.
                hot(cardX, choiceY, cardWidth - 4, 48, () -> claim(choiceIndex), playerFacingName(stack), true);
            }
        }
        dangerButton(graphics, mouseX, mouseY, x + width - 126, y + layout.bodyHeight() - 52, 112, 20,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"), this::abandonMission, true);
    }

    private void renderRewardCollection(GuiGraphicsExtractor graphics, int mouseX, int mouseY, TraderMenuData.ActiveMissionView mission) {
        if (layout.compact()) { renderCompactReward(graphics, mouseX, mouseY, mission); return; }
        int regionY = 52;
        int rowsBottom = layout.height() - 22;
        TraderUiTheme.drawPanel(graphics, 3, regionY, layout.width() - 6, rowsBottom - regionY);
        Component heading = TraderFrontendAssets.heading(Component.literal(MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_heading").getString()));
        graphics.text(font, heading, (layout.width() - font.width(heading)) / 2, regionY + 8, ACCENT, false);
        String instruction = rewardInstruction(mission).getString();
        graphics.text(font, Component.literal(instruction), (layout.width() - font.width(instruction)) / 2, regionY + 22, TEXT, false);
        String money = Component.translatable("gui.b7_settlements.trader.reward_money", TraderCurrencyFormat.amount(mission.moneyReward())).getString();
        graphics.text(font, Component.literal(money), (layout.width() - font.width(money)) / 2, regionY + 35, MUTED, false);
        // The cells share the width after the side margins and 5-pixel gaps, with at least 54
        // pixels each. The cell height is at least 76.
        int count = Math.max(1, mission.itemChoices().size());
        int gap = 5;
        int side = 12;
        int width = Math.max(54, (layout.width() - side * 2 - gap * (count - 1)) / count);
        int rowY = regionY + 53;
        int height = Math.max(76, rowsBottom - rowY - 9);
        for (int index = 0; index < mission.itemChoices().size(); index++) {
            int elementIndex = index;
            int cellX = side + index * (width + gap);
            // The last cell runs to the right margin and absorbs the pixels lost to integer
            // division.
            int cellWidth = index == mission.itemChoices().size() - 1 ? layout.width() - side - cellX : width;
            ItemStack stack = stack(mission.itemChoices().get(index));
            boolean hovered = hover(cellX, rowY, cellWidth, height, mouseX, mouseY);
            TraderUiTheme.drawSlot(graphics, cellX, rowY, cellWidth, height, hovered, rewardSelection.first() == elementIndex, true);
            if (!stack.isEmpty()) { graphics.fakeItem(stack, cellX + (cellWidth - 16) / 2, rowY + 9); if (hovered) graphics.setTooltipForNextFrame(font, stack, presentationMouseX(mouseX), presentationMouseY(mouseY)); }
            String name = playerFacingName(stack).getString();
            graphics.textWithWordWrap(font, Component.literal(name), cellX + 5, rowY + 31, cellWidth - 10, TEXT);
            // Each cell has its own button. Its label follows rewardButtonKey, or shows the
            // pending text while a claim is in flight, and it is disabled for unresolved items.
            primaryActionButton(graphics, mouseX, mouseY, cellX + 5, rowY + height - 23 - 3, cellWidth - 10, 21, MissionBriefingPresentation.text(pendingRewardClaim ? "gui.b7_settlements.trader.reward_pending" : rewardButtonKey(elementIndex, mission)), () -> claim(elementIndex), !pendingRewardClaim && !stack.isEmpty());
        }
    }


    private void renderRoute(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (layout.compact()) { renderCompactRoute(graphics, mouseX, mouseY); return; }
        int x = 18;
        int y = layout.bodyY() + 16;
        int width = layout.width() - 36;
        TraderUiTheme.drawPanel(graphics, x, y, width, layout.bodyHeight() - 32, true);
        // While progression is inactive, only an explanation is drawn.
        if (!menu.opening().progressionActive()) {
            graphics.textWithWordWrap(font, TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.progression_inactive")), x + 16, y + 14, width - 32, MUTED);
            return;
        }
        int lineY = y + Math.max(48, (layout.bodyHeight() - 32) / 2);
        int railLeft = x + 30;
        int railRight = x + width - 30;
        graphics.fill(railLeft, lineY, railRight, lineY + 2, DIM);
        for (int tier = 1; tier <= 6; tier++) {
            // Six tier markers are spaced evenly along the rail. Tier 1 sits at the left end, tier
            // 6 at the right end, and tier 3 two fifths of the way across.
            int dotX = railLeft + (railRight - railLeft) * (tier - 1) / 5;
            boolean unlocked = tier <= menu.opening().highestUnlockedTier();
            int color = unlocked ? tierColor(tier) : DIM;
            if (!TraderItemSymbols.draw(graphics, Symbol.TIER, dotX, lineY - 14, 10)) {
                DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.TIER, dotX - 4, lineY - 18, 1, color);
            } else if (!unlocked) graphics.fill(dotX - 5, lineY - 19, dotX + 5, lineY - 9, 0xB0181614);
            graphics.outline(dotX - 7, lineY - 21, 14, 14, color);
            DtcTinyFont.draw(graphics, "T" + tier, dotX - 3, lineY - 5, color);
        }
        TraderMenuData.ActiveRouteView route = menu.opening().activeRoute();
        TraderMenuData.RouteOfferView offer = menu.opening().routeOffer();
        // Three cases: an active route shows its target, a fully unlocked final tier shows the
        // completion text, and otherwise the progress value is shown with a route offer when one
        // exists.
        if (route != null) {
            var target = route.target(); int colour = tierColor(route.targetTier());
            drawTraderHouse(graphics, target.symbol(), x + 14, y + 13, colour);
            graphics.text(font, Component.literal(fitPixels(target.name(), width - 52)), x + 36, y + 13, colour, false);
            graphics.textWithWordWrap(font, MissionBriefingPresentation.text("gui.b7_settlements.trader.route_active_no_limit"), x + 36, y + 27, width - 52, TEXT);
        } else if (menu.opening().finalTierUnlocked()) {
            int colour = tierColor(6);
            if (!TraderItemSymbols.draw(graphics, Symbol.TIER, x + 22, y + 21, 16))
                DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.TIER, x + 14, y + 13, 2, colour);
            graphics.textWithWordWrap(font, MissionBriefingPresentation.text("gui.b7_settlements.trader.tier_six_unlocked"), x + 38, y + 15, width - 54, colour);
        } else {
            // At tier 5 the progress text refers to unlocking tier 6. Below that it refers to
            // trade-route progress.
            String progressKey = menu.opening().highestUnlockedTier() == 5
                    ? "gui.b7_settlements.trader.tier_six_progress"
                    : "gui.b7_settlements.trader.trade_route_progress";
            graphics.text(font, Component.translatable(progressKey,
                    menu.opening().progressionValue(), menu.opening().progressionThreshold()), x + 16, y + 14, tierColor(menu.opening().highestUnlockedTier()), false);
            if (offer != null) {
                int colour = tierColor(offer.unlockedTier());
                // A route offer without a target stands for unlocking tier 6, so the tier symbol
                // and unlock text replace the trader house.
                if (offer.target() != null) {
                    drawTraderHouse(graphics, offer.target().symbol(), x + 16, y + 30, colour);
                    graphics.text(font, Component.literal(fitPixels(offer.target().name(), width - 55)), x + 39, y + 32, colour, false);
                } else {
                    if (!TraderItemSymbols.draw(graphics, Symbol.TIER, x + 24, y + 38, 16))
                        DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.TIER, x + 16, y + 30, 2, colour);
                    graphics.text(font, MissionBriefingPresentation.text("gui.b7_settlements.trader.unlock_tier_six"), x + 39, y + 32, colour, false);
                }
                routeClaimButtons(graphics, mouseX, mouseY, x + width - 146, y + layout.bodyHeight() - 66, 130, 24,
                        MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route"), this::claimRoute, !pendingRouteClaim);
            }
        }
    }

    void renderPager(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int width) {
        // Shows the one-based page number and the page count. The arrows clamp the page to the
        // range 0 to currentPages - 1.
        Component status = TraderFrontendAssets.body(Component.literal(Component.translatable("gui.b7_settlements.trader.page_status", page + 1, currentPages).getString()));
        graphics.text(font, status, x + (width - font.width(status)) / 2, y + 4, MUTED, false);
        iconButton(graphics, mouseX, mouseY, x, y, 28, 16, DtcPixelIcons.Icon.LEFT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_page"),
                () -> page = Math.max(0, page - 1), page > 0);
        iconButton(graphics, mouseX, mouseY, x + width - 28, y, 28, 16, DtcPixelIcons.Icon.RIGHT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.next_page"),
                () -> page = Math.min(currentPages - 1, page + 1), page + 1 < currentPages);
    }

    void primaryActionButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height, Component text, Runnable action, boolean enabled) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled,
                TraderControlSkin.Role.PRIMARY_ACTION);
    }

    /**
     * Maps key codes to scroll deltas in pixels. The first two codes move 12 pixels, the next two
     * move one viewport height, and the last two use the int extremes, which the scroll helper is
     * expected to clamp to the start or the end. Any other key returns 0, meaning not handled.
     */
    private static int readingDelta(int key, int pageHeight) {
        return switch (key) {
            case 264 -> 12;
            case 265 -> -12;
            case 266 -> -pageHeight;
            case 267 -> pageHeight;
            case 268 -> -Integer.MAX_VALUE;
            case 269 -> Integer.MAX_VALUE;
            default -> 0;
        };
    }

    void renderReadingArea(GuiGraphicsExtractor graphics, Component text, int x, int y,
            int width, int height) {
        // Records the area for mouseScrolled, mouseClicked and focusTargets. The height is at
        // least 9 pixels.
        readingArea = new TraderOfferDetailLayout.Rect(x, y, width, Math.max(9, height));
        List<FormattedCharSequence> lines = font.split(TraderFrontendAssets.body(text), width);
        // Each wrapped line takes 11 pixels, so the content height is the line count times 11.
        readingContentHeight = lines.size() * 11;
        readingScroll = TraderOfferDetailLayout.scroll(readingScroll, 0, readingContentHeight,
                readingArea.height());
        graphics.enableScissor(x, y, x + width, y + readingArea.height());
        try {
            int lineY = y - readingScroll;
            for (FormattedCharSequence line : lines) {
                graphics.text(font, line, x, lineY, TEXT, false);
                lineY += 11;
            }
        } finally { graphics.disableScissor(); }
        // A track and thumb are drawn only when the text overflows. The thumb is at least 4 pixels
        // and is positioned proportionally, in long arithmetic.
        if (readingContentHeight > readingArea.height()) {
            graphics.fill(x + width + 2, y, x + width + 4, y + readingArea.height(), DIM);
            int thumbHeight = Math.max(4, readingArea.height() * readingArea.height()
                    / readingContentHeight);
            int maximum = TraderOfferDetailLayout.maxScroll(readingContentHeight, readingArea.height());
            int thumbY = y + (int) ((long) readingScroll * (readingArea.height() - thumbHeight) / maximum);
            graphics.fill(x + width + 2, thumbY, x + width + 4, thumbY + thumbHeight, ACCENT);
        }
    }

    private void renderCompactMissionConfirmation(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int offerIndex, TraderMenuData.MissionOfferView offer) {
        int x = 12;
        int y = layout.bodyY() + 3;
        int width = layout.width() - 24;
        int height = layout.bodyHeight() - 6;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        graphics.text(font, fittedHeading(MissionBriefingPresentation.poiName(offer.poiName()).getString(), width - 16), x + 8, y + 7, ACCENT, false);
        Component details = MissionBriefingPresentation.text("gui.b7_settlements.trader.mission." + offer.type().toLowerCase(Locale.ROOT))
                .append("\n").append(Component.translatable("gui.b7_settlements.trader.mission_level", offer.tier()))
                .append(" / " + offer.distance() + " m\n")
                .append(MissionBriefingPresentation.text(MissionBriefingPresentation.descriptionKey(offer.poiName(), offer.type())))
                .append("\n").append(Component.translatable("gui.b7_settlements.trader.mission_reward", TraderCurrencyFormat.amount(offer.moneyReward())));
        // The reading area leaves 56 pixels below it for the button row.
        renderReadingArea(graphics, details, x + 8, y + 23, width - 21, height - 56);
        int buttonWidth = (width - 24) / 2;
        // Declining also resets the reading scroll, so the next preview starts at the top.
        actionButton(graphics, mouseX, mouseY, x + 8, y + height - 25, buttonWidth, 20, MissionBriefingPresentation.text("gui.b7_settlements.trader.decline_mission"), () -> { selectedMissionPreview = -1; readingScroll = 0; }, !pendingMissionSelection);
        primaryActionButton(graphics, mouseX, mouseY, x + width - buttonWidth - 8, y + height - 25, buttonWidth, 20, MissionBriefingPresentation.text("gui.b7_settlements.trader.confirm_mission"), () -> acceptMission(offerIndex), !pendingMissionSelection);
    }

    private void renderCompactActiveMission(GuiGraphicsExtractor graphics, int mouseX, int mouseY, TraderMenuData.ActiveMissionView mission) {
        int x = 12;
        int y = layout.bodyY() + 3;
        int width = layout.width() - 24;
        int height = layout.bodyHeight() - 6;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        graphics.text(font, fittedHeading(MissionBriefingPresentation.poiName(mission.poiName()).getString(), width - 16), x + 8, y + 7, ACCENT, false);
        Component details = MissionBriefingPresentation.text("gui.b7_settlements.trader.mission." + mission.type().toLowerCase(Locale.ROOT))
                .append("\n").append(MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_phase." + mission.phase().toLowerCase(Locale.ROOT)))
                .append("\n").append(MissionBriefingPresentation.text(MissionBriefingPresentation.descriptionKey(mission.poiName(), mission.type())))
                .append("\n").append(Component.translatable("gui.b7_settlements.trader.mission_reward", TraderCurrencyFormat.amount(mission.moneyReward())));
        // In the compact layout the abandon button spans the whole panel width.
        renderReadingArea(graphics, details, x + 8, y + 23, width - 21, height - 56);
        dangerButton(graphics, mouseX, mouseY, x + 8, y + height - 25, width - 16, 20, MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"), this::abandonMission, true);
    }

    private void renderCompactRoute(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        TraderMenuData.ActiveRouteView route = menu.opening().activeRoute();
        TraderMenuData.RouteOfferView offer = menu.opening().routeOffer();
        Component text;
        // Chooses the text from the same cases as the wide route view. It appends the route
        // offer's target name, or the tier-six unlock text, when the progress case has an offer.
        if (!menu.opening().progressionActive()) text = MissionBriefingPresentation.text("gui.b7_settlements.trader.progression_inactive");
        else if (route != null) text = Component.literal(route.target().name()).append("\n").append(MissionBriefingPresentation.text("gui.b7_settlements.trader.route_active_no_limit"));
        else if (menu.opening().finalTierUnlocked()) text = MissionBriefingPresentation.text("gui.b7_settlements.trader.tier_six_unlocked");
        else { text = Component.translatable(menu.opening().highestUnlockedTier() == 5 ? "gui.b7_settlements.trader.tier_six_progress" : "gui.b7_settlements.trader.trade_route_progress", menu.opening().progressionValue(), menu.opening().progressionThreshold()); if (offer != null) text = text.copy().append("\n").append(offer.target() == null ? MissionBriefingPresentation.text("gui.b7_settlements.trader.unlock_tier_six") : Component.literal(offer.target().name())); }
        // The claim buttons appear only in the progress case with an offer, and the reading area
        // then gives up room for them.
        boolean claimable = menu.opening().progressionActive() && route == null && !menu.opening().finalTierUnlocked() && offer != null;
        renderReadingArea(graphics, text, 16, layout.bodyY() + 8, layout.width() - 36, layout.bodyHeight() - (claimable ? 42 : 20));
        if (claimable) routeClaimButtons(graphics, mouseX, mouseY, 16, layout.bodyY() + layout.bodyHeight() - 27, layout.width() - 32, 22, MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route"), this::claimRoute, !pendingRouteClaim);
    }

    private void renderCompactReward(GuiGraphicsExtractor graphics, int mouseX, int mouseY, TraderMenuData.ActiveMissionView mission) {
        B7Belohnung.zeichne(this, graphics, mouseX, mouseY, mission);
    }


    void primaryActionButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height, Component text, Runnable action, boolean enabled, Component reason) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled,
                TraderControlSkin.Role.PRIMARY_ACTION, reason);
    }

    private void actionButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height, Component text, Runnable action, boolean enabled) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled,
                TraderControlSkin.Role.ACTION);
    }

    private void dangerButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height, Component text, Runnable action, boolean enabled) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled,
                TraderControlSkin.Role.DANGER);
    }

    private void textButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height, Component text, Runnable action, boolean enabled,
            TraderControlSkin.Role role) {
        // With no reason given, a disabled button explains itself as pending while any request or
        // abandon confirmation is in flight, and as a limit otherwise.
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled, role,
                enabled ? null : MissionBriefingPresentation.text(
                        pendingRewardClaim || pendingMissionSelection || pendingRouteClaim
                                || abandonConfirmation.pending()
                                ? "gui.b7_settlements.trader.reason.pending"
                                : "gui.b7_settlements.trader.reason.limit"));
    }

    private void textButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height, Component text, Runnable action, boolean enabled,
            TraderControlSkin.Role role, Component reason) {
        boolean hovered = hover(x, y, width, height, mouseX, mouseY);
        TraderControlSkin.draw(graphics, x, y, width, height, role, hovered, false, enabled);
        // The label is fitted to the button width minus 8 pixels and centered. It is drawn dim
        // when the button is disabled.
        Component label = TraderFrontendAssets.heading(Component.literal(fitPixels(text.getString(), width - 8)));
        graphics.text(font, label, x + (width - font.width(label)) / 2, y + Math.max(2, (height - 8) / 2),
                enabled ? TEXT : DIM, false);
        // The hotspot tooltip is the label, followed on a new line by the disabled reason when
        // there is one.
        control(x, y, width, height, action, reason == null ? text
                : text.copy().append("\n").append(reason), enabled);
    }

    private void iconButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height, DtcPixelIcons.Icon icon, Component reason, Runnable action,
            boolean enabled) {
        boolean hovered = hover(x, y, width, height, mouseX, mouseY);
        TraderControlSkin.draw(graphics, x, y, width, height, TraderControlSkin.Role.PAGER,
                hovered, false, enabled);
        int scale = 1;
        // The animation key includes the position, so each pager button keeps its own hover scale.
        drawAnimatedIcon(graphics, "pager:" + x + ":" + y, icon, x + width / 2, y + height / 2,
                scale, width - 4, height - 4, hovered,
                enabled ? hovered ? ACCENT : TEXT : DIM);
        // A disabled icon button adds the page-limit reason to its tooltip.
        control(x, y, width, height, action,
                enabled ? reason : reason.copy().append("\n").append(
                MissionBriefingPresentation.text("gui.b7_settlements.trader.reason.page_limit")),
                enabled);
    }

    private void compactIconButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            DtcPixelIcons.Icon icon, Component reason, Runnable action, boolean enabled) {
        int size = 14;
        boolean hovered = hover(x, y, size, size, mouseX, mouseY);
        TraderControlSkin.draw(graphics, x, y, size, size, TraderControlSkin.Role.PAGER, hovered,
                false, enabled);
        DtcPixelIcons.drawCentered(graphics, icon, x + size / 2, y + size / 2, 1, enabled ? ACCENT : DIM);
        // A disabled tier arrow names the highest unlocked tier in its tooltip.
        control(x, y, size, size, action, enabled ? reason
                : reason.copy().append("\n").append(Component.translatable(
                "gui.b7_settlements.trader.reason.tier_limit", menu.opening().highestUnlockedTier())), enabled);
    }
    private void detailLine(GuiGraphicsExtractor graphics, int x, int y, int width, Component label, String value) {
        int gap = 8;
        // The value gets between 24 pixels and half the width. The label is fitted into what
        // remains after an 8-pixel gap, and the value is right-aligned.
        String userValue = fitPixels(value, Math.min(Math.max(24, font.width(value)), Math.max(24, width / 2)));
        int valueWidth = font.width(userValue);
        label = Component.literal(fitPixels(label.getString(), Math.max(8, width - valueWidth - gap)));
        graphics.text(font, TraderFrontendAssets.body(label), x, y, MUTED, false);
        graphics.text(font, TraderFrontendAssets.body(Component.literal(userValue)), x + width - valueWidth, y, TEXT, false);
    }

    private void renderStatus(GuiGraphicsExtractor graphics) {
        int color = switch (menu.status()) {
            // These statuses are shown in the success color, and every other status in the error
            // color. The translation key is built from the lowercased enum name and receives the
            // last amount as an argument.
            case PURCHASED, SOLD, PENDING_DELIVERED, READY, MISSION_ACCEPTED, MISSION_REWARDED, ROUTE_CLAIMED, ROUTE_ALREADY_CLAIMED -> SUCCESS;
            default -> ERROR;
        };
        Component status = Component.translatable("gui.b7_settlements.trader.status." + menu.status().name().toLowerCase(Locale.ROOT), TraderCurrencyFormat.amount(menu.lastAmount()));
        graphics.text(font, TraderFrontendAssets.body(Component.literal(fitPixels(status.getString(), layout.width() - 16))), 8, layout.height() - 15, color, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // In the scaled layout the click is converted to logical coordinates first. Every hit test
        // below works in that space.
        MouseButtonEvent logical = layout.scaled() ? logicalEvent(event) : event;
        // Only button 1 gets the custom handling. Other buttons go straight to the default
        // handling.
        if (logical.button() == 1) {
            offerDetailFocused = false;
            // A click inside a reading panel focuses it for keyboard scrolling and is consumed.
            if (readingArea != null && readingArea.contains(logical.x() - leftPos, logical.y() - topPos)) {
                focusControl("reading_detail");
                return true;
            }
            if (tab == Tab.BUY && selectedOffer >= 0 && !rewardMode() && (!layout.compact() || compactDetails)) {
                TraderOfferDetailLayout.Rect content = TraderOfferDetailLayout.of(layout).content();
                double localX = logical.x() - leftPos;
                double localY = logical.y() - topPos;
                // The hit area extends 8 pixels past the content's right edge to take in the
                // scrollbar. A click in that column starts dragging, but only when there is
                // something to scroll.
                if (localX >= content.x() && localX < content.right() + 8
                        && localY >= content.y() && localY < content.bottom()) {
                    setFocused(null);
                    offerDetailFocused = true;
                    keyboardFocus = "offer_detail";
                    draggingDetailScroll = localX >= content.right()
                            && TraderOfferDetailLayout.maxScroll(offerDetailContentHeight, content.height()) > 0;
                    if (draggingDetailScroll) dragDetailScroll(logical.y());
                    return true;
                }
            }
            // The topmost hotspot under the pointer receives the click. A disabled one still takes
            // focus and consumes the click, but does not run its action.
            for (int index = hotspots.size() - 1; index >= 0; index--) {
                Hotspot hotspot = hotspots.get(index);
                if (hotspot.contains(logical.x(), logical.y())) {
                    focusControl(hotspot.id());
                    keyboardNavigation = false;
                    if (!hotspot.enabled) return true;
                    // Controls play the open tick and selections the hover tick.
                    if (hotspot.feedback == HotspotFeedback.CONTROL) TraderUiSounds.playOpenTick();
                    else TraderUiSounds.playHoverTick();
                    hotspot.action.run();
                    return true;
                }
            }
        }
        // Other clicks clear keyboard focus and go to the default handling, which focuses edit
        // boxes.
        keyboardFocus = "";
        return super.mouseClicked(logical, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A release of the dragging button ends the drag and is consumed.
        if (draggingDetailScroll && event.button() == 1) { draggingDetailScroll = false; return true; }
        return super.mouseReleased(layout.scaled() ? logicalEvent(event) : event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingDetailScroll && event.button() == 1) {
            // Drag positions are converted to logical coordinates. In the scaled layout the deltas
            // are divided by the scale so they match.
            dragDetailScroll(layout.scaled() ? logicalMouseY(event.y()) : event.y());
            return true;
        }
        return !layout.scaled() ? super.mouseDragged(event, dragX, dragY)
                : super.mouseDragged(logicalEvent(event), dragX / layout.scale(), dragY / layout.scale());
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Any pointer movement ends keyboard navigation, so hover tooltips replace the focus
        // tooltip.
        keyboardNavigation = false;
        if (layout.scaled()) super.mouseMoved(logicalMouseX(mouseX), logicalMouseY(mouseY));
        else super.mouseMoved(mouseX, mouseY);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        boolean serverAbandoned = menu.status() == TraderMenu.Status.MISSION_ABANDONED;
        // The abandon confirmation checks the menu's reply revision against the latest status.
        // When it reports an answer, the local abandoned flag follows the server's result and the
        // widgets are rebuilt.
        if (abandonConfirmation.answer(menu.replyRevision(), serverAbandoned,
                menu.status() == TraderMenu.Status.MISSION_UNAVAILABLE)) {
            missionAbandoned = serverAbandoned;
            rebuildWidgets();
        }
        if (selectedSellSlot >= 0) {
            // The sell selection is dropped when the slot no longer exists, holds a different
            // item, or can no longer be sold.
            if (selectedSellSlot >= menuPlayerInventory().getNonEquipmentItems().size()
                    || !ItemStack.isSameItemSameComponents(selectedSellItem,
                    menuPlayerInventory().getNonEquipmentItems().get(selectedSellSlot))
                    || menu.quoteSale(menuPlayerInventory().getNonEquipmentItems().get(selectedSellSlot)) <= 0) {
                selectedSellSlot = -1;
                selectedSellItem = ItemStack.EMPTY;
                if (saleQuantity != null) saleQuantity.visible = false;
            }
        }
        // A tier change resets the page, the offer selection and the mission preview, because
        // their indices belong to the previous tier's lists.
        if (lastSelectedTier != menu.selectedTier()) {
            lastSelectedTier = menu.selectedTier();
            page = 0;
            selectOffer(-1);
            selectedMissionPreview = -1;
        }
        if (pendingRouteClaim) {
            // A successful route claim, including one that was already claimed, closes the
            // container. The return skips the remaining checks in this tick.
            if (menu.status() == TraderMenu.Status.ROUTE_CLAIMED
                    || menu.status() == TraderMenu.Status.ROUTE_ALREADY_CLAIMED) {
                pendingRouteClaim = false;
                if (minecraft.player != null) minecraft.player.closeContainer();
                return;
            }
            if (menu.status() == TraderMenu.Status.ROUTE_UNAVAILABLE) {
                pendingRouteClaim = false;
            }
        }
        if (pendingMissionSelection) {
            // An accepted mission closes the container. Any of the three other statuses below ends
            // the wait so the player can try again.
            if (menu.status() == TraderMenu.Status.MISSION_ACCEPTED) {
                pendingMissionSelection = false;
                if (minecraft.player != null) minecraft.player.closeContainer();
                return;
            }
            if (menu.status() == TraderMenu.Status.MISSION_ACTIVE
                    || menu.status() == TraderMenu.Status.MISSION_UNAVAILABLE
                    || menu.status() == TraderMenu.Status.STOCK_CHANGED) {
                pendingMissionSelection = false;
            }
        }
        if (pendingRewardClaim) {
            // A granted reward ends reward mode locally and returns to the first page of the buy
            // tab.
            if (menu.status() == TraderMenu.Status.MISSION_REWARDED) {
                pendingRewardClaim = false;
                rewardAccepted = true;
                tab = Tab.BUY;
                page = 0;
                rebuildWidgets();
            } else if (menu.status() == TraderMenu.Status.MISSION_UNAVAILABLE) {
                pendingRewardClaim = false;
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double pointerX = layout.scaled() ? logicalMouseX(mouseX) : mouseX;
        double pointerY = layout.scaled() ? logicalMouseY(mouseY) : mouseY;
        // Scroll targets are checked in order: a reading panel, the abandon prompt, which consumes
        // the wheel, the offer detail text, and grid paging. Each notch moves a reading panel by
        // 18 pixels; scrolling up one notch gives a delta of -18.
        if (readingArea != null && readingArea.contains(pointerX - leftPos, pointerY - topPos)) {
            readingScroll = TraderOfferDetailLayout.scroll(readingScroll, (int) Math.round(-scrollY * 18),
                    readingContentHeight, readingArea.height());
            return true;
        }
        if (abandonConfirmation.visible()) return true;
        if (tab == Tab.BUY && selectedOffer >= 0 && !rewardMode() && (!layout.compact() || compactDetails)) {
            TraderOfferDetailLayout.Rect content = TraderOfferDetailLayout.of(layout).content();
            // The offer detail text moves 24 pixels per notch. The hit area includes the scrollbar
            // column.
            if (insideAbsolute(content.x(), content.y(), content.width() + 8,
                    content.height(), pointerX, pointerY)) {
                offerDetailScroll = TraderOfferDetailLayout.scroll(offerDetailScroll,
                        (int) Math.round(-scrollY * 24), offerDetailContentHeight, content.height());
                return true;
            }
        }
        if (insideAbsolute(gridX, gridY, gridWidth, gridHeight, pointerX, pointerY) && currentPages > 1 && scrollY != 0) {
            // Scrolling up over a grid with more than one page goes to the previous page, and
            // scrolling down goes to the next, clamped at both ends.
            page = scrollY > 0 ? Math.max(0, page - 1) : Math.min(currentPages - 1, page + 1);
            return true;
        }
        return super.mouseScrolled(pointerX, pointerY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Focus cycling key; shift reverses the direction.
        if (event.key() == 43) {
            focusControl(TraderFocusNavigation.tab(focusTargets(), currentFocus(), event.hasShiftDown()));
            return true;
        }
        // Escape keeps the mission and closes the prompt unless a request is pending. In that case
        // the key falls through to the default handling.
        if (event.isEscape() && abandonConfirmation.visible() && !abandonConfirmation.pending()) {
            abandonConfirmation.keep();
            rebuildWidgets();
            return true;
        }
        // A focused reading panel takes the scroll keys of readingDelta before any other handling.
        if (keyboardFocus.equals("reading_detail") && readingArea != null) {
            int readingDelta = readingDelta(event.key(), readingArea.height());
            if (readingDelta != 0) {
                readingScroll = TraderOfferDetailLayout.scroll(readingScroll, readingDelta,
                        readingContentHeight, readingArea.height());
                return true;
            }
        }
        // Arrow navigation and hotspot activation run only when no edit box has focus and the
        // offer text is not focused, so those keys still edit text or scroll it.
        if (!(getFocused() instanceof EditBox) && !offerDetailFocused) {
            // Arrow keys move focus between controls.
            int dx = event.key() == 80 ? -1 : event.key() == 79 ? 1 : 0;
            // Vertical direction: one key code moves up and the other moves down. The focus helper
            // picks the nearest target that way.
            int dy = event.key() == 82 ? -1 : event.key() == 81 ? 1 : 0;
            if (dx != 0 || dy != 0) {
                focusControl(TraderFocusNavigation.arrow(focusTargets(), currentFocus(), dx, dy));
                return true;
            }
            // These codes activate the focused hotspot. A disabled one consumes the key without
            // acting.
            if (event.key() == 40 || event.key() == 88 || event.key() == 44) {
                Hotspot focused = focusedHotspot();
                if (focused != null) {
                    if (focused.enabled) {
                        TraderUiSounds.playOpenTick();
                        focused.action.run();
                    }
                    return true;
                }
            }
        }
        // The activation keys in the sale box sell the typed quantity. sell() repeats all
        // validation.
        if (tab == Tab.SELL && saleQuantity != null && saleQuantity.isFocused()
                && (event.key() == 40 || event.key() == 88)) {
            sell(selectedSellSlot, TraderPurchaseMath.quantity(saleQuantityText));
            return true;
        }
        // Key handling for the buy detail panel applies only when that panel is on screen.
        if (tab == Tab.BUY && selectedOffer >= 0 && !rewardMode() && (!layout.compact() || compactDetails)) {
            if (purchaseQuantity != null && purchaseQuantity.isFocused()
                    && (event.key() == 40 || event.key() == 88)) {
                buy(selectedOffer, TraderPurchaseMath.quantity(purchaseQuantityText));
                return true;
            }
            if (offerDetailFocused && !(getFocused() instanceof EditBox)) {
                TraderOfferDetailLayout.Rect content = TraderOfferDetailLayout.of(layout).content();
                // Uses the same key mapping as readingDelta, with the detail viewport as the page
                // height.
                int scrollDelta = switch (event.key()) {
                    case 264 -> 12;
                    case 265 -> -12;
                    case 266 -> -content.height();
                    case 267 -> content.height();
                    case 268 -> -Integer.MAX_VALUE;
                    case 269 -> Integer.MAX_VALUE;
                    default -> 0;
                };
                if (scrollDelta != 0) {
                    offerDetailScroll = TraderOfferDetailLayout.scroll(offerDetailScroll, scrollDelta,
                            offerDetailContentHeight, content.height());
                    return true;
                }
            }
        }
        // The inventory key does not close this screen. It is passed to a focused edit box as text
        // input, and is otherwise consumed.
        if (!event.isEscape() && minecraft.options.keyInventory.matches(event)) {
            if (search != null && search.isFocused()) search.keyPressed(event);
            else if (purchaseQuantity != null && purchaseQuantity.isFocused()) purchaseQuantity.keyPressed(event);
            else if (saleQuantity != null && saleQuantity.isFocused()) saleQuantity.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    private void selectTab(Tab selected) {
        // Switching tabs clears every selection, preview, compact detail state and reading scroll,
        // then rebuilds because each tab creates different edit boxes.
        if (tab == selected) return;
        tab = selected;
        page = 0;
        selectOffer(-1);
        selectedSellSlot = -1;
        selectedSellItem = ItemStack.EMPTY;
        selectedMissionPreview = -1;
        compactDetails = false;
        readingScroll = 0;
        rebuildWidgets();
    }

    private void buy(int offerIndex, int quantity) {
        // Before sending, the screen must still be open with this menu, on the buy tab outside
        // reward mode, with the same offer and tier selected, and the purchase must pass the local
        // check. The server can still refuse it.
        if (minecraft.gui.screen() != this || minecraft.player == null
                || minecraft.getConnection() == null || minecraft.player.containerMenu != menu
                || tab != Tab.BUY || rewardMode() || offerIndex != selectedOffer
                || selectedOfferTier != menu.selectedTier()
                || offerIndex < 0 || offerIndex >= menu.selectedOffers().size()
                || !canBuy(menu.selectedOffers().get(offerIndex), quantity))
            return;
        ClientPacketDistributor.sendToServer(new TraderBuyPayload(
                menu.containerId, menu.selectedTier(), offerIndex, quantity));
    }

    /**
     * Requires the screen and menu to be current, the sell tab, the selected slot, and a quantity
     * between 1 and 64. It then checks again that the slot holds the selected item.
     */
    private void sell(int slot, int quantity) {
        if (minecraft.gui.screen() != this || minecraft.player == null || minecraft.gameMode == null
                || minecraft.player.containerMenu != menu || tab != Tab.SELL || slot != selectedSellSlot
                || slot < 0 || slot >= menuPlayerInventory().getNonEquipmentItems().size() || quantity <= 0 || quantity > 64) return;
        ItemStack selected = menuPlayerInventory().getNonEquipmentItems().get(slot);
        if (!ItemStack.isSameItemSameComponents(selectedSellItem, selected)) return;
        // The quantity is adjusted to complete packages before both the check and the request. For
        // example, slot 3 with an adjusted quantity of 10 sends button id 5000 + 3 * 64 + 10 - 1 =
        // 5201.
        int completePackage = menu.completeSaleQuantity(selected, quantity);
        if (!TraderActionAvailability.sell(true, menu.quoteSale(selected, completePackage),
                selected.getCount(), completePackage, 64).allowed()) return;
        // The button id encodes the inventory slot and the sold quantity.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 5000 + slot * 64 + completePackage - 1);
    }

    private void acceptMission(int offerIndex) {
        // The pending flag blocks repeated clicks until containerTick sees the answer. The button
        // id is 10000 plus the offer index.
        if (pendingMissionSelection) return;
        pendingMissionSelection = true;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 10000 + offerIndex);
    }

    Component rewardInstruction(TraderMenuData.ActiveMissionView mission) {
        // With a single choice there is only one instruction. With two, the text depends on
        // whether the first pick was made, and names that item.
        int availableChoices = mission.rewardChoiceCount();
        if (availableChoices == 1)
            return MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_instruction");
        int first = rewardSelection.first();
        return first == -1
                ? MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_choose_two")
                : Component.translatable("gui.b7_settlements.trader.reward_choose_second",
                playerFacingName(stack(mission.itemChoices().get(first))));
    }

    String rewardButtonKey(int index, TraderMenuData.ActiveMissionView mission) {
        // The label moves through select, unselect for the already picked card, and accept-pair
        // once a first pick exists. Single-choice rewards always use accept.
        if (mission.rewardChoiceCount() == 1) return "gui.b7_settlements.trader.reward_accept";
        if (rewardSelection.first() == index) return "gui.b7_settlements.trader.reward_unselect";
        if (rewardSelection.first() == -1)
            return "gui.b7_settlements.trader.reward_select";
        return "gui.b7_settlements.trader.reward_accept_pair";
    }

    void claim(int index) {
        TraderMenuData.ActiveMissionView mission = menu.opening().activeMission();
        // Does nothing while a claim is pending, outside the REWARD_AVAILABLE phase, for an
        // out-of-range index, or when this screen's menu is no longer open.
        if (pendingRewardClaim || mission == null || !mission.phase().equals("REWARD_AVAILABLE")
                || index < 0 || index >= mission.itemChoices().size() || minecraft.player == null
                || minecraft.gameMode == null || minecraft.player.containerMenu != menu) return;
        // The selection returns nothing while it waits for a second pick. Clicking the picked card
        // again is handled inside it.
        Optional<MissionRewardChoiceSelection.Selection> completed = rewardSelection.choose(index, mission.rewardChoiceCount());
        if (completed.isEmpty()) return;
        MissionRewardChoiceSelection.Selection claim = completed.orElseThrow();
        pendingRewardClaim = true;
        // A single pick sends 11000 plus the index. A pair sends 14000 + first * 5 + second, so
        // picks 1 and 3 give 14008. The factor 5 matches the five choices that reward mode
        // requires.
        int action = claim.second() == -1
                ? 11000 + claim.first()
                : 14000 + claim.first() * 5 + claim.second();
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
    }

    private void abandonMission() {
        TraderMenuData.ActiveMissionView mission = menu.opening().activeMission();
        if (mission == null || missionAbandoned || minecraft.player == null || minecraft.gameMode == null) return;
        // Only opens the confirmation for this mission's id. Nothing is sent until
        // confirmAbandonMission runs.
        abandonConfirmation.open(mission.missionUuid());
        rebuildWidgets();
    }

    private void confirmAbandonMission() {
        TraderMenuData.ActiveMissionView mission = menu.opening().activeMission();
        // The request is sent only when the screen and menu are current and
        // abandonConfirmation.send accepts the mission id and the reply revision.
        if (mission == null || minecraft.gui.screen() != this || minecraft.player == null
                || minecraft.gameMode == null || minecraft.player.containerMenu != menu
                || missionAbandoned
                || !abandonConfirmation.send(mission.missionUuid(), menu.replyRevision())) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 12_000);
    }

    /**
     * Tier changes go to the server. The new tier shows up in menu.selectedTier(), and
     * containerTick then resets the selections.
     */
    private void previousTier() { minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 13_000); }
    private void nextTier() { minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 13_001); }
    /**
     * Claiming a route sets the same pending flag as claimBikeRoute, so one click at a time is in
     * flight until containerTick sees the answer.
     */
    private void claimRoute() { if (pendingRouteClaim) return; pendingRouteClaim = true; minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 13_002); }

    private void claimBikeRoute() {
        if (pendingRouteClaim) return;
        pendingRouteClaim = true;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 13_003);
    }

    /** Adds a bicycle claim button next to the plain claim when the route offer allows it. */
    private void routeClaimButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
            int width, int height, Component text, Runnable action, boolean enabled) {
        // Without the bicycle option, a single claim button is drawn.
        if (!TraderRouteBicycle.visible(menu.opening().routeOffer())) {
            primaryActionButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled);
            return;
        }
        // In the wide layout the bicycle button has the same width and sits to the left. In the
        // compact layout the width is split between two buttons with a 6-pixel gap: a width of 130
        // gives 62 for the bicycle and 62 for the plain claim.
        int bicycleX = x - width - 6;
        int bicycleWidth = width;
        if (layout.compact()) {
            bicycleWidth = (width - 6) / 2;
            width = width - bicycleWidth - 6;
            bicycleX = x + width + 6;
        }
        primaryActionButton(graphics, mouseX, mouseY, x, y, width, height,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route_plain"), action, enabled);
        primaryActionButton(graphics, mouseX, mouseY, bicycleX, y, bicycleWidth, height,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route_bicycle"), this::claimBikeRoute,
                enabled);
    }

    private List<Integer> filteredOffers() {
        // Returns indices into menu.selectedOffers() that pass the category filter and the search,
        // which is matched against the lowercased display name and the item id. The list is
        // immutable.
        String needle = searchText.trim().toLowerCase(Locale.ROOT);
        List<Integer> offers = new ArrayList<>();
        List<TraderMenuData.OfferView> visibleOffers = menu.selectedOffers();
        for (int index = 0; index < visibleOffers.size(); index++) {
            TraderMenuData.OfferView offer = visibleOffers.get(index);
            if (!category.equals("all") && !category.equals(offer.category())) continue;
            String displayName = playerFacingName(stack(offer.itemId())).getString().toLowerCase(Locale.ROOT);
            if (ItemSearchApi.matches(needle, displayName, offer.itemId())) offers.add(index);
        }
        return List.copyOf(offers);
    }

    private List<Integer> sellableSlots() {
        // Lists the non-empty slots that this trader quotes above zero, in inventory order.
        List<Integer> result = new ArrayList<>();
        NonNullList<ItemStack> stacks = menuPlayerInventory().getNonEquipmentItems();
        for (int slot = 0; slot < stacks.size(); slot++) {
            ItemStack stack = stacks.get(slot);
            if (!stack.isEmpty() && menu.quoteSale(stack) > 0) result.add(slot);
        }
        return List.copyOf(result);
    }

    static String localizedRarity(String internalValue) {
        // A null or blank rarity maps to the "unknown" key. Other values are stripped and
        // lowercased to form the key suffix.
        String key = internalValue == null || internalValue.isBlank()
                ? "unknown" : internalValue.strip().toLowerCase(Locale.ROOT);
        return MissionBriefingPresentation.text("gui.b7_settlements.trader.rarity." + key).getString();
    }

    static String localizedStats(String encoded) {
        if (encoded == null || encoded.isBlank()) return "";
        List<String> parts = new ArrayList<>();
        // Splits on pipes and turns each known code into a translated label followed by its
        // amount. Unknown codes are kept as written. For example, "DMG 5 | XYZ" becomes the damage
        // label, " 5", then "  |  XYZ".
        for (String rawPart : encoded.split("\\s*\\|\\s*")) {
            String part = rawPart.strip();
            if (part.isEmpty()) continue;
            int separator = part.indexOf(' ');
            String code = separator < 0 ? part : part.substring(0, separator);
            String amount = separator < 0 ? "" : part.substring(separator + 1).strip();
            String statKey = switch (code) {
                case "DMG" -> "damage";
                case "ARM" -> "armor";
                case "DUR" -> "durability";
                case "FOOD" -> "nutrition";
                case "HYD" -> "hydration";
                case "TECH" -> "technology";
                case "HEAL" -> "healing";
                case "PLACE" -> "placeable";
                default -> "";
            };
            if (statKey.isEmpty()) { parts.add(part); continue; }
            String label = MissionBriefingPresentation.text(
                    "gui.b7_settlements.trader.stat." + statKey).getString();
            parts.add(amount.isEmpty() ? label : label + " " + amount);
        }
        return String.join("  |  ", parts);
    }

    /**
     * Reads the local player's inventory, so it needs minecraft.player to be set.
     */
    private Inventory menuPlayerInventory() { return minecraft.player.getInventory(); }
    static ItemStack stack(String itemId) {
        try {
            // An unknown id gives an empty stack. A malformed id throws during parsing, which is
            // also mapped to an empty stack.
            Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(itemId)).orElse(null);
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException failure) { return ItemStack.EMPTY; }
    }

    static Component playerFacingName(ItemStack stack) {
        // An empty stack is shown with the unavailable-item text in place of its name.
        return stack.isEmpty()
                ? MissionBriefingPresentation.text("gui.b7_settlements.trader.unavailable_item")
                : stack.getHoverName();
    }

    private void drawLargeItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, float scale) {
        // Draws the item scaled around its top-left corner. A scale of 3 turns the 16-pixel item
        // into 48 pixels.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.fakeItem(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    private void drawAnimatedIcon(GuiGraphicsExtractor graphics, String key,
            DtcPixelIcons.Icon icon, int centerX, int centerY, int baseScale, int maxWidth,
            int maxHeight, boolean hovered, int color) {
        // Overload for icons that have no item symbol.
        drawAnimatedIcon(graphics, key, icon, null, centerX, centerY, baseScale,
                maxWidth, maxHeight, hovered, color);
    }

    private void drawAnimatedIcon(GuiGraphicsExtractor graphics, String key,
            DtcPixelIcons.Icon icon, Symbol symbol, int centerX, int centerY,
            int baseScale, int maxWidth, int maxHeight, boolean hovered, int color) {
        // The scale eases 38% of the way toward its target on each frame. From 1.0 toward 1.08 the
        // next value is 1.0304. The target is also capped so that the icon fits the given box.
        float current = iconScales.getOrDefault(key, 1.0F);
        float desired = Math.min(hovered ? ICON_HOVER_SCALE : 1.0F,
                Math.min(maxWidth / (float) (icon.width() * baseScale),
                        maxHeight / (float) (icon.height() * baseScale)));
        current += (desired - current) * 0.38F;
        iconScales.put(key, current);
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX, centerY);
        graphics.pose().scale(current, current);
        // The item symbol is drawn when one exists and draws. Otherwise the pixel icon is drawn at
        // the same center.
        if (symbol == null || !TraderItemSymbols.draw(graphics, symbol, 0, 0,
                icon.width() * baseScale))
            DtcPixelIcons.drawCenteredDetailed(graphics, icon, 0, 0, baseScale, color);
        graphics.pose().popMatrix();
    }

    private MouseButtonEvent logicalEvent(MouseButtonEvent event) {
        // Undoes the viewport offset and scale, so the event carries logical coordinates.
        return new MouseButtonEvent((event.x() - layout.viewportLeft()) / layout.scale(),
                (event.y() - layout.viewportTop()) / layout.scale(), event.buttonInfo());
    }

    /**
     * Pointer conversions floor to whole logical pixels. The presentation conversions below go the
     * other way and round to screen pixels for tooltip anchors.
     */
    private int logicalMouseX(double value) { return (int) Math.floor((value - layout.viewportLeft()) / layout.scale()); }
    private int logicalMouseY(double value) { return (int) Math.floor((value - layout.viewportTop()) / layout.scale()); }
    int presentationMouseX(double logical) { return layout.scaled() ? (int) Math.round(layout.viewportLeft() + logical * layout.scale()) : (int) Math.round(logical); }
    int presentationMouseY(double logical) { return layout.scaled() ? (int) Math.round(layout.viewportTop() + logical * layout.scale()) : (int) Math.round(logical); }
    /**
     * Registers a SELECTION hotspot, shifted by the frame origin into absolute logical
     * coordinates.
     */
    private void hot(int x, int y, int width, int height, Runnable action, Component tooltip, boolean enabled) { hotspots.add(new Hotspot(leftPos + x, topPos + y, width, height, action, tooltip, enabled, HotspotFeedback.SELECTION)); }
    /**
     * Registers a CONTROL hotspot, which gets hover ticks, narration and tooltips.
     */
    private void control(int x, int y, int width, int height, Runnable action, Component tooltip, boolean enabled) { hotspots.add(new Hotspot(leftPos + x, topPos + y, width, height, action, tooltip, enabled, HotspotFeedback.CONTROL)); }
    boolean hover(int x, int y, int width, int height, double pointerX, double pointerY) { return insideAbsolute(x, y, width, height, pointerX, pointerY); }
    /**
     * Inclusive at the left and top edges and exclusive at the right and bottom, relative to the
     * frame origin.
     */
    private boolean insideAbsolute(int x, int y, int width, int height, double pointerX, double pointerY) { return pointerX >= leftPos + x && pointerX < leftPos + x + width && pointerY >= topPos + y && pointerY < topPos + y + height; }
    private String fitPixels(String text, int maxWidth) {
        // Removes characters from the end until the rest plus an ellipsis fits. When not even one
        // character fits, the result is empty.
        if (font.width(text) <= maxWidth) return text;
        String suffix = "…";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + suffix) > maxWidth) end--;
        return end == 0 ? "" : text.substring(0, end) + suffix;
    }

    Component fittedHeading(String text, int maxWidth) {
        // Same trimming as fitPixels, but measured with the heading style applied. The width is at
        // least 1, and an empty component is returned when nothing fits.
        int safeWidth = Math.max(1, maxWidth);
        Component full = TraderFrontendAssets.heading(Component.literal(text));
        if (font.width(full) <= safeWidth) return full;
        String suffix = "…";
        for (int end = text.length(); end > 0; end--) {
            Component candidate = TraderFrontendAssets.heading(Component.literal(text.substring(0, end) + suffix));
            if (font.width(candidate) <= safeWidth) return candidate;
        }
        return Component.empty();
    }
    private static String fit(String text, int maxWidth) { return text.length() <= maxWidth ? text : text.substring(0, maxWidth - 1) + "…"; }
    private static String clock(int dayTime) {
        // dayTime counts 1000 units per hour, and 360 minutes are added, so 0 reads 06:00. For
        // example, 18000 gives 1080 + 360 = 1440, which wraps to 00:00.
        int minutes = Math.floorMod(dayTime * 60 / 1000 + 360, 24 * 60);
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    static String countdown(int targetDay, int currentDay, int dayTime) {
        // A day is 24000 units. For example, day 10 seen from day 8 at dayTime 6000 leaves 42000
        // units, which is 2520 minutes, shown as "1T 18:00". Past targets show zero.
        long remainingMinutes = Math.max(0L, (targetDay - currentDay) * 24_000L - Math.floorMod(dayTime, 24_000))
                * 24L * 60L / 24_000L;
        long days = remainingMinutes / (24L * 60L);
        long hours = remainingMinutes / 60L % 24L;
        long minutes = remainingMinutes % 60L;
        return String.format(Locale.ROOT, "%dT %02d:%02d", days, hours, minutes);
    }

    private static DtcPixelIcons.Icon categoryIcon(String category) {
        // Any id without its own icon, including "all", uses the ALL icon.
        return switch (category) {
            case "food" -> DtcPixelIcons.Icon.FOOD;
            case "drink" -> DtcPixelIcons.Icon.DRINK;
            case "medicine" -> DtcPixelIcons.Icon.MEDICINE;
            case "tool" -> DtcPixelIcons.Icon.TOOL;
            case "weapon" -> DtcPixelIcons.Icon.WEAPON;
            case "armor" -> DtcPixelIcons.Icon.ARMOR;
            case "furniture" -> DtcPixelIcons.Icon.FURNITURE;
            default -> DtcPixelIcons.Icon.ALL;
        };
    }

    private void drawTraderHouse(GuiGraphicsExtractor graphics, String biomeSymbol, int x, int y, int color) {
        // A biome badge is drawn over the house's corner only when the symbol maps to a specific
        // biome icon.
        DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.TRADER, x, y, 2, color);
        DtcPixelIcons.Icon biome = biomeIcon(biomeSymbol);
        if (biome == DtcPixelIcons.Icon.TRADER) return;
        graphics.fill(x + 11, y + 11, x + 21, y + 21, BADGE_PLATE);
        DtcPixelIcons.draw(graphics, biome, x + 12, y + 12, 1, color);
    }

    static DtcPixelIcons.Icon biomeIcon(String biomeSymbol) {
        // Unknown symbols map to the plain TRADER icon, which drawTraderHouse takes to mean that
        // no badge is drawn.
        return switch (biomeSymbol) {
            case "PINE_TRADER" -> DtcPixelIcons.Icon.PINE;
            case "SMOKE_TRADER" -> DtcPixelIcons.Icon.SMOKE;
            case "SUN_TRADER" -> DtcPixelIcons.Icon.SUN;
            case "SNOWFLAKE_TRADER" -> DtcPixelIcons.Icon.SNOWFLAKE;
            case "RADIATION_TRADER" -> DtcPixelIcons.Icon.RADIATION;
            default -> DtcPixelIcons.Icon.TRADER;
        };
    }
    static int tierColor(int tier) { return TierPaletteApi.argbColor(tier); }

    /**
     * Declaration order is the tab order on screen. renderTabs treats the first two constants as
     * the trade group.
     */
    private enum Tab {
        BUY("gui.b7_settlements.trader.tab.buy", DtcPixelIcons.Icon.BUY, Symbol.BUY),
        SELL("gui.b7_settlements.trader.tab.sell", DtcPixelIcons.Icon.SELL, Symbol.SELL),
        MISSIONS("gui.b7_settlements.trader.tab.missions", DtcPixelIcons.Icon.JOBS,
                Symbol.MISSIONS),
        ROUTE("gui.b7_settlements.trader.tab.route", DtcPixelIcons.Icon.ROUTE, Symbol.ROUTE);

        private final String key;
        private final DtcPixelIcons.Icon icon;
        private final Symbol symbol;
        Tab(String key, DtcPixelIcons.Icon icon, Symbol symbol) {
            this.key = key; this.icon = icon; this.symbol = symbol;
        }
    }

    /**
     * CONTROL hotspots give hover ticks, narration and an open tick on click. SELECTION hotspots
     * give only a hover tick on click, and their tooltip is left out on the buy tab.
     */
    private enum HotspotFeedback { CONTROL, SELECTION }

    /**
     * Coordinates are absolute logical positions. The id is derived from geometry so that keyboard
     * focus finds the same control on the next frame.
     */
    private record Hotspot(int x, int y, int width, int height, Runnable action, Component tooltip, boolean enabled, HotspotFeedback feedback) {
        String id() { return "hot:" + x + ":" + y + ":" + width + ":" + height; }
        boolean contains(double pointerX, double pointerY) { return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height; }
    }
    private static final class NumericEditBox extends EditBox {
        private NumericEditBox(Font font, int x, int y, int width, int height, Component message) { super(font, x, y, width, height, message); }
        /**
         * Values that TraderPurchaseMath.inputAllowed rejects are ignored, and the box keeps its
         * previous text.
         */
        @Override public void setValue(String value) { if (TraderPurchaseMath.inputAllowed(value)) super.setValue(value); }
        /**
         * Inserted text is filtered first. If any character in it is not a digit, the whole
         * insertion is dropped.
         */
        @Override public void insertText(String value) { String filtered = StringUtil.filterText(value); if (filtered.chars().allMatch(character -> character >= '0' && character <= '9')) super.insertText(filtered); }
    }
}
