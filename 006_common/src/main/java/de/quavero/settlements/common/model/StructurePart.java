/*
 * Locates one structure part in a bundle by index and path, with its bounds and a lowercased
 * SHA-256 digest.
 */
package de.quavero.settlements.common.model;

import java.util.Locale;

public record StructurePart(int index, String bundlePath, Geometry.Bounds bounds, String sha256) {
    public StructurePart {
        bundlePath = ModelSupport.text(bundlePath);
        sha256 = ModelSupport.text(sha256).toLowerCase(Locale.ROOT);
    }
}
