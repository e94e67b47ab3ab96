package de.quavero.settlements.runtime.economy;

import java.util.Optional;

/** Tracks a player's one or two reward picks. */
public final class MissionRewardChoiceSelection {
    public record Selection(int first, int second) {}

    private int first = -1;
    public int first() { return first; }
    public void clear() { first = -1; }

    /** Returns a selection once enough picks are made; picking the first index again clears it. */
    public Optional<Selection> choose(int index, int required) {
        // Valid picks are indices 0 to 4 with 1 or 2 required; anything else also drops a pending
        // first pick.
        if (index < 0 || index >= 5
                || required < 1 || required > 2) {
            clear(); return Optional.empty();
        }
        // A single pick returns -1 as second.
        if (required == 1) { clear(); return Optional.of(new Selection(index, -1)); }
        // Picking the stored index again toggles it off.
        if (first == index) { clear(); return Optional.empty(); }
        if (first == -1) { first = index; return Optional.empty(); }
        Selection result = new Selection(first, index); clear(); return Optional.of(result);
    }
}
