/*
 * Checks whether enum values written in a building definition's raw JSON still read the same after
 * decoding. For each sleeper anchor it compares the serialized sleeper_type string with the name
 * of the decoded enum constant. Document-level failures come back as a single
 * DEFINITION_DOCUMENT_DRIFT issue at path $. Per-anchor mismatches come back as
 * DEFINITION_ENUM_DRIFT issues.
 */
package de.quavero.settlements.common.validation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.BuildingDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Detects enum values in the original definition JSON that differ from the
 * values in the decoded definition.
 */
public final class SerializedDefinitionChecks {
    private SerializedDefinitionChecks() {
    }

    /**
     * Compares the serialized sleeper types in the original JSON with the
     * decoded sleeper types.
     *
     * @param sourceJson original exact definition bytes
     * @param definition decoded definition
     * @return document drift findings
     */
    public static List<ValidationIssue> validate(byte[] sourceJson, AssetDefinition definition) {
        // Only building definitions carry sleeper anchors, so any other asset gives no findings.
        if (!(definition instanceof BuildingDefinition building)) {
            return List.of();
        }
        List<ValidationIssue> issues = new ArrayList<>();
        JsonObject source;
        try {
            // The bytes are read as UTF-8 and parsed again on their own, independent of the
            // decoded object. This lets the raw spelling be seen before any enum mapping.
            var parsed = JsonParser.parseString(
                    new String(sourceJson, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return List.of(documentIssue("definition is not a JSON object"));
            }
            source = parsed.getAsJsonObject();
        } catch (RuntimeException exception) {
            // Any runtime failure while turning the bytes into a string or parsing them, including
            // malformed JSON, becomes one document issue instead of an exception.
            return List.of(documentIssue(
                    "definition JSON cannot be inspected: " + exception.getMessage()));
        }
        JsonElement sourceValue = source.get("sleeper_anchors");
        // An absent or non-array sleeper_anchors field is not treated as drift here, so the result
        // is empty.
        if (sourceValue == null || !sourceValue.isJsonArray()) {
            return issues;
        }
        JsonArray sourceArray = sourceValue.getAsJsonArray();
        // The comparison pairs entries by index, so differing lengths make every pairing
        // meaningless. The method reports once and stops.
        if (sourceArray.size() != building.sleeperAnchors().size()) {
            issues.add(documentIssue(
                    "serialized and decoded sleeper counts differ"));
            return List.copyOf(issues);
        }
        for (int index = 0; index < sourceArray.size(); index++) {
            JsonElement item = sourceArray.get(index);
            // Entries that are not objects, or have no sleeper_type, have nothing to compare and
            // are skipped without an issue.
            if (!item.isJsonObject()) {
                continue;
            }
            JsonElement type = item.getAsJsonObject().get("sleeper_type");
            if (type == null || type.isJsonNull()) {
                continue;
            }
            String path = "$.sleeper_anchors[" + index + "].sleeper_type";
            if (!type.isJsonPrimitive() || !type.getAsJsonPrimitive().isString()) {
                issues.add(new ValidationIssue("DEFINITION_ENUM_DRIFT",
                        Severity.ERROR, path,
                        "serialized sleeper_type must be a string"));
                continue;
            }
            String serializedType = type.getAsString();
            // The raw string must equal the constant's name() exactly, so "log" decoded as LOG
            // counts as drift.
            String decodedType = building.sleeperAnchors().get(index).sleeperType().name();
            if (!serializedType.equals(decodedType)) {
                issues.add(new ValidationIssue("DEFINITION_ENUM_DRIFT",
                        Severity.ERROR, path,
                        "serialized sleeper_type " + serializedType
                                + " decoded as " + decodedType
                                + "; Studio and runtime common libraries are inconsistent"));
            }
        }
        return List.copyOf(issues);
    }

    private static ValidationIssue documentIssue(String message) {
        return new ValidationIssue("DEFINITION_DOCUMENT_DRIFT", Severity.ERROR,
                "$", message);
    }
}
