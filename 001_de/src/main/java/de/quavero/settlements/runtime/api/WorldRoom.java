/*
 * Groups a room's id, bounding box, placement flags and the sleeper group ids assigned to it.
 */
package de.quavero.settlements.runtime.api;

import java.util.List;

/** Room with interior, exterior and roof classification. */
public record WorldRoom(String roomId, BlockBox bounds, boolean interior, boolean exterior, boolean roof,
        List<String> sleeperGroups) {
    public WorldRoom {
        // Null becomes an empty list; otherwise an unmodifiable copy is stored.
        sleeperGroups = sleeperGroups == null ? List.of() : List.copyOf(sleeperGroups);
    }
}
