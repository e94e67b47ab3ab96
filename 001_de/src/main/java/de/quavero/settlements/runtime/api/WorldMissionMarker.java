/*
 * Carries a mission marker's id, type, position, facing and settings as one value.
 */
package de.quavero.settlements.runtime.api;

import java.util.Map;

/** Typed mission marker with immutable settings. */
public record WorldMissionMarker(String markerId, String markerType, WorldPoint position, String facing,
        Map<String, String> settings) {
    public WorldMissionMarker {
        // Null becomes an empty map; otherwise Map.copyOf copies it and rejects null keys or
        // values.
        settings = settings == null ? Map.of() : Map.copyOf(settings);
    }
}
