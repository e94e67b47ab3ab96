/*
 * Decodes biome-progression JSON in three stages. First, a Gson tree pass checks that every object
 * has exactly the expected keys and that each value has the right JSON kind. Second, DtcJson binds
 * the same text to BiomeProgressionDefinition. Third, BiomeProgressionValidator is run, and all
 * its issues are joined into one exception. Decoding fails only with JsonParseException, while
 * encode validates first and throws IllegalArgumentException on any issue. The byte[] forms wrap
 * the String forms with UTF-8.
 */
package de.quavero.settlements.common.progression;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.validation.ValidationIssue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/** Strict JSON boundary for biome-progression definitions. */
public final class BiomeProgressionCodec {

    /**
     * Each field set is passed to requireExactFields: every listed key must be present and, since
     * every call passes optional false, no other key is allowed at that level.
     */
    private static final Set<String> ROOT_FIELDS = Set.of(
        "schema_version",
        "progression_id",
        "final_unlock_tier",
        "color_contract",
        "zones"
    );
    private static final Set<String> ZONE_FIELDS = Set.of(
        "zone_id",
        "tier",
        "unlock_id",
        "mission_threshold",
        "unlocked_tier",
        "claim_id",
        "protection_unlock",
        "route_target",
        "marker",
        "surface_palette"
    );
    private static final Set<String> COLOR_CONTRACT_FIELDS = Set.of("source");
    private static final Set<String> MARKER_FIELDS = Set.of("name", "symbol");
    private static final Set<String> PALETTE_FIELDS = Set.of(
        "palette_id",
        "dominant_surface_blocks",
        "surface_accent_blocks"
    );

    private BiomeProgressionCodec() {
    }

    /**
     * The text is parsed twice: once as a tree for the structural checks, and once by DtcJson for
     * binding. Binding runs only after every shape check has passed.
     */
    public static BiomeProgressionDefinition decode(String json) {
        JsonObject root = parseRoot(json);
        requireExactFields(root, ROOT_FIELDS, "$", false);
        // Must equal CURRENT_SCHEMA_VERSION exactly, so any other number is refused before the
        // rest of the document is checked.
        int schemaVersion = requireInteger(root, "schema_version", "$", false);
        if (schemaVersion != BiomeProgressionDefinition.CURRENT_SCHEMA_VERSION) {
            throw new JsonParseException("Unsupported biome progression schema_version: " + schemaVersion);
        }
        // These calls check JSON kinds only. Their return values are discarded, because field
        // values come from the DtcJson binding below.
        requireString(root, "progression_id", "$", false);
        requireInteger(root, "final_unlock_tier", "$", false);

        JsonObject colorContract = requireObject(require(root, "color_contract", "$"), "$.color_contract");
        requireExactFields(colorContract, COLOR_CONTRACT_FIELDS, "$.color_contract", false);
        requireString(colorContract, "source", "$.color_contract", false);

        // Zones must be an array, which may be empty here. Each element is checked in full, in
        // order, and the first failure stops decoding.
        JsonArray zones = requireArray(root, "zones", "$", false);
        for (int index = 0; index < zones.size(); index++) {
            String path = "$.zones[" + index + "]";
            JsonObject zone = requireObject(zones.get(index), path);
            requireExactFields(zone, ZONE_FIELDS, path, false);
            requireString(zone, "zone_id", path, false);
            requireInteger(zone, "tier", path, false);
            requireString(zone, "unlock_id", path, false);
            requireInteger(zone, "mission_threshold", path, false);
            requireInteger(zone, "unlocked_tier", path, false);
            requireString(zone, "claim_id", path, false);
            // Only protection_unlock and route_target may be JSON null. Their string values are
            // not matched against the enum names here.
            requireString(zone, "protection_unlock", path, true);
            requireString(zone, "route_target", path, true);
            JsonObject marker = requireObject(require(zone, "marker", path), path + ".marker");
            requireExactFields(marker, MARKER_FIELDS, path + ".marker", false);
            requireString(marker, "name", path + ".marker", false);
            requireString(marker, "symbol", path + ".marker", false);
            JsonObject palette = requireObject(require(zone, "surface_palette", path), path + ".surface_palette");
            requireExactFields(palette, PALETTE_FIELDS, path + ".surface_palette", false);
            requireString(palette, "palette_id", path + ".surface_palette", false);
            requireStringArray(palette, "dominant_surface_blocks", path + ".surface_palette");
            requireStringArray(palette, "surface_accent_blocks", path + ".surface_palette");
        }

        final BiomeProgressionDefinition definition;
        try {
            // Any RuntimeException from binding, whatever its type, is rethrown as a
            // JsonParseException.
            definition = DtcJson.fromJson(json, BiomeProgressionDefinition.class);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Invalid biome progression JSON", exception);
        }
        List<ValidationIssue> issues = BiomeProgressionValidator.validate(definition);
        if (!issues.isEmpty()) {
            // Issues are joined as "code at path: message" separated by "; ", so one exception
            // carries every validation failure.
            String details = issues.stream()
                .map(issue -> issue.code() + " at " + issue.path() + ": " + issue.message())
                .reduce((left, right) -> left + "; " + right)
                .orElse("unknown validation failure");
            throw new JsonParseException("Invalid biome progression definition: " + details);
        }
        return definition;
    }

