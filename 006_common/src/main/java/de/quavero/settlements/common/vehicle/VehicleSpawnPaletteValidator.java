/*
 * Checks a vehicle spawn palette against a vehicle profile Catalog that has already been
 * validated, and returns the same document unchanged when every entry passes. Header checks run
 * first: schema version, a canonical profile source and a non-empty entry list. Each entry must
 * then have a unique ID, refer to a catalog group with exactly two components, pass the
 * explosive-name check, stay within fixed placement limits, and use only known zones and contexts.
 * Failures throw IllegalArgumentException at the first broken rule.
 */
package de.quavero.settlements.common.vehicle;

import de.quavero.settlements.common.util.AssetIds;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Validates the two-part vehicle palette entries that may participate in worldgen.
 */
public final class VehicleSpawnPaletteValidator {
    /** Schema contract version. */
    public static final int SCHEMA_VERSION = 1;
    /**
     * The fixed sets of names that zones and allowed_contexts may use. Matching is exact and
     * case-sensitive.
     */
    private static final Set<String> ZONES =
            Set.of("START_FOREST", "BURNT_FOREST", "DESERT", "SNOW", "RADIOACTIVE");
    private static final Set<String> CONTEXTS =
            Set.of("ROAD_EDGE", "PARKING", "RUIN", "SCRAPYARD");

    private VehicleSpawnPaletteValidator() {
    }

    /** Enforces catalog links and placement limits. */
    public static VehicleSpawnPaletteDocument validate(
            VehicleSpawnPaletteDocument document,
            VehicleProfileValidator.Catalog profiles
    ) {
        Objects.requireNonNull(document, "vehicle spawn palette");
        Objects.requireNonNull(profiles, "vehicle profiles");
        if (document.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "unsupported vehicle palette schema " + document.schemaVersion());
        }
        // The source must equal its own canonical form as produced by AssetIds.parse.
        if (document.vehicleProfileSource() == null
                || !AssetIds.parse(document.vehicleProfileSource()).canonical()
                        .equals(document.vehicleProfileSource())) {
            throw new IllegalArgumentException(
                    "vehicle_profile_source must be canonical");
        }
        if (document.entries() == null || document.entries().isEmpty()) {
            throw new IllegalArgumentException(
                    "vehicle palette entries are required");
        }
        var ids = new HashSet<String>();
        for (var entry : document.entries()) {
            Objects.requireNonNull(entry, "vehicle palette entry");
            // The ID format is checked before add, so a malformed ID never enters the set. A
            // duplicate fails on the second occurrence.
            if (entry.id() == null || !entry.id().matches("[a-z0-9._-]+")
                    || !ids.add(entry.id())) {
                throw new IllegalArgumentException(
                        "duplicate/invalid vehicle palette ID " + entry.id());
            }
            // Entries may only refer to groups that exist in the profile catalog.
            var group = profiles.groupsById().get(entry.groupId());
            if (group == null) {
                throw new IllegalArgumentException(
                      "missing vehicle group " + entry.groupId());
            }
            // The catalog accepts groups of up to 8 components, but a palette entry may only use a
            // two-part group.
            if (group.components().size() != 2) {
                throw new IllegalArgumentException(
                      "worldgen vehicle must have exactly two parts: "
                                + entry.groupId());
            }
            VehicleProfileValidator.rejectExplosive(entry.id());
            // Inclusive ranges: weight 1 to 10000, max per chunk 1 to 2, placement retries 1 to 4,
            // clearance 1 to 16 blocks.
            if (entry.weight() < 1 || entry.weight() > 10_000
                    || entry.maxPerChunk() < 1 || entry.maxPerChunk() > 2
                    || entry.maxPlacementRetries() < 1
                    || entry.maxPlacementRetries() > 4
                    || entry.clearanceBlocks() < 1
                    || entry.clearanceBlocks() > 16) {
                throw new IllegalArgumentException(
                        "unsafe vehicle placement limits for " + entry.id());
            }
            requireSubset(entry.zones(), ZONES, "zones", entry.id());
            // allowed_contexts is checked before the parked rule, so it is known to be non-null
            // and non-empty there.
            requireSubset(entry.allowedContexts(), CONTEXTS,
                    "allowed_contexts", entry.id());
            // A parked vehicle needs PARKING or ROAD_EDGE among its contexts; RUIN alone fails.
            if (entry.parked() && !entry.allowedContexts().contains("PARKING")
                    && !entry.allowedContexts().contains("ROAD_EDGE")) {
                throw new IllegalArgumentException(
                        "parked vehicle lacks a parking context " + entry.id());
            }
        }
        // The document is returned as given, not copied or rebuilt.
        return document;
    }

    private static void requireSubset(
            List<String> values,
            Set<String> allowed,
            String field,
            String id
    ) {
        // The list must be non-null, non-empty, free of duplicates and drawn only from the allowed
        // set. ["DESERT", "DESERT"] fails because the set size 1 differs from the list size 2.
        if (values == null || values.isEmpty() || new HashSet<>(values).size()
                != values.size() || !allowed.containsAll(values)) {
            throw new IllegalArgumentException("invalid " + field + " for " + id);
        }
    }
}
