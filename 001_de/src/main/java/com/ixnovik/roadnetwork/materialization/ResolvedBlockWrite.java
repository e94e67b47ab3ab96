/*
 * Binds one prepared write to the material name it resolved to; both parts must be non-null.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;

/**
 * A prepared write with its material resolved against the plan's material palette. The material is
 * a block id such as {@code minecraft:stone}.
 */
public record ResolvedBlockWrite(PreparedBlockWrite write, String material) {
    public ResolvedBlockWrite {
        Objects.requireNonNull(write, "write");
        Objects.requireNonNull(material, "material");
    }
}
