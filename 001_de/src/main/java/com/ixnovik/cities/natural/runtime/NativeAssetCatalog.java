/*
 * Validates and normalizes a world's pinned catalog. The root must be 64 lowercase hex characters.
 * The mod ids are copied into a sorted, read-only set, so later changes to the caller's set do not
 * show, and equal records compare by content.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The pinned native asset catalog a natural-city world was planned with: its root digest and the
 * runtime mods whose assets it places.
 */
public record NativeAssetCatalog(String boundCatalogRootSha256, Set<String> requiredRuntimeModIds) {
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public NativeAssetCatalog {
        if (boundCatalogRootSha256 == null || !SHA256.matcher(boundCatalogRootSha256).matches()) {
            throw new IllegalArgumentException("Native asset catalog root is not a lowercase SHA-256 digest");
        }
        // Sorted, so errors and hashes list the mods in one order.
        requiredRuntimeModIds = Collections.unmodifiableSortedSet(new TreeSet<>(Objects.requireNonNull(requiredRuntimeModIds,
                "required runtime mod ids")));
    }
}
