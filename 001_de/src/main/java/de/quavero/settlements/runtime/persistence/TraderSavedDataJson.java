/*
 * Decodes trader SavedData JSON only when a save round trip would lose nothing. The text is parsed
 * strictly into a tree that has no duplicate keys, no trailing data, limited depth and numbers as
 * BigDecimal. It is then decoded to the DTO by DtcJson, re-encoded and re-parsed, and the two
 * trees are compared key by key, element by element and value by value. A few legacy shapes are
 * tolerated: null routes in progression, null generator runs and missing fields in old mission
 * records, and the old four-list root. Any mismatch throws IllegalArgumentException naming a
 * $-rooted path.
 */
package de.quavero.settlements.runtime.persistence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.quavero.settlements.common.codec.DtcJson;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

/** Strict round-trip gate for trader SavedData JSON payloads. */
public final class TraderSavedDataJson {
    private TraderSavedDataJson() {}

    /**
     * Mission legacy exceptions follow the flag; the progression null-route exception stays off.
     */
    public static <T> T decode(String json, Class<T> type, boolean legacyMissionContract) {
        return decode(json, type, legacyMissionContract, false);
    }

    public static <T> T decodeProgression(String json, Class<T> type) {
        return decode(json, type, false, true);
    }

    private static <T> T decode(String json, Class<T> type, boolean legacyMissionContract,
            boolean progression) {
        JsonElement original = parse(json);
        if (!original.isJsonObject()) throw new IllegalArgumentException("Trader JSON must be an object");
        // The strict parse above runs first, so duplicate keys, trailing text and excessive
        // nesting are rejected before the DTO decoder sees the text.
        T decoded = Objects.requireNonNull(DtcJson.fromJson(json, type), "null trader DTO");
        JsonElement canonical = parse(DtcJson.toJson(decoded));
        sameShape(original, canonical, "$", legacyMissionContract, progression);
        return decoded;
    }

