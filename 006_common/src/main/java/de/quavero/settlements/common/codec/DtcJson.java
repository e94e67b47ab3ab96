/*
 * Wraps one shared Gson instance so that every JSON artifact is written the same way: snake_case
 * keys, explicit nulls, keys sorted at every depth by canonicalize, and a trailing newline. Asset
 * definitions take their own path in both directions. Encoding adds an asset_type discriminator
 * and drops building fields newer than the schema version. Decoding reads asset_type to pick the
 * concrete class and fills building defaults before mapping. encodeAssetDefinitionForContentHash
 * builds a further reduced form for hashing, so older-schema buildings keep their digest as
 * optional fields are added, and parse and mapping failures surface as JsonParseException.
 */
package de.quavero.settlements.common.codec;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;

/** Shared Gson configuration for deterministic JSON artifacts with sorted keys. */
public final class DtcJson {
    /**
     * LOWER_CASE_WITH_UNDERSCORES maps a field such as lootNodes to loot_nodes, the spelling every
     * key lookup in this class relies on. serializeNulls writes null fields as explicit nulls
     * instead of dropping them.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .serializeNulls()
            .registerTypeAdapter(Instant.class, new InstantAdapter())
            .create();

    private DtcJson() {}

    public static String toJson(Object value) {
        // Asset definitions go through encodeAssetDefinition so generic callers still get
        // asset_type and schema-based field trimming.
        if (value instanceof AssetDefinition definition) {
            return encodeAssetDefinition(definition);
        }
        // The tree is sorted before printing, because otherwise Gson writes object keys in field
        // or insertion order.
        return GSON.toJson(canonicalize(GSON.toJsonTree(value))) + "\n";
    }

    public static byte[] toJsonBytes(Object value) {
        return toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Asset definitions need the asset_type dispatch, so they skip the generic mapping, and
        // their errors come from decodeAssetDefinition without this wrapper.
        if (type == AssetDefinition.class) return type.cast(decodeAssetDefinition(json));
        try {
            return GSON.fromJson(parse(json), type);
        } catch (RuntimeException exception) {
            // Mapping errors are wrapped with the target type name; malformed text has already
            // failed inside parse with its own message.
            throw new JsonParseException("Invalid JSON for " + type.getSimpleName(), exception);
        }
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return fromJson(new String(json, StandardCharsets.UTF_8), type);
    }

    /** Encodes the canonical runtime representation with an explicit asset_type. */
    public static String encodeAssetDefinition(AssetDefinition definition) {
        com.google.gson.JsonObject object = GSON.toJsonTree(definition).getAsJsonObject();
        // The tree carries no record of the concrete class, so the enum name is written
        // explicitly; decodeAssetDefinition rejects input that lacks it.
        object.addProperty("asset_type", definition.assetType().name());
        omitFutureBuildingFieldsFromLegacySchemas(definition, object);
        return GSON.toJson(canonicalize(object)) + "\n";
    }

    public static byte[] encodeAssetDefinitionBytes(AssetDefinition definition) {
        return encodeAssetDefinition(definition).getBytes(StandardCharsets.UTF_8);
    }

