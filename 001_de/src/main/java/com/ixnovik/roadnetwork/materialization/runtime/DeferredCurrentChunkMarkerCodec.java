/*
 * Turns a marker into one pipe-separated line and back. encode writes a version tag and then seven
 * fields in a fixed order. decode accepts only text with exactly that tag and eight parts, and
 * returns empty rather than throwing. Because no text field may contain the separator, encode
 * followed by decode gives an equal marker.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.Objects;
import java.util.Optional;

/**
 * The marker a chunk carries while road work for it is pending or applied. It binds the chunk to
 * the exact world, cities index, road plan and chunk slice the work was planned against; the text
 * form is what the chunk attachment stores.
 */
final class DeferredCurrentChunkMarkerCodec {
    private static final String SEPARATOR = "|";
    private static final String VERSION = "road-marker-v1";

    private DeferredCurrentChunkMarkerCodec() {
    }

    record Marker(
            String dimension,
            int chunkX,
            int chunkZ,
            String worldIdentityRootSha256,
            String citiesIndexRootSha256,
            String roadPlanRootSha256,
            String chunkSliceRootSha256
    ) {
        Marker {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(worldIdentityRootSha256, "worldIdentityRootSha256");
            Objects.requireNonNull(citiesIndexRootSha256, "citiesIndexRootSha256");
            Objects.requireNonNull(roadPlanRootSha256, "roadPlanRootSha256");
            Objects.requireNonNull(chunkSliceRootSha256, "chunkSliceRootSha256");
            // Rejecting the separator in every text field keeps each encoded marker splittable
            // into exactly eight parts.
            for (String part : new String[] {dimension, worldIdentityRootSha256, citiesIndexRootSha256,
                    roadPlanRootSha256, chunkSliceRootSha256}) {
                if (part.contains(SEPARATOR)) {
                    throw new IllegalArgumentException("ROAD_MARKER_FIELD_CONTAINS_SEPARATOR");
                }
            }
        }

        /** A key naming this marker inside journal keys. */
        String key() {
            return encode(this);
        }
    }

    static String encode(Marker marker) {
        // For example, dimension d at chunk 3, -2 with roots a, b, c and e encodes as
        // road-marker-v1|d|3|-2|a|b|c|e.
        return String.join(SEPARATOR, VERSION, marker.dimension(), Integer.toString(marker.chunkX()),
                Integer.toString(marker.chunkZ()), marker.worldIdentityRootSha256(),
                marker.citiesIndexRootSha256(), marker.roadPlanRootSha256(), marker.chunkSliceRootSha256());
    }

    /** Empty for text that is not a complete marker of this version. */
    static Optional<Marker> decode(String text) {
        if (text == null || text.isEmpty()) {
            return Optional.empty();
        }
        // The -1 limit keeps trailing empty parts, so a marker with an empty last field still
        // splits into eight.
        String[] parts = text.split("\\|", -1);
        if (parts.length != 8 || !VERSION.equals(parts[0])) {
            return Optional.empty();
        }
        try {
            return Optional.of(new Marker(parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                    parts[4], parts[5], parts[6], parts[7]));
        } catch (RuntimeException malformed) {
            return Optional.empty();
        }
    }
}
