/*
 * Holds one reload's verified structure-connection profiles as immutable records. Each constructor
 * copies or checks its input, so any snapshot that exists holds only profiles with at least one
 * connection, and only connections of width 1 to 16 that name a template.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The structure-connection profiles of one reload: for each structure id, the points where a road
 * may connect to it. Each connection names the reusable template that builds the joint.
 */
public record VerifiedStructureProfileSnapshot(
        long generation,
        Map<String, Profile> profiles
) {
    public VerifiedStructureProfileSnapshot {
        // The copy is unmodifiable and rejects null keys or values.
        profiles = Map.copyOf(profiles);
    }

    public record Profile(String structureId, List<Connection> connections) {
        public Profile {
            Objects.requireNonNull(structureId, "structureId");
            connections = List.copyOf(connections);
            if (connections.isEmpty()) {
                throw new IllegalArgumentException("Structure profile " + structureId + " has no connections");
            }
        }
    }

    /**
     * A connection point relative to the structure origin, the road width it accepts, and the
     * template id that builds the joint.
     */
    public record Connection(int offsetX, int offsetY, int offsetZ, int width, String template) {
        public Connection {
            Objects.requireNonNull(template, "template");
            // A width of 0 or 17 is refused, while 1 and 16 both pass.
            if (width < 1 || width > 16) {
                throw new IllegalArgumentException("Connection width must be 1..16");
            }
        }
    }
}
