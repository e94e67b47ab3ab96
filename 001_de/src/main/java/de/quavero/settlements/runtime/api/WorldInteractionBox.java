/*
 * Immutable interaction bounds in sixteenth-block units, so 16 units span one block; each axis
 * needs min strictly below max.
 */
package de.quavero.settlements.runtime.api;

/** Interaction box in world coordinates, measured in sixteenths of a block. */
public record WorldInteractionBox(int minXSixteenths, int minYSixteenths, int minZSixteenths,
        int maxXSixteenths, int maxYSixteenths, int maxZSixteenths) {
    public WorldInteractionBox {
        // An empty or inverted box could never be hit, so each axis needs a positive extent.
        if (minXSixteenths >= maxXSixteenths || minYSixteenths >= maxYSixteenths
                || minZSixteenths >= maxZSixteenths) {
            throw new IllegalArgumentException("interaction box must have a positive extent");
        }
    }
}
