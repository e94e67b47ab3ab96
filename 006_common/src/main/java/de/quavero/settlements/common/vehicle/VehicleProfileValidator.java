/*
 * Checks a vehicle profile document and builds a Catalog lookup from it, throwing
 * IllegalArgumentException at the first broken rule. The document header is checked first: schema
 * version, source audit text and catalog digest. Then each group is checked for ID form, fixed
 * loot contract strings, a component count from 2 to 8, offsets, a single primary component at
 * 0,0, and interaction boxes. Valid groups are indexed by group ID and by component registry ID.
 * Groups are counted as two-part or multi-part. rejectExplosive is public and also used by the
 * spawn palette validator.
 */
package de.quavero.settlements.common.vehicle;

import de.quavero.settlements.common.util.AssetIds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates vehicle profile documents and builds a lookup catalog of vehicle groups.
 */
public final class VehicleProfileValidator {
    /** Schema contract version. */
    public static final int SCHEMA_VERSION = 2;
    /**
     * Exactly 64 hex digits, upper or lower case, with nothing before or after.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final List<String> HORIZONTAL_DIRECTIONS =
            List.of("north", "east", "south", "west");
    /**
     * Substrings matched against the lower-cased path part of an ID. Any match rejects the ID.
     */
    private static final List<String> EXPLOSIVE_TOKENS = List.of("tnt", "bomb", "mine",
            "explosive", "grenade", "dynamite", "warhead");

    private VehicleProfileValidator() {
    }

