/*
 * Splits an id at its first colon into namespace and path and checks each against its pattern.
 * parse throws IllegalArgumentException on bad input, and isValid turns that exception into a
 * boolean. ParsedAssetId.canonical joins the parts back together with a colon.
 */
package de.quavero.settlements.common.util;

import java.util.regex.Pattern;

/**
 * Resource identifiers "namespace:path". An id without a namespace belongs to b7_settlements.
 * Namespaces use [a-z0-9_.-], paths [a-z0-9/._-]; nothing is rewritten except the added default
 * namespace, so parse(id).canonical().equals(id) tests for a canonical, namespaced id.
 */
public final class AssetIds {
    public static final String DEFAULT_NAMESPACE = "b7_settlements";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");

    private AssetIds() {
    }

    public static boolean isValid(String id) {
        try {
            parse(id);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    public static ParsedAssetId parse(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("asset id is missing");
        }
        // Only the first colon splits. A later colon stays in the path and fails PATH, so "a:b:c"
        // is invalid.
        int separator = id.indexOf(':');
        // "house" parses to b7_settlements and house, while ":house" leaves an empty namespace
        // that fails the pattern.
        String namespace = separator < 0 ? DEFAULT_NAMESPACE : id.substring(0, separator);
        String path = separator < 0 ? id : id.substring(separator + 1);
        // Uppercase fails both patterns, so "House" is rejected rather than lowercased.
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("invalid resource identifier: " + id);
        }
        return new ParsedAssetId(namespace, path);
    }

    public record ParsedAssetId(String namespace, String path) {
        public String canonical() {
            return namespace + ":" + path;
        }
    }
}
