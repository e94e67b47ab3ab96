/*
 * The compact constructor rejects a null rotation, so every transform has one of the four quarter
 * rotations.
 */
package de.quavero.settlements.common.model;

import java.util.Objects;

/** Placement transform of an asset: optional mirror on x, then a quarter rotation. */
public record AssetTransform(Geometry.QuarterRotation rotation, boolean mirror) {
    public AssetTransform {
        Objects.requireNonNull(rotation, "rotation");
    }
}