    private static JsonElement parse(String json) {
        Objects.requireNonNull(json, "trader JSON");
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setLenient(false);
            JsonElement value = read(reader, 0);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Trailing trader JSON");
            }
            return value;
        } catch (IOException failure) {
            throw new IllegalArgumentException("Malformed trader JSON", failure);
        }
    }

    private static JsonElement read(JsonReader reader, int depth) throws IOException {
        // The root is depth 0 and each container adds one; reading any value at depth 65 throws.
        if (depth > 64) throw new IllegalArgumentException("Trader JSON nesting exceeds schema");
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // JsonObject.add would silently replace the earlier value, so duplicates are
                    // rejected here instead.
                    if (object.has(name)) {
                        throw new IllegalArgumentException("Duplicate trader JSON field: " + name);
                    }
                    object.add(name, read(reader, depth + 1));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) array.add(read(reader, depth + 1));
                reader.endArray();
                yield array;
            }
            case STRING -> new JsonPrimitive(reader.nextString());
            // Numbers keep their full text as BigDecimal, so large integers are not rounded and
            // 1.0 can later compare equal to 1.
            case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> {
                reader.nextNull();
                yield JsonNull.INSTANCE;
            }
            default -> throw new IllegalArgumentException("Null or invalid trader JSON value");
        };
    }

    private static void sameShape(JsonElement original, JsonElement canonical, String path,
            boolean legacy, boolean progression) {
        // JsonNull is not a primitive, so without these exact-path returns any null in the
        // original reaches the final throw.
        if (progression && path.matches("\\$\\.players\\[[0-9]+\\]\\.active_route")
                && original.isJsonNull() && canonical.isJsonNull()) return;
        if (legacy && path.matches("\\$\\.active\\[[0-9]+\\]\\.generator_run")
                && original.isJsonNull() && canonical.isJsonNull()) return;
        if (original.isJsonObject() && canonical.isJsonObject()) {
            JsonObject a = original.getAsJsonObject();
            JsonObject b = canonical.getAsJsonObject();
            // Every original key must survive re-encoding, so fields the DTO ignores are reported
            // instead of being dropped on the next save.
            for (String key : a.keySet()) {
                if (!b.has(key)) throw new IllegalArgumentException("Unknown trader field: " + path + "." + key);
                sameShape(a.get(key), b.get(key), path + "." + key, legacy, progression);
            }
            // Keys the encoder adds must already be present unless a legacy rule accepts their
            // default value.
            for (String key : b.keySet()) {
                if (!a.has(key) && !(legacy && knownLegacyOmission(a, b, path, key))) {
                    throw new IllegalArgumentException("Missing trader field: " + path + "." + key);
                }
            }
            return;
        }
        if (original.isJsonArray() && canonical.isJsonArray()) {
            JsonArray a = original.getAsJsonArray();
            JsonArray b = canonical.getAsJsonArray();
            if (a.size() != b.size()) throw new IllegalArgumentException("Changed trader array: " + path);
            for (int i = 0; i < a.size(); i++) {
                sameShape(a.get(i), b.get(i), path + "[" + i + "]", legacy, progression);
            }
            return;
        }
        if (original.isJsonPrimitive() && canonical.isJsonPrimitive()) {
            JsonPrimitive a = original.getAsJsonPrimitive();
            JsonPrimitive b = canonical.getAsJsonPrimitive();
            // Numbers compare by value: original 5.00 and canonical 5 pass, while the number 5
            // against the string "5" falls through to the throw.
            if (a.isNumber() && b.isNumber()
                    && a.getAsBigDecimal().compareTo(b.getAsBigDecimal()) == 0) return;
            if (a.isString() && b.isString() && a.getAsString().equals(b.getAsString())) return;
            if (a.isBoolean() && b.isBoolean() && a.getAsBoolean() == b.getAsBoolean()) return;
        }
        throw new IllegalArgumentException("Lossy or incompatible trader value: " + path);
    }

    private static boolean knownLegacyOmission(JsonObject original, JsonObject canonical, String path,
            String key) {
        // A missing contract_version is accepted only when it was re-encoded as 0 and the record
        // has no generator_run. A missing generator_run is accepted when it was re-encoded as null
        // and the record passes legacyActive.
        if (path.matches("\\$\\.active\\[[0-9]+\\]")) {
            if (key.equals("contract_version") && canonical.get(key).getAsInt() == 0
                    && !original.has("generator_run")) return true;
            if (key.equals("generator_run") && canonical.get(key).isJsonNull() && legacyActive(original)) return true;
        }
        if (path.matches("\\$\\.completed_missions\\[[0-9]+\\]")
                && original.keySet().equals(Set.of("player_uuid", "mission_uuid"))) {
            return switch (key) {
                case "type" -> canonical.get(key).getAsString().equals("UNKNOWN");
                case "tier" -> canonical.get(key).getAsInt() == 0;
                case "poi_name" -> canonical.get(key).getAsString().isEmpty();
                default -> false;
            };
        }
        // The cleanup field may be absent only at the root, re-encoded as null, and only when the
        // root is exactly the old four-list layout.
        return path.equals("$") && key.equals("pending_night_generator_light_cleanup")
                && canonical.get(key).isJsonNull() && legacyFourLists(original);
    }

    /**
     * Legacy means no generator_run plus either no contract_version or a numeric one from 0 to 2
     * inclusive; e.g. 2.0 passes, while 3 and the string "1" fail.
     */
    private static boolean legacyActive(JsonObject mission) {
        if (mission.has("generator_run")) return false;
        if (!mission.has("contract_version")) return true;
        JsonElement version = mission.get("contract_version");
        if (!version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()) return false;
        BigDecimal value = version.getAsBigDecimal();
        return value.compareTo(BigDecimal.ZERO) >= 0
            && value.compareTo(BigDecimal.valueOf(2)) <= 0;
    }

    /**
     * Requires exactly these four keys, all of them arrays, every active entry legacy and every
     * completed mission reduced to the two uuids; one entry that does not match disqualifies the
     * whole root.
     */
    private static boolean legacyFourLists(JsonObject root) {
        if (!root.keySet().equals(
                Set.of("active", "pending_items", "unlocked_routes", "completed_missions"))) return false;
        for (String key : root.keySet()) if (!root.get(key).isJsonArray()) return false;
        for (JsonElement value : root.getAsJsonArray("active")) {
            if (!value.isJsonObject() || !legacyActive(value.getAsJsonObject())) return false;
        }
        for (JsonElement value : root.getAsJsonArray("completed_missions")) {
            if (!value.isJsonObject() || !value.getAsJsonObject().keySet().equals(
                    Set.of("player_uuid", "mission_uuid"))) return false;
        }
        return true;
    }
}
