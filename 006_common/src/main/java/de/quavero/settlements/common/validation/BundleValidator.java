/*
 * Checks a whole asset bundle and collects every problem it finds as a list of issues instead of
 * stopping at the first. It first decodes the runtime definition and then runs the type-specific
 * and serialized-form checks. Next it compares the manifest with the definition, checks each fixed
 * path, and verifies the hash and NBT of each runtime structure part. It confirms that the
 * runtime/structures/ entries match the declared parts, then recomputes the content hash. Finally
 * it inspects the two embedded report files. The class holds no state; each call builds its own
 * issue list.
 */
package de.quavero.settlements.common.validation;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetManifest;
import de.quavero.settlements.common.model.DependencyReport;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.nbt.StructureTemplateNbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class BundleValidator {
    public ValidationReport validate(DtcAssetBundle bundle) {
        List<ValidationIssue> issues = new ArrayList<>();
        byte[] definitionBytes;
        AssetDefinition definition;
        try {
            // Any RuntimeException from reading or decoding the definition ends validation here,
            // because every later check needs the decoded definition. In that case the report
            // takes its id and type from the manifest instead.
            definitionBytes = bundle.requireEntry(bundle.manifest().runtimeDefinitionPath());
            definition = DtcJson.decodeAssetDefinition(definitionBytes);
        } catch (RuntimeException exception) {
            issues.add(new ValidationIssue("BUNDLE_DEFINITION_JSON", Severity.ERROR, "runtime/definition.json", exception.getMessage()));
            return ValidationReport.of(bundle.manifest().assetId(), bundle.manifest().assetType(), issues);
        }
        issues.addAll(AssetValidation.validate(definition).issues());
        issues.addAll(SerializedDefinitionChecks.validate(definitionBytes, definition));
        // Only schema versions 1, 2 and 3 are accepted.
        if (bundle.manifest().schemaVersion() != 1 && bundle.manifest().schemaVersion() != 2
                && bundle.manifest().schemaVersion() != 3) {
            issues.add(new ValidationIssue("MANIFEST_SCHEMA", Severity.ERROR, "manifest.json", "only schema_version 1, 2 and 3 are supported"));
        }
        if (!definition.assetId().equals(bundle.manifest().assetId())) {
            issues.add(new ValidationIssue("MANIFEST_ASSET_ID", Severity.ERROR, "manifest.json", "manifest and definition asset ids differ"));
        }
        if (definition.assetType() != bundle.manifest().assetType()) {
            issues.add(new ValidationIssue("MANIFEST_ASSET_TYPE", Severity.ERROR, "manifest.json", "manifest and definition asset types differ"));
        }
        if (definition.schemaVersion() != bundle.manifest().schemaVersion()) {
            issues.add(new ValidationIssue("MANIFEST_SCHEMA", Severity.ERROR, "manifest.json", "manifest and definition schema versions differ"));
        }
        if (!definition.contentHash().equals(bundle.manifest().contentHash())) {
            issues.add(new ValidationIssue("MANIFEST_CONTENT_HASH", Severity.ERROR, "manifest.json", "manifest and definition content hashes differ"));
        }
        if (!definition.dependencyMods().equals(bundle.manifest().dependencies())) {
            issues.add(new ValidationIssue("MANIFEST_DEPENDENCIES", Severity.ERROR, "manifest.json", "manifest and definition dependencies differ"));
        }
        if (bundle.manifest().createdAt() == null) {
            issues.add(new ValidationIssue("MANIFEST_TIMESTAMP", Severity.ERROR, "manifest.json", "created_at is required"));
        }
        if (!accepted(bundle.manifest().validationStatus())) {
            issues.add(new ValidationIssue("MANIFEST_STATUS", Severity.ERROR, "manifest.json", "manifest status must be VALID or VALID_WITH_WARNINGS"));
        }
        validateFixedPaths(bundle, issues);
        if (!definition.structureParts().equals(bundle.manifest().runtimeStructures())) {
            issues.add(new ValidationIssue("MANIFEST_STRUCTURE_PARTS", Severity.ERROR, "manifest.json", "manifest and definition structure part lists must match exactly"));
        }
        // Parts that can be read are collected here even when their hash or NBT check fails; only
        // unreadable entries are left out. A RuntimeException from anywhere in this block is
        // recorded under STRUCTURE_MISSING.
        Map<String, byte[]> runtimeParts = new HashMap<>();
        for (StructurePart part : bundle.manifest().runtimeStructures()) {
            try {
                byte[] bytes = bundle.requireEntry(part.bundlePath());
                runtimeParts.put(part.bundlePath(), bytes);
                if (!Hashing.matches(bytes, part.sha256())) {
                    issues.add(new ValidationIssue("STRUCTURE_HASH", Severity.ERROR, part.bundlePath(), "structure hash does not match manifest"));
                }
                try {
                    // Only the IOException from NBT inspection counts as a malformed structure;
                    // its message becomes the issue text.
                    StructureTemplateNbt.inspect(bytes);
                } catch (IOException exception) {
                    issues.add(new ValidationIssue("STRUCTURE_NBT", Severity.ERROR, part.bundlePath(), exception.getMessage()));
                }
            } catch (RuntimeException exception) {
                issues.add(new ValidationIssue("STRUCTURE_MISSING", Severity.ERROR, part.bundlePath(), exception.getMessage()));
            }
        }
        Set<String> declared = new HashSet<>(runtimeParts.keySet());
        // Any extra file under runtime/structures/ causes a mismatch. For example, a manifest
        // listing only a.nbt while the bundle also holds b.nbt gives actual {a, b} against
        // declared {a}.
        Set<String> actual = bundle.entries().keySet().stream().filter(path -> path.startsWith("runtime/structures/")).collect(Collectors.toSet());
        if (!actual.equals(declared)) {
            issues.add(new ValidationIssue("UNLISTED_RUNTIME_STRUCTURE", Severity.ERROR, "runtime/structures/", "runtime structure entries must exactly match the manifest"));
        }
        // The content hash is recomputed only when both part lists agree, so its input covers
        // exactly the declared bytes; otherwise the earlier issues already record the
        // inconsistency.
        if (definition.structureParts().equals(bundle.manifest().runtimeStructures()) && actual.equals(declared)) {
            try {
                String computed = ContentHash.compute(definition, runtimeParts);
                if (!computed.equals(definition.contentHash())) {
                    issues.add(new ValidationIssue("CONTENT_HASH_MISMATCH", Severity.ERROR, "runtime/definition.json", "content_hash does not match canonical definition and runtime structure bytes"));
                }
            } catch (RuntimeException exception) {
                issues.add(new ValidationIssue("CONTENT_HASH_INPUT", Severity.ERROR, "runtime/definition.json", exception.getMessage()));
            }
        }
        validateEmbeddedReports(bundle, definition, issues);
        return ValidationReport.of(definition.assetId(), definition.assetType(), issues);
    }

    /** Every manifest path must equal its fixed location inside the bundle. */
    private static void validateFixedPaths(DtcAssetBundle bundle, List<ValidationIssue> issues) {
        AssetManifest manifest = bundle.manifest();
        fixed(manifest.sourceStructurePath(), "source/project_structure.nbt", "source_structure_path", issues);
        fixed(manifest.editorMetadataPath(), "source/editor_metadata.json", "editor_metadata_path", issues);
        fixed(manifest.runtimeDefinitionPath(), "runtime/definition.json", "runtime_definition_path", issues);
        fixed(manifest.validationReportPath(), "reports/validation.json", "validation_report_path", issues);
        fixed(manifest.dependencyReportPath(), "reports/dependencies.json", "dependency_report_path", issues);
    }

    private static void fixed(String actual, String expected, String field, List<ValidationIssue> issues) {
        // A null manifest path also fails here, because the expected literal never equals null.
        if (!expected.equals(actual)) {
            issues.add(new ValidationIssue("MANIFEST_FIXED_PATH", Severity.ERROR, "manifest.json." + field, field + " must be " + expected));
        }
    }

    private static void validateEmbeddedReports(DtcAssetBundle bundle, AssetDefinition definition, List<ValidationIssue> issues) {
        try {
            // Both reports are read from their fixed locations, not through the manifest paths,
            // which validateFixedPaths has already pinned to these values.
            byte[] bytes = bundle.requireEntry("reports/validation.json");
            ValidationReport report = DtcJson.fromJson(bytes, ValidationReport.class);
            // The status is checked both as deserialized and as read from the raw JSON. This means
            // the literal status text must itself name VALID or VALID_WITH_WARNINGS, whatever
            // fromJson maps a missing or unknown value to.
            if (report.reportSchemaVersion() != 1 || !report.assetId().equals(definition.assetId())
                    || report.assetType() != definition.assetType()
                    || !accepted(report.status())
                    || !accepted(declaredStatus(bytes))) {
                issues.add(new ValidationIssue("VALIDATION_REPORT", Severity.ERROR, "reports/validation.json", "validation report schema, identity, type and status must match the asset"));
            }
        } catch (RuntimeException exception) {
            issues.add(new ValidationIssue("VALIDATION_REPORT", Severity.ERROR, "reports/validation.json", "invalid validation report: " + exception.getMessage()));
        }
        try {
            DependencyReport report = DtcJson.fromJson(bundle.requireEntry("reports/dependencies.json"), DependencyReport.class);
            // The dependency report must list the definition's dependencies, have nothing missing,
            // and carry an accepted status.
            if (report.reportSchemaVersion() != 1 || !report.declaredDependencies().equals(definition.dependencyMods())
                    || !report.missingDependencies().isEmpty() || !accepted(report.status())) {
                issues.add(new ValidationIssue("DEPENDENCY_REPORT", Severity.ERROR, "reports/dependencies.json", "dependency report must be schema 1, resolved and match the definition"));
            }
        } catch (RuntimeException exception) {
            issues.add(new ValidationIssue("DEPENDENCY_REPORT", Severity.ERROR, "reports/dependencies.json", "invalid dependency report: " + exception.getMessage()));
        }
    }

    /** Only VALID and VALID_WITH_WARNINGS are accepted; every other status is rejected. */
    private static boolean accepted(ValidationStatus status) {
        // A null status is rejected as well.
        return status == ValidationStatus.VALID || status == ValidationStatus.VALID_WITH_WARNINGS;
    }

    private static ValidationStatus declaredStatus(byte[] json) {
        // A top-level value that is not an object makes getAsJsonObject throw
        // IllegalStateException. The caller catches it and records a VALIDATION_REPORT issue.
        JsonElement value = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject().get("status");
        if (value == null || !value.isJsonPrimitive()) {
            return ValidationStatus.UNKNOWN;
        }
        try {
            // valueOf matches enum names exactly and is case-sensitive; any other string falls
            // back to UNKNOWN, which accepted rejects.
            return ValidationStatus.valueOf(value.getAsString());
        } catch (IllegalArgumentException exception) {
            return ValidationStatus.UNKNOWN;
        }
    }
}
