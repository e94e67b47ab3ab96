/*
 * The record does not check its bounds, so hasPositiveVolume is what rejects flat or inverted
 * boxes. For example, x from 0 to 16 spans one block, while 8 to 8 has no volume.
 */
package de.quavero.settlements.common.model;

/** Interaction box of a loot node in sixteenths of a block, relative to its anchor block. */
public record LootInteractionBox(int minXSixteenths, int minYSixteenths, int minZSixteenths,
        int maxXSixteenths, int maxYSixteenths, int maxZSixteenths) {
    /** True when max exceeds min on every axis. */
    public boolean hasPositiveVolume() {
        return maxXSixteenths > minXSixteenths && maxYSixteenths > minYSixteenths
                && maxZSixteenths > minZSixteenths;
    }
}