    public static BiomeProgressionDefinition decode(byte[] utf8Json) {
        if (utf8Json == null) {
            throw new JsonParseException("JSON must not be null");
        }
        return decode(new String(utf8Json, StandardCharsets.UTF_8));
    }

    public static String encode(BiomeProgressionDefinition definition) {
        // Encoding refuses any definition with issues. The message reports only the first issue's
        // code and path.
        List<ValidationIssue> issues = BiomeProgressionValidator.validate(definition);
        if (!issues.isEmpty()) {
            throw new IllegalArgumentException("Cannot encode invalid biome progression: "
                + issues.getFirst().code() + " at " + issues.getFirst().path());
        }
        return DtcJson.toJson(definition);
    }

    public static byte[] encodeBytes(BiomeProgressionDefinition definition) {
        return encode(definition).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Malformed text and a top-level value that is not an object (for example []) both become
     * JsonParseException, the latter labelled $.
     */
    private static JsonObject parseRoot(String json) {
        if (json == null) {
            throw new JsonParseException("JSON must not be null");
        }
        final JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Malformed biome progression JSON", exception);
        }
        return requireObject(parsed, "$");
    }

    private static JsonObject requireObject(JsonElement element, String path) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(path + " must be a JSON object");
        }
        return element.getAsJsonObject();
    }

    /**
     * has() is true for a key whose value is JSON null, so a null passes here and is judged by the
     * typed checks that follow.
     */
    private static JsonElement require(JsonObject object, String field, String path) {
        if (!object.has(field)) {
            throw new JsonParseException(path + " is missing required field " + field);
        }
        return object.get(field);
    }

    private static JsonArray requireArray(JsonObject object, String field, String path, boolean nullable) {
        JsonElement element = require(object, field, path);
        if (nullable && element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonArray()) {
            throw new JsonParseException(path + "." + field + " must be a JSON array");
        }
        return element.getAsJsonArray();
    }

    private static String requireString(JsonObject object, String field, String path, boolean nullable) {
        JsonElement element = require(object, field, path);
        if (nullable && element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(path + "." + field + " must be a JSON string"
                + (nullable ? " or null" : ""));
        }
        return element.getAsString();
    }

    private static int requireInteger(JsonObject object, String field, String path, boolean nullable) {
        JsonElement element = require(object, field, path);
        if (nullable && element.isJsonNull()) {
            // Returns 0 for null when nullable, but every call in decode passes false.
            return 0;
        }
        if (!element.isJsonPrimitive()) {
            throw new JsonParseException(path + "." + field + " must be an integer");
        }
        // Both checks are needed: a JSON string such as "3" is a primitive but not a number and is
        // rejected.
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isNumber()) {
            throw new JsonParseException(path + "." + field + " must be an integer");
        }
        try {
            // Works from the literal text, so 3, 3.0 and 3e0 all yield 3. A value of 3.5 or
            // 2147483648 fails intValueExact and is reported as not a 32-bit integer.
            return new BigDecimal(primitive.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new JsonParseException(path + "." + field + " must be a 32-bit integer", exception);
        }
    }

    private static void requireStringArray(JsonObject object, String field, String path) {
        // Empty arrays are allowed; each element must be a JSON string, and null elements are
        // rejected.
        JsonArray values = requireArray(object, field, path, false);
        for (int index = 0; index < values.size(); index++) {
            JsonElement value = values.get(index);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw new JsonParseException(path + "." + field + "[" + index + "] must be a JSON string");
            }
        }
    }

    private static void requireExactFields(JsonObject object, Set<String> expectedFields, String path,
        boolean optional) {
        for (String field : expectedFields) {
            require(object, field, path);
        }
        if (optional) {
            return;
        }
        for (String field : object.keySet()) {
            if (!expectedFields.contains(field)) {
                throw new JsonParseException(path + " contains unknown field " + field);
            }
        }
    }
}
