/*
 * Checks the fields that every asset definition shares and reports each failure to a
 * ValidationCollector with a code and a JSON path; it does not stop at the first error. common
 * runs through the header fields and the dependency mod ids, then the structure_parts list. Each
 * part must sit at the list position that matches its index and must use the bundle path derived
 * from that position. The two sets filled during the part loop feed the final check that indices
 * run contiguously from zero.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.bundle.BundlePaths;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.util.SafePaths;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Validation rules shared by every typed definition. */
final class DefinitionChecks {
    /**
     * A lowercase letter followed by 1 to 63 lowercase letters, digits or underscores, so 2 to 64
     * characters in all: "a" fails, "ab" and "my_mod2" pass.
     */
    private static final Pattern MOD_ID = Pattern.compile("[a-z][a-z0-9_]{1,63}");

    private DefinitionChecks() {}

    static void common(AssetDefinition definition, ValidationCollector collector) {
        if (definition.schemaVersion() != 1 && definition.schemaVersion() != 2
                && definition.schemaVersion() != 3
                && definition.schemaVersion() != 4
                && definition.schemaVersion() != 5
                && definition.schemaVersion() != 6) {
            collector.error("SCHEMA_VERSION", "$.schema_version", "only schema_version 1, 2, 3, 4, 5 and 6 are supported");
        }
        if (!AssetIds.isValid(definition.assetId())) {
            collector.error("ASSET_ID", "$.asset_id", "asset id is not a valid resource identifier");
        }
        if (definition.displayName().isBlank()) {
            collector.error("DISPLAY_NAME", "$.display_name", "display_name must not be blank");
        }
        if (!Hashing.isSha256(definition.contentHash())) {
            collector.error("CONTENT_HASH", "$.content_hash", "content_hash must be a lowercase SHA-256 value");
        }
        if (definition.validationStatus() != ValidationStatus.VALID
                && definition.validationStatus() != ValidationStatus.VALID_WITH_WARNINGS) {
            collector.error("VALIDATION_STATUS", "$.validation_status", "asset must have an accepted validation status");
        }
        // The list position goes into the JSON path, so a bad third entry is reported at
        // $.dependency_mods[2].
        for (int i = 0; i < definition.dependencyMods().size(); i++) {
            String modId = definition.dependencyMods().get(i);
            if (!MOD_ID.matcher(modId).matches()) {
                collector.error("DEPENDENCY_MOD_ID", "$.dependency_mods[" + i + "]", "invalid mod id: " + modId);
            }
        }
        if (definition.structureParts().isEmpty()) {
            collector.error("STRUCTURE_PARTS_EMPTY", "$.structure_parts", "at least one runtime structure part is required");
        }
        // indices collects each non-negative part index once and feeds the contiguity check below;
        // paths catches a bundle path used twice.
        Set<Integer> indices = new HashSet<>();
        Set<String> paths = new HashSet<>();
        for (int i = 0; i < definition.structureParts().size(); i++) {
            StructurePart part = definition.structureParts().get(i);
            String path = "$.structure_parts[" + i + "]";
            // A null part yields only this error; none of the later checks run for it.
            if (part == null) {
                collector.error("STRUCTURE_PART_NULL", path, "structure part must not be null");
                continue;
            }
            if (part.bounds() == null) {
                collector.error("STRUCTURE_PART_BOUNDS", path + ".bounds", "structure part bounds are required");
            }
            // A negative index short-circuits before add, so it never enters indices; a repeated
            // index fails because add returns false.
            if (part.index() < 0 || !indices.add(part.index())) {
                collector.error("STRUCTURE_PART_INDEX", path + ".index", "part index must be unique and non-negative");
            }
            // requireBundlePath signals a rejected path with IllegalArgumentException, whose
            // message becomes the issue; the expected-path and duplicate checks are then skipped
            // for this part.
            try {
                SafePaths.requireBundlePath(part.bundlePath());
                String expectedPath = BundlePaths.runtimeStructure(i);
                // Example: the part at list position 2 must carry index 2 and exactly the path
                // that BundlePaths.runtimeStructure(2) returns.
                if (part.index() != i || !part.bundlePath().equals(expectedPath)) {
                    collector.error("STRUCTURE_PART_PATH", path + ".bundle_path",
                            "part at list index " + i + " must use index " + i + " and path " + expectedPath);
                }
                if (!paths.add(part.bundlePath())) {
                    collector.error("STRUCTURE_PART_DUPLICATE_PATH", path + ".bundle_path", "duplicate structure part path");
                }
            } catch (IllegalArgumentException exception) {
                collector.error("STRUCTURE_PART_PATH", path + ".bundle_path", exception.getMessage());
            }
            if (!Hashing.isSha256(part.sha256())) {
                collector.error("STRUCTURE_PART_HASH", path + ".sha256", "part hash must be SHA-256");
            }
        }
        // Every value from 0 to size-1 must be present. Parts with indices 0 and 2 in a list of
        // size 2 leave 1 missing, so the loop reports once and breaks instead of reporting each
        // gap.
        for (int expected = 0; expected < definition.structureParts().size(); expected++) {
            if (!indices.contains(expected)) {
                collector.error("STRUCTURE_PART_SEQUENCE", "$.structure_parts", "part indices must be contiguous from zero");
                break;
            }
        }
    }
}