    /** Canonical content-hash bytes with content_hash blank and optional fields in their pre-field form. */
    public static byte[] encodeAssetDefinitionForContentHash(AssetDefinition definition) {
        com.google.gson.JsonObject object = GSON.toJsonTree(definition).getAsJsonObject();
        object.addProperty("asset_type", definition.assetType().name());
        // Blanking content_hash keeps the digest independent of the hash value stored in the
        // definition itself.
        object.addProperty("content_hash", "");
        omitFutureBuildingFieldsFromLegacySchemas(definition, object);
        // An empty loot_nodes list is dropped because decoding adds an empty list when the key is
        // absent, so both forms hash to the same bytes.
        if (definition instanceof BuildingDefinition building && building.lootNodes().isEmpty()) {
            object.remove("loot_nodes");
        }
        // Schema 1/2 digests omit mission and sleeper-type fields.
        if (definition instanceof BuildingDefinition && definition.schemaVersion() <= 2) {
            object.remove("mission_tier");
            object.remove("city_group");
            com.google.gson.JsonArray anchors = object.getAsJsonArray("sleeper_anchors");
            if (anchors != null) anchors.forEach(anchor -> {
                if (anchor.isJsonObject()) anchor.getAsJsonObject().remove("sleeper_type");
            });
        }
        if (definition instanceof BuildingDefinition) {
            // Default frontage fields are stripped from the single road_frontage and from each
            // road_frontages entry. As a result, frontages written without connector_width and
            // connection_category hash the same as ones carrying default values.
            com.google.gson.JsonObject primary = object.has("road_frontage")
                    && object.get("road_frontage").isJsonObject()
                    ? object.getAsJsonObject("road_frontage") : null;
            omitDefaultRoadFrontageFields(primary);
            com.google.gson.JsonArray frontages = object.getAsJsonArray("road_frontages");
            if (frontages != null) frontages.forEach(frontage -> {
                if (frontage.isJsonObject()) omitDefaultRoadFrontageFields(frontage.getAsJsonObject());
            });
            if (definition.schemaVersion() < 5) object.remove("road_frontages");
        }
        // Schema 1 building digests omit localization, mission and sleeper activation fields.
        if (definition.schemaVersion() == 1 && definition.assetType() == AssetType.BUILDING) {
            object.remove("localized_names");
            object.remove("localized_descriptions");
            object.remove("mission_capabilities");
            object.remove("mission_markers");
            com.google.gson.JsonArray anchors = object.getAsJsonArray("sleeper_anchors");
            if (anchors != null) anchors.forEach(anchor -> {
                if (anchor.isJsonObject()) {
                    anchor.getAsJsonObject().remove("pose");
                    anchor.getAsJsonObject().remove("activation_radius");
                    anchor.getAsJsonObject().remove("activation_delay_ticks");
                    anchor.getAsJsonObject().remove("spawn_probability");
                }
            });
        }
        // The hash form is sorted and newline-terminated exactly like encodeAssetDefinition, so
        // the two outputs differ only in the removed fields and the blanked content_hash.
        return (GSON.toJson(canonicalize(object)) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Drops building fields that are newer than the definition's schema version. */
    private static void omitFutureBuildingFieldsFromLegacySchemas(AssetDefinition definition, com.google.gson.JsonObject object) {
        // The thresholds add up. A schema 4 building loses catalog_policy and road_frontages but
        // keeps basement_scan, loot_scan and loot node audits, while a schema 3 building loses all
        // five.
        if (!(definition instanceof BuildingDefinition)) return;
        if (definition.schemaVersion() < 6) {
            object.remove("catalog_policy");
        }
        if (definition.schemaVersion() < 5) object.remove("road_frontages");
        if (definition.schemaVersion() < 4) {
            object.remove("basement_scan");
            object.remove("loot_scan");
            com.google.gson.JsonArray nodes = object.getAsJsonArray("loot_nodes");
            if (nodes != null) nodes.forEach(node -> {
                if (node.isJsonObject()) node.getAsJsonObject().remove("audit");
            });
        }
    }

    public static AssetDefinition decodeAssetDefinition(String json) {
        JsonElement parsed = parse(json);
        if (!parsed.isJsonObject()) throw new JsonParseException("Asset definition must be a JSON object");
        com.google.gson.JsonObject object = parsed.getAsJsonObject();
        JsonElement typeValue = object.get("asset_type");
        if (typeValue == null || !typeValue.isJsonPrimitive()) {
            throw new JsonParseException("Asset definition is missing asset_type");
        }
        final AssetType assetType;
        try {
            // valueOf is case-sensitive, so a lower-case value such as building is rejected as
            // unsupported.
            assetType = AssetType.valueOf(typeValue.getAsString());
        } catch (IllegalArgumentException exception) {
            throw new JsonParseException("Unsupported asset_type: " + typeValue, exception);
        }
        if (assetType == AssetType.BUILDING) {
            // A missing or non-primitive schema_version counts as 0, which is below every
            // threshold, so such a building cannot carry catalog_policy.
            int schemaVersion = object.has("schema_version")
                    && object.get("schema_version").isJsonPrimitive()
                    ? object.get("schema_version").getAsInt() : 0;
            if (schemaVersion < 6 && object.has("catalog_policy")) {
                throw new JsonParseException(
                        "catalog_policy requires building schema_version 6 or newer");
            }
            // Defaults are written into the tree before mapping, so definitions without these keys
            // decode with max_per_settlement 1 and an empty loot node list instead of leaving them
            // unset.
            if (!object.has("max_per_settlement")) object.addProperty("max_per_settlement", 1);
            if (!object.has("loot_nodes")) object.add("loot_nodes", new com.google.gson.JsonArray());
            com.google.gson.JsonArray frontages = object.has("road_frontages")
                    && object.get("road_frontages").isJsonArray()
                    ? object.getAsJsonArray("road_frontages") : null;
            com.google.gson.JsonObject primary = object.has("road_frontage")
                    && object.get("road_frontage").isJsonObject()
                    ? object.getAsJsonObject("road_frontage") : null;
            // Frontages are reconciled both ways. With only road_frontage present, the list
            // becomes a one-element copy of it; with a non-empty list and no road_frontage, the
            // first entry is copied up; with both, they must be equal. An empty list is left as it
            // is, and a road_frontages value that is not an array is replaced.
            if (frontages == null) {
                frontages = new com.google.gson.JsonArray();
                // deepCopy keeps the two keys as separate trees, so a later change to one does not
                // alter the other.
                if (primary != null) frontages.add(primary.deepCopy());
                object.add("road_frontages", frontages);
            } else if (!frontages.isEmpty()) {
                com.google.gson.JsonObject canonicalPrimary = frontages.get(0).getAsJsonObject();
                if (primary == null) object.add("road_frontage", canonicalPrimary.deepCopy());
                else if (!primary.equals(canonicalPrimary)) {
                    throw new JsonParseException("road_frontage must equal canonical road_frontages[0]");
                }
            }
        }
        try {
            return switch (assetType) {
                case BUILDING -> GSON.fromJson(object, BuildingDefinition.class);
                case ROAD -> GSON.fromJson(object, RoadDefinition.class);
            };
        } catch (RuntimeException exception) {
            throw new JsonParseException("Invalid " + assetType + " definition", exception);
        }
    }

    public static AssetDefinition decodeAssetDefinition(byte[] json) {
        return decodeAssetDefinition(new String(json, StandardCharsets.UTF_8));
    }

    private static void omitDefaultRoadFrontageFields(com.google.gson.JsonObject frontage) {
        if (frontage == null) return;
        // For example, a frontage with connector_width 0 and a whitespace-only connection_category
        // loses both keys, while a width of 3 or a non-blank category stays.
        JsonElement connectorWidth = frontage.get("connector_width");
        if (connectorWidth == null || connectorWidth.isJsonNull()
                || connectorWidth.isJsonPrimitive()
                    && connectorWidth.getAsInt() == 0) frontage.remove("connector_width");
        JsonElement connectionCategory = frontage.get("connection_category");
        if (connectionCategory == null || connectionCategory.isJsonNull()
                || connectionCategory.isJsonPrimitive()
                    && connectionCategory.getAsString().isBlank()) frontage.remove("connection_category");
    }

    private static JsonElement parse(String json) {
        // Null input is rejected explicitly, and any parser error is rethrown as Malformed JSON
        // with the cause kept.
        if (json == null) throw new JsonParseException("JSON must not be null");
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Malformed JSON", exception);
        }
    }

    private static JsonElement canonicalize(JsonElement element) {
        // Nulls and primitives are returned as they are. Arrays keep their element order, and only
        // object keys are reordered, by String natural order.
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) return element;
        if (element.isJsonArray()) {
            JsonArray result = new JsonArray();
            element.getAsJsonArray().forEach(item -> result.add(canonicalize(item)));
            return result;
        }
        JsonObject result = new JsonObject();
        element.getAsJsonObject().entrySet().stream()
                .sorted(java.util.Comparator.comparing(Map.Entry::getKey))
                .forEach(entry -> result.add(entry.getKey(), canonicalize(entry.getValue())));
        return result;
    }

    private static final class InstantAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {
        @Override
        public JsonElement serialize(Instant source, Type type, JsonSerializationContext context) {
            // Instants are written in ISO-8601 form through Instant.toString, which Instant.parse
            // reads back to an equal value.
            return source == null ? null : new JsonPrimitive(source.toString());
        }

        @Override
        public Instant deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            try {
                // Parse failures, and IllegalStateException from getAsString on input such as a
                // multi-element array, are rethrown as JsonParseException.
                return Instant.parse(json.getAsString());
            } catch (DateTimeParseException | IllegalStateException exception) {
                throw new JsonParseException("Invalid ISO-8601 instant", exception);
            }
        }
    }
}