    /** Builds an immutable lookup after validating every vehicle group. */
    public static Catalog validate(VehicleProfileDocument document) {
        // Validation fails fast: the first broken rule throws, and no partial catalog is returned.
        Objects.requireNonNull(document, "vehicle profile document");
        if (document.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "unsupported vehicle schema " + document.schemaVersion());
        }
        requireText(document.sourceAudit(), "source_audit");
        if (document.sourceCatalogSha256() == null
                || !SHA_256.matcher(document.sourceCatalogSha256()).matches()) {
            throw new IllegalArgumentException(
                    "source_catalog_sha256 must be a SHA-256 digest");
        }
        if (document.vehicleGroups() == null || document.vehicleGroups().isEmpty()) {
            throw new IllegalArgumentException("vehicle_groups must not be empty");
        }
        var groups = new LinkedHashMap<String, VehicleProfileDocument.VehicleGroup>();
        var byComponent = new HashMap<String, Set<String>>();
        // Each group is checked to have at least two components, so every group that is not
        // two-part has 3 to 8.
        int twoPartGroups = 0;
        for (var group : document.vehicleGroups()) {
            validateGroup(group);
            // putIfAbsent returns the earlier group when the ID was already taken, and that makes
            // a duplicate an error.
            if (groups.putIfAbsent(group.groupId(), group) != null) {
                throw new IllegalArgumentException(
                        "duplicate vehicle group " + group.groupId());
            }
            if (group.components().size() == 2) {
                twoPartGroups++;
            }
            for (var component : group.components()) {
                // A component registry ID may belong to several groups, so it maps to the set of
                // owning group IDs.
                byComponent.computeIfAbsent(component.registryId(),
                        ignored -> new HashSet<>()).add(group.groupId());
            }
        }
        // Each owner set is frozen with Set.copyOf before the outer map is frozen, so the catalog
        // is immutable at both levels.
        Map<String, Set<String>> immutableComponentIndex = new HashMap<>();
        byComponent.forEach((id, owners) -> immutableComponentIndex.put(id, Set.copyOf(owners)));
        // Multi-part count is the total minus the two-part count. For example, 5 groups with 3
        // two-part groups gives 3 and 2.
        return new Catalog(Map.copyOf(groups), Map.copyOf(immutableComponentIndex),
                twoPartGroups, document.vehicleGroups().size() - twoPartGroups);
    }

    /**
     * Checks one group. It throws on the first failure and leaves nothing behind when it does.
     */
    private static void validateGroup(VehicleProfileDocument.VehicleGroup group) {
        Objects.requireNonNull(group, "vehicle group");
        requireIdSegment(group.groupId(), "group_id");
        requireRegistryId(group.primaryRegistryId(), "primary_registry_id");
        rejectExplosive(group.groupId());
        rejectExplosive(group.primaryRegistryId());
        // These three string fields must have exactly these values. Any other value, including
        // null, rejects the group.
        if (!"VEHICLE".equals(group.lootClass()) || !"FREE_LOOT".equals(group.mode())
                || !"REQUIRE_ABSENT".equals(group.blockEntityRule())) {
            throw new IllegalArgumentException(
                    "unsafe vehicle loot contract " + group.groupId());
        }
        // A group needs at least the primary component and one partner. Eight components is the
        // upper limit.
        if (group.components() == null || group.components().size() < 2) {
            throw new IllegalArgumentException(
                    "vehicle group lacks a partner " + group.groupId());
        }
        if (group.components().size() > 8) {
            throw new IllegalArgumentException(
                    "vehicle group has an unreasonable footprint " + group.groupId());
        }
        var ids = new HashSet<String>();
        var occupied = new HashSet<Long>();
        int primaryCount = 0;
        for (var component : group.components()) {
            Objects.requireNonNull(component, "vehicle component");
            requireRegistryId(component.registryId(), "component registry_id");
            rejectExplosive(component.registryId());
            if (!ids.add(component.registryId())) {
                throw new IllegalArgumentException("duplicate component "
                        + component.registryId() + " in " + group.groupId());
            }
            // Offsets from -16 to 16 inclusive are accepted on each axis.
            if (Math.abs(component.forwardOffset()) > 16
                    || Math.abs(component.rightOffset()) > 16) {
                throw new IllegalArgumentException(
                        "component offset is outside the reviewed bound in "
                                + group.groupId());
            }
            // Forward fills the high 32 bits and right, masked to unsigned, fills the low 32 bits.
            // Each offset pair gets its own key: forward 1, right -1 gives 0x00000001_FFFFFFFF.
            long packed =
                    ((long) component.forwardOffset() << 32) ^ (component.rightOffset() & 0xffff_ffffL);
            if (!occupied.add(packed)) {
                throw new IllegalArgumentException(
                        "two vehicle components share an offset in " + group.groupId());
            }
            // Matching is by registry ID. Because IDs are unique within a group, primaryCount can
            // only be 0 or 1 here.
            if (component.registryId().equals(group.primaryRegistryId())) {
                primaryCount++;
                if (component.forwardOffset() != 0 || component.rightOffset() != 0
                        || component.oppositeFacing()) {
                    throw new IllegalArgumentException(
                            "primary component must own offset 0,0 in "
                                    + group.groupId());
                }
            } else if (component.forwardOffset() == 0
                    && component.rightOffset() == 0) {
                throw new IllegalArgumentException("partner overlaps primary in "
                        + group.groupId());
            }
        }
        // A count of 0 means no component uses primary_registry_id.
        if (primaryCount != 1) {
            throw new IllegalArgumentException(
                    "primary component must occur exactly once in " + group.groupId());
        }
        validateInteractionBoxes(group);
    }

    /**
     * Each of north, east, south and west needs a box of six integers. Other map keys are not
     * checked.
     */
    private static void validateInteractionBoxes(
            VehicleProfileDocument.VehicleGroup group
    ) {
        if (group.interactionBoxes() == null) {
            throw new IllegalArgumentException(
                    "interaction_boxes are required for " + group.groupId());
        }
        for (String direction : HORIZONTAL_DIRECTIONS) {
            List<Integer> box = group.interactionBoxes().get(direction);
            // The six values read as min x, y, z followed by max x, y, z. Each min must be
            // strictly below its max, so a box with zero thickness is rejected.
            if (box == null || box.size() != 6
                    || box.get(0) >= box.get(3) || box.get(1) >= box.get(4)
                    || box.get(2) >= box.get(5)) {
                throw new IllegalArgumentException(
                        "invalid " + direction + " interaction box for "
                                + group.groupId());
            }
        }
    }

    private static void requireRegistryId(String value, String field) {
        // The value must already equal the canonical form that AssetIds.parse produces from it.
        if (value == null || !AssetIds.parse(value).canonical().equals(value)) {
            throw new IllegalArgumentException(
                    field + " must be a canonical registry ID: " + value);
        }
    }

    private static void requireIdSegment(String value, String field) {
        requireText(value, field);
        // Only lower-case letters, digits, dot, underscore and hyphen are allowed, with at least
        // one character.
        if (!value.matches("[a-z0-9._-]+")) {
            throw new IllegalArgumentException(field + " is not canonical: " + value);
        }
    }

    private static void requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
    }

    /**
     * Everything up to and including the first colon is dropped, so only the path is searched. For
     * example, "pack:Rusty_Bomb_Van" lowers to "rusty_bomb_van" and is rejected for "bomb".
     */
    public static void rejectExplosive(String value) {
        String normalized = Objects.requireNonNull(value, "registry value")
                .toLowerCase(Locale.ROOT);
        int namespaceSeparator = normalized.indexOf(':');
        String path = namespaceSeparator >= 0
                ? normalized.substring(namespaceSeparator + 1) : normalized;
        for (String token : EXPLOSIVE_TOKENS) {
            if (path.contains(token)) {
                throw new IllegalArgumentException(
                        "explosive vehicle/decor entry is forbidden: " + value);
            }
        }
    }

    /** Immutable indexes of the validated vehicle groups. */
    public record Catalog(
            Map<String, VehicleProfileDocument.VehicleGroup> groupsById,
            Map<String, Set<String>> groupsByComponent,
            int twoPartGroupCount,
            int multiPartGroupCount
    ) {
    }
}
