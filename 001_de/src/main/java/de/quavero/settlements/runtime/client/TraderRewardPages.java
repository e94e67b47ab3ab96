/*
 * Clamps a requested page to 0..choiceCount-1, returning -1 when there are no choices.
 */
package de.quavero.settlements.runtime.client;

/** Pure reward-page selection. */
final class TraderRewardPages {
    private TraderRewardPages() {
    }

    static int choice(int choiceCount, int requestedPage) {
        return choiceCount <= 0 ? -1 : Math.max(0, Math.min(choiceCount - 1, requestedPage));
    }
}
