/*
 * Draws the reward page of the trader screen: a heading, an instruction line, the money reward and
 * a paged list of item choices, each row with its own claim button. The method writes the page
 * count and a clamped page index back into the screen, so the screen's pager and this list always
 * agree. While a claim is pending, every row's button shows the pending label and is disabled.
 * With no item choices, only a reading area with the empty text is drawn.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.economy.TraderMenuData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Renders the reward selection page of the trader screen. */
final class B7Belohnung {
	/**
	 * Height in pixels of one reward row; it is used for row positions, panel height and the
	 * rows-per-page count.
	 */
	private static final int ZEILE = 24;

	private B7Belohnung() {
	}

	static void zeichne(TraderScreen screen, GuiGraphicsExtractor grafik, int mausX, int mausY, TraderMenuData.ActiveMissionView ansicht) {
		Font schrift = Minecraft.getInstance().font;
		int breite = screen.layout.width();
		int anzahl = ansicht.itemChoices().size();
		// With nothing to list there is a single page, so the pager state is reset to it before
		// returning.
		if (anzahl == 0) {
			screen.currentPages = 1;
			screen.page = 0;
			screen.renderReadingArea(grafik, Component.translatable("gui.b7_settlements.trader.reward_empty"), 12, 42, breite - 24, screen.layout.height() - 76);
			return;
		}
		grafik.text(schrift, screen.fittedHeading(Component.translatable("gui.b7_settlements.trader.reward_heading").getString(), breite - 24), 12, 28, -2831690, false);
		grafik.text(schrift, screen.fittedHeading(screen.rewardInstruction(ansicht).getString(), breite - 24), 12, 51, -1514794, false);
		grafik.text(schrift, Component.translatable("gui.b7_settlements.trader.reward_money", TraderCurrencyFormat.amount(ansicht.moneyReward())), 12, 62, -5988717, false);
		// The list starts 75 pixels down the page and keeps 26 pixels clear at the bottom.
		int kopf = 75, fuss = 26, verfuegbar = screen.layout.height() - kopf - fuss;
		// Rows per page when the list does not fit, never below 1. For a height of 200 this is
		// (200 - 128) / 24 = 3.
		int moeglich = Math.max(1, (screen.layout.height() - kopf - 47 - 6) / ZEILE);
		// If every row fits, everything goes on one page. Example with height 200: 4 rows need 4 *
		// 24 + 6 = 102 pixels but only 99 are free, so 3 rows per page are used.
		int zeilen = anzahl * ZEILE + 6 <= verfuegbar ? anzahl : moeglich;
		// Ceiling division; 4 choices at 3 rows per page give 2 pages.
		int seiten = (anzahl + zeilen - 1) / zeilen;
		screen.currentPages = seiten;
		// Clamps a stale page index, for example after the choice list shrank, into 0 to pages -
		// 1.
		screen.page = Math.max(0, Math.min(screen.page, seiten - 1));
		int start = screen.page * zeilen;
		int ende = Math.min(anzahl, start + zeilen);
		// The panel fits only the rows on this page; the last page with 1 of 4 items is 30 pixels
		// high.
		int listenHoehe = (ende - start) * ZEILE + 6;
		TraderUiTheme.drawPanel(grafik, 12, kopf, breite - 24, listenHoehe, true);
		// Button width is a quarter of the inner width, held between 74 and 120. A width of 300
		// gives 74, and 600 gives 120.
		int aktionBreite = Math.max(74, Math.min(120, (breite - 24) / 4));
		for (int i = start; i < ende; i++) {
			// Effectively final copy of the loop index, so the claim callback captures this row
			// rather than the loop variable.
			int elementIndex = i;
			int y = kopf + 4 + (i - start) * ZEILE;
			ItemStack stapel = TraderScreen.stack(ansicht.itemChoices().get(i));
			int x = breite - 17 - aktionBreite;
			boolean hover = screen.hover(15, y, breite - 30, 22, mausX, mausY);
			// The row is drawn as selected when its index matches the first entry of the reward
			// selection.
			TraderUiTheme.drawSlot(grafik, 15, y, breite - 30, 22, hover, screen.rewardSelection.first() == i, true);
			if (!stapel.isEmpty()) {
				grafik.fakeItem(stapel, 19, y + 3);
				// The item tooltip is shown only while the pointer is over the row but not over
				// its button.
				if (hover && !screen.hover(x, y, aktionBreite + 2, 22, mausX, mausY))
					grafik.setTooltipForNextFrame(schrift, stapel, screen.presentationMouseX(mausX), screen.presentationMouseY(mausY));
			}
			// The name starts at x = 41 and is fitted to stop 6 pixels before the button.
			grafik.text(schrift, screen.fittedHeading(TraderScreen.playerFacingName(stapel).getString(), x - 41 - 6), 41, y + 7, -1514794, false);
			// The button is enabled only if no claim is pending and the row has an item. Clicking
			// it claims this row's index.
			screen.primaryActionButton(grafik, mausX, mausY, x, y + 2, aktionBreite, 18, Component.translatable(screen.pendingRewardClaim ? "gui.b7_settlements.trader.reward_pending" : screen.rewardButtonKey(i, ansicht)), () -> screen.claim(elementIndex), !screen.pendingRewardClaim && !stapel.isEmpty());
		}
		// The pager is drawn only when there is more than one page.
		if (seiten > 1) screen.renderPager(grafik, mausX, mausY, 12, screen.layout.height() - 43, breite - 24);
	}
}
