/*
 * Named world position with a facing; a null id becomes empty and a null facing becomes NORTH.
 */
package de.quavero.settlements.runtime.api;

public record WorldAnchor(String anchorId, WorldPoint position, String facing) {
    public WorldAnchor {
        anchorId = anchorId == null ? "" : anchorId;
        facing = facing == null ? "NORTH" : facing;
    }
}
