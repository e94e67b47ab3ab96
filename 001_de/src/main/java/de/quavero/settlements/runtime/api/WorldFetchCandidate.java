/*
 * Candidate spot for a fetch task, with a weight, a room, a fallback priority and an inclusive
 * tier range.
 */
package de.quavero.settlements.runtime.api;

public record WorldFetchCandidate(
        String candidateId,
        String candidateGroup,
        WorldPoint position,
        String facing,
        double weight,
        String roomId,
        int minimumTier,
        int maximumTier,
        int fallbackPriority
) {
    /**
     * Both bounds are inclusive, so a range of 2..4 accepts 2, 3 and 4; if the minimum exceeds the
     * maximum, no tier fits.
     */
    public boolean supportsTier(int tier) {
        return tier >= minimumTier && tier <= maximumTier;
    }
}
