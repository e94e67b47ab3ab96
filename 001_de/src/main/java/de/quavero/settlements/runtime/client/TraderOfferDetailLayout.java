/*
 * Computes the rectangles of the offer-detail card from a screen layout: a scrollable content
 * area, a footer row of minus, quantity, plus and maximum controls, the y position of the total,
 * and the buy button. Compact and regular layouts use separate geometry. Rect supplies edge and
 * hit-test helpers for these boxes. maxScroll and scroll clamp the content scroll offset against
 * the viewport height.
 */
package de.quavero.settlements.runtime.client;

/** Pure layout calculations for the offer-detail panel. */
final class TraderOfferDetailLayout {
    private TraderOfferDetailLayout() {
    }

    static Panel of(TraderScreenLayout.Layout layout) {
        // The card is inset 3 px from the detail column and body top, and is 8 px narrower and 6
        // px shorter, which leaves 5 px on the right and 3 px at the bottom.
        Rect card = new Rect(layout.detailX() + 3, layout.bodyY() + 3,
                layout.detailWidth() - 8, layout.bodyHeight() - 6);
        if (layout.compact()) {
            // The compact footer sits 51 px above the card bottom. Content height is floored at 9.
            // For example, a card 100 px tall gives footer = y + 49 and content height max(9, 49 -
            // 29) = 20.
            int footer = card.bottom() - 51;
            return new Panel(card,
                    new Rect(card.x + 7, card.y + 24, card.width - 23, Math.max(9, footer - card.y - 29)),
                    footer,
                    new Rect(card.x + 7, footer + 1, 22, 19),
                    new Rect(card.x + 34, footer + 1, card.width - 123, 19),
                    new Rect(card.right() - 84, footer + 1, 22, 19),
                    new Rect(card.right() - 57, footer + 1, 50, 19),
                    footer + 30,
                    new Rect(card.x + card.width / 2, card.bottom() - 25, card.width / 2 - 7, 20));
        }
        // The regular footer sits 73 px above the card bottom. Controls go 14 px below it, the
        // total 36 px below it, and a full-width buy button 27 px above the card bottom.
        int footer = card.bottom() - 73;
        Rect content = new Rect(card.x + 7, card.y + 27, card.width - 23, footer - card.y - 32);
        int row = footer + 14;
        return new Panel(card, content, footer,
                new Rect(card.x + 7, row, 22, 19),
                new Rect(card.x + 34, row, card.width - 123, 19),
                new Rect(card.right() - 84, row, 22, 19),
                new Rect(card.right() - 57, row, 50, 19),
                footer + 36,
                new Rect(card.x + 7, card.bottom() - 27, card.width - 14, 20));
    }

    static int maxScroll(int contentHeight, int viewportHeight) {
        // The viewport counts as at least 1 px. For example, content 120 and viewport 50 give 70,
        // and content shorter than the viewport gives 0.
        return Math.max(0, contentHeight - Math.max(1, viewportHeight));
    }

    static int scroll(int current, int delta, int contentHeight, int viewportHeight) {
        // The sum is widened to long so that current + delta cannot wrap before clamping. For
        // example, current 60, delta 30 and max 70 give 70.
        long next = (long) current + delta;
        return (int) Math.max(0, Math.min(maxScroll(contentHeight, viewportHeight), next));
    }

    record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double mouseX, double mouseY) {
            // Left and top edges are inclusive and right and bottom edges are exclusive, so two
            // adjacent rectangles never both claim the same point.
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }

    record Panel(Rect card, Rect content, int footerY,
                 Rect minus, Rect quantity, Rect plus, Rect maximum,
                 int totalY, Rect buy) {
    }
}
