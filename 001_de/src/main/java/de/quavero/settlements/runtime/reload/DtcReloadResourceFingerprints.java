/*
 * Turns the ten non-asset catalog families of a reload into canonical byte encodings and SHA-256
 * fingerprints, and checks such encodings when they are read back. capture reads each family's
 * resources from the ResourceManager in a fixed order, charging one shared aggregate byte budget,
 * and hands the result to Captured, which revalidates, copies and hashes every family.
 * encodeFamily defines the format, requireCanonicalFamily accepts only bytes encodeFamily could
 * have produced, and decodeFamily rebuilds the resource map from them. Failures while reading
 * resources surface as JsonParseException; format, size and ordering violations in encodeFamily
 * and requireCanonicalFamily surface as IllegalArgumentException.
 */
package de.quavero.settlements.runtime.reload;

import com.google.gson.JsonParseException;

import de.calsator.neofab.Bruecke2;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.loot.LootDataReloadListener;
import de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyReloadListener;
import de.quavero.settlements.runtime.progression.BiomeProgressionReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorReloadListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class DtcReloadResourceFingerprints {
    /**
     * Fixed prefix of every encoding: 27 ASCII bytes including both NUL separators;
     * requireCanonicalFamily rejects input that does not begin with it byte for byte.
     */
    private static final byte[] DOMAIN = "DTC-RELOAD-FAMILY\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Lowercase hex formatter used for fingerprint strings.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Matches .json files under the trader_catalog directory; used only to list the trader family.
     */
    private static final FileToIdConverter TRADER_CATALOGS = FileToIdConverter.json("trader_catalog");
    /**
     * Both vehicle resources are required and are encoded together as the PHASE_FOUR_VEHICLES
     * family.
     */
    private static final Identifier VEHICLE_PROFILES =
            DtcSettlements.id("loot/vehicle_profiles.json");
    private static final Identifier VEHICLE_PALETTE =
            DtcSettlements.id("worldgen/vehicle_palette.json");

    private DtcReloadResourceFingerprints() {
    }

    /**
     * Captures families one at a time in the order below; each call returns the budget left after
     * that family's encoded size, so families later in the sequence get less room. Example: if the
     * first nine families use 60 MiB, the external POI family may use at most 4 MiB. A missing
     * required resource or any cap breach aborts the whole capture with no partial result.
     */
    static Captured capture(ResourceManager manager) {
        Objects.requireNonNull(manager, "resource manager");
        EnumMap<DtcCatalogFamily, byte[]> families = new EnumMap<>(DtcCatalogFamily.class);
        // Aggregate byte budget shared by all non-asset families.
        int remaining = 67108864;
        remaining = capture(families, remaining, DtcCatalogFamily.BIOME_PROGRESSION,
                required(manager, BiomeProgressionReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.TRADER_CATALOG,
                Bruecke2.listNamespace(TRADER_CATALOGS, manager, "b7_settlements"));
        remaining = capture(families, remaining, DtcCatalogFamily.LOOT_DATA, required(
                manager, LootDataReloadListener.CATALOG_RESOURCE,
                LootDataReloadListener.PROFILES_RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.LOOT_OBJECT_PROFILES,
                required(manager, LootObjectProfileReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.PHASE_FIVE_LOOT_POLICY,
                required(manager, PhaseFiveLootPolicyReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.PHASE_FOUR_DECOR,
                required(manager, PhaseFourDecorReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.PHASE_FIVE_DECOR,
                required(manager, PhaseFiveDecorReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.PHASE_FOUR_VEHICLES,
                required(manager, VEHICLE_PROFILES, VEHICLE_PALETTE));
        // Not fixed files: every .json under the directory is captured, so an empty listing still
        // yields a family holding only the prefix and stable id.
        remaining = capture(families, remaining, DtcCatalogFamily.ROAD_CONNECTORS,
                manager.listResources("dtc_road_connectors", identifier ->
                        identifier.getPath().endsWith(".json")));
        // Return value is dropped because no family follows.
        capture(families, remaining, DtcCatalogFamily.EXTERNAL_POI_CONNECTIONS,
                manager.listResources("worldgen/external_poi_connections", identifier ->
                        identifier.getPath().endsWith(".json")));
        return new Captured(families);
    }

    /**
     * Layout: DOMAIN, then the stable id, then per resource its identifier and its contents, each
     * field led by a 4-byte big-endian length, with resources sorted by identifier string. The
     * size is summed first with overflow checks so the buffer is allocated once and filled
     * exactly. Example: a 10-byte stable id and one resource "ns:a" with 10 content bytes give 27
     * + (4 + 10) + (4 + 4) + (4 + 10) = 63 bytes.
     */
    static byte[] encodeFamily(DtcCatalogFamily family, Map<Identifier, byte[]> resources) {
        Objects.requireNonNull(family, "catalog family");
        // The runtime asset family never goes through this format.
        if (family == DtcCatalogFamily.RUNTIME_ASSETS) {
            throw new IllegalArgumentException(
                    "runtime assets use CompiledWorldgenCatalog.encoded()");
        }
        Objects.requireNonNull(resources, "family resources");
        // At most 65536 resources per family, the same count readResources enforces during
        // capture.
        if (resources.size() > 65536) {
            throw new IllegalArgumentException(
                    "reload family resource count exceeds its cap");
        }
        ArrayList<InputEntry> entries = new ArrayList<>(resources.size());
        // Header: 27 prefix bytes plus 4 + the stable id's UTF-8 bytes; a stable id over 1024
        // bytes throws.
        long size = addSize(DOMAIN.length,
                encodedFieldSize(family.stableId(), 1024, "catalog family stable id"));
        for (Map.Entry<Identifier, byte[]> entry : resources.entrySet()) {
            Identifier identifier = Objects.requireNonNull(entry.getKey(), "reload resource identifier");
            byte[] bytes = Objects.requireNonNull(entry.getValue(), "reload resource bytes");
            // Identifier text is stored as UTF-8 and capped at 1024 bytes, matching the cap
            // applied during capture.
            byte[] key = identifier.toString().getBytes(StandardCharsets.UTF_8);
            if (key.length > 1024) {
                throw new IllegalArgumentException(
                        "reload resource identifier exceeds its byte cap");
            }
            size = addSize(size, 4L + key.length);
            size = addSize(size, 4L + bytes.length);
            entries.add(new InputEntry(identifier, key, bytes));
        }
        // Sorting by toString gives the strictly ascending String order requireCanonicalFamily
        // demands, so the input map's iteration order never changes the bytes or the fingerprint.
        entries.sort(Comparator.comparing(entry -> entry.identifier().toString()));
        // Equal identifiers end up adjacent after sorting; the encoded form could not hold both.
        for (int index = 1; index < entries.size(); ++index) {
            if (entries.get(index - 1).identifier().equals(entries.get(index).identifier())) {
                throw new IllegalArgumentException("duplicate reload resource identifier");
            }
        }
        // Checked after all sizes are summed, so an oversize family fails before any buffer is
        // allocated; 8388608 bytes is 8 MiB.
        if (size > 8388608L) {
            throw new IllegalArgumentException("reload family exceeds its byte cap");
        }
        // size is at most 8 MiB here, so toIntExact cannot throw; BIG_ENDIAN matches
        // Reader.readInt.
        ByteBuffer output = ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.BIG_ENDIAN);
        output.put(DOMAIN);
        putBytes(output, family.stableId().getBytes(StandardCharsets.UTF_8));
        for (InputEntry entry : entries) {
            putBytes(output, entry.identifierBytes());
            putBytes(output, entry.bytes());
        }
        // The buffer was sized exactly, so its backing array holds the encoding and nothing else.
        return output.array();
    }

    /**
     * Hex SHA-256 of encodeFamily's output; the same resources in any map order give the same
     * string.
     */
    static String fingerprint(DtcCatalogFamily family, Map<Identifier, byte[]> resources) {
        return sha256(encodeFamily(family, resources));
    }

    /**
     * Validates with the default limits before copying, then copies each entry's content slice
     * into a fresh array; the returned map iterates in sorted identifier order and cannot be
     * modified.
     */
    static Map<Identifier, byte[]> decodeFamily(DtcCatalogFamily family, byte[] encoded) {
        FamilyLayout layout = requireCanonicalFamily(
                family, encoded, DtcReloadFamilySources.DEFAULT_LIMITS);
        LinkedHashMap<Identifier, byte[]> resources = new LinkedHashMap<>();
        for (EntrySlice entry : layout.entries()) {
            resources.put(entry.identifier(), Arrays.copyOfRange(
                    encoded, entry.offset(), entry.offset() + entry.length()));
        }
        return Collections.unmodifiableMap(resources);
    }

    /**
     * Accepts only the exact bytes encodeFamily would produce for this family: same prefix,
     * matching stable id, identifiers that parse and print back unchanged, strictly ascending
     * identifier text and no trailing data. Returns offsets into encoded rather than copies, so
     * the slices describe the contents only while that array stays unchanged.
     */
    static FamilyLayout requireCanonicalFamily(DtcCatalogFamily family, byte[] encoded,
            DtcReloadFamilySources.Limits limits) {
        Objects.requireNonNull(family, "catalog family");
        if (family == DtcCatalogFamily.RUNTIME_ASSETS) {
            throw new IllegalArgumentException(
                    "runtime assets are not a non-asset resource family");
        }
        Objects.requireNonNull(encoded, "encoded reload family");
        Objects.requireNonNull(limits, "reload source limits");
        // Size is checked before parsing, so an oversize input is rejected without scanning it.
        if (encoded.length > limits.maxFamilyBytes()) {
            throw new IllegalArgumentException("reload family exceeds its byte cap");
        }
        Reader reader = new Reader(encoded);
        reader.requirePrefix(DOMAIN, "reload family domain or format");
        String stableId = reader.readText(limits.maxResourceIdBytes(), "catalog family stable id");
        if (!family.stableId().equals(stableId)) {
            throw new IllegalArgumentException("reload family identity differs");
        }
        ArrayList<EntrySlice> entries = new ArrayList<>();
        String previousIdentifier = null;
        // Reads entries until the buffer is exhausted; a partial trailing entry fails inside
        // Reader as truncated.
        while (reader.remaining() != 0) {
            // Checked before reading each further entry, so at most maxResourceEntries are
            // accepted.
            if (entries.size() == limits.maxResourceEntries()) {
                throw new IllegalArgumentException(
                        "reload family resource count exceeds its cap");
            }
            String identifierText = reader.readText(
                    limits.maxResourceIdBytes(), "reload resource identifier");
            Identifier identifier;
            try {
                identifier = Identifier.parse(identifierText);
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException(
                        "reload resource identifier is invalid", exception);
            }
            // Rejects text that parses but prints differently, so each identifier has one encoded
            // form and the same resources cannot yield two fingerprints.
            if (!identifier.toString().equals(identifierText)) {
                throw new IllegalArgumentException(
                        "reload resource identifier is not canonical");
            }
            // The >= 0 test rejects both duplicates and out-of-order entries, using the same
            // String ordering as encodeFamily's sort.
            if (previousIdentifier != null
                    && previousIdentifier.compareTo(identifierText) >= 0) {
                throw new IllegalArgumentException(
                        "reload resources are duplicate or noncanonical");
            }
            previousIdentifier = identifierText;
            // Content length is bounded by the family cap and by the bytes left; skip records
            // where the contents start without copying them.
            int valueLength = reader.readLength(limits.maxFamilyBytes(), "reload resource bytes");
            int valueOffset = reader.skip(valueLength, "reload resource bytes");
            entries.add(new EntrySlice(identifier, valueOffset, valueLength));
        }
        return new FamilyLayout(List.copyOf(entries));
    }

    /**
     * Limits this family to 8 MiB or the aggregate budget left, whichever is smaller, and refuses
     * to start when that limit cannot hold the prefix, a length field and the stable id. Example:
     * with 5,000,000 bytes remaining the family limit is 5,000,000; an encoding of 1,200,000 bytes
     * leaves 3,800,000 for the caller's next family.
     */
    private static int capture(EnumMap<DtcCatalogFamily, byte[]> families, int remaining,
            DtcCatalogFamily family, Map<Identifier, Resource> resources) {
        int familyLimit = Math.min(8388608, remaining);
        if (familyLimit < DOMAIN.length + 4 + family.stableId().length()) {
            throw new JsonParseException(
                    "DTC reload family aggregate exceeds its byte cap");
        }
        // readResources already keeps the encoded size within familyLimit; the check below also
        // ties the result to the aggregate budget.
        byte[] encoded = encodeFamily(family, readResources(family, resources, familyLimit));
        if (encoded.length > remaining) {
            throw new JsonParseException(
                    "DTC reload family aggregate exceeds its byte cap");
        }
        families.put(family, encoded);
        return remaining - encoded.length;
    }

    /**
     * Looks up each fixed identifier and fails the capture if any is absent; readResources
     * re-sorts, so the argument order does not reach the encoding.
     */
    private static Map<Identifier, Resource> required(ResourceManager manager,
            Identifier... identifiers) {
        LinkedHashMap<Identifier, Resource> resources = new LinkedHashMap<>();
        for (Identifier identifier : identifiers) {
            resources.put(identifier, manager.getResource(identifier).orElseThrow(() ->
                    new JsonParseException("Missing required DTC reload resource " + identifier)));
        }
        return resources;
    }

    /**
     * Reads contents in sorted identifier order while tracking the size the encoding will have, so
     * each read limit is what the family cap leaves after the header, earlier resources and this
     * resource's identifier and length fields.
     */
    private static Map<Identifier, byte[]> readResources(DtcCatalogFamily family,
            Map<Identifier, Resource> resources, int maximumFamilyBytes) {
        if (resources.size() > 65536) {
            throw new JsonParseException(
                    "DTC reload family resource count exceeds its cap");
        }
        ArrayList<Map.Entry<Identifier, Resource>> sortedResources =
                new ArrayList<>(resources.entrySet());
        // Same ordering as encodeFamily, so the budget is charged in the order the bytes will be
        // written.
        sortedResources.sort(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)));
        LinkedHashMap<Identifier, byte[]> output = new LinkedHashMap<>();
        long size = encodedFieldSize(
                family.stableId(), 1024,
                "catalog family stable id");
        size = addSize(DOMAIN.length, size);
        for (Map.Entry<Identifier, Resource> entry : sortedResources) {
            Identifier identifier = Objects.requireNonNull(entry.getKey(), "reload resource identifier");
            Resource resource = Objects.requireNonNull(entry.getValue(), "reload resource");
            byte[] key = identifier.toString().getBytes(StandardCharsets.UTF_8);
            if (key.length > 1024) {
                throw new JsonParseException(
                        "DTC reload resource identifier exceeds its byte cap");
            }
            // The identifier field and the content length field are charged before reading, so
            // remaining is exactly the room for this resource's contents.
            size = addSize(size, 4L + key.length);
            size = addSize(size, 4L);
            // Negative means even an empty resource would not fit.
            long remaining = (long) maximumFamilyBytes - size;
            if (remaining < 0L) {
                throw new JsonParseException(
                        "DTC reload family exceeds its byte cap");
            }
            // remaining is at most maximumFamilyBytes, an int, so toIntExact cannot throw.
            byte[] bytes = read(identifier, resource, Math.toIntExact(remaining));
            size = addSize(size, bytes.length);
            output.put(identifier, bytes);
        }
        return output;
    }

    /**
     * Reads at most one byte past the limit, so an oversize resource is detected without reading
     * the whole stream. Example: with remainingBytes 100 it asks for 101; getting 101 back throws,
     * getting 100 or fewer returns them.
     */
    private static byte[] read(Identifier identifier, Resource resource, int remainingBytes) {
        try (InputStream input = resource.open()) {
            // addExact guards remainingBytes of Integer.MAX_VALUE, whose +1 would overflow; that
            // case is reported through the ArithmeticException handler.
            byte[] bytes = input.readNBytes(Math.addExact(remainingBytes, 1));
            if (bytes.length > remainingBytes) {
                throw new JsonParseException(
                        "DTC reload resource exceeds its family byte cap "
                                + identifier);
            }
            return bytes;
        } catch (IOException exception) {
            throw new JsonParseException(
                    "Cannot capture DTC reload resource " + identifier, exception);
        } catch (ArithmeticException exception) {
            throw new JsonParseException(
                    "DTC reload resource cap overflow " + identifier,
                    exception);
        }
    }

    /**
     * Size of a length-prefixed UTF-8 field: 4 plus the byte count, which exceeds the char count
     * for non-ASCII text.
     */
    private static long encodedFieldSize(String value, int maximumBytes, String description) {
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        if (length > maximumBytes) {
            throw new IllegalArgumentException(description + " exceeds its byte cap");
        }
        return 4L + length;
    }

    /**
     * Turns long overflow into IllegalArgumentException so an overflowing sum fails like any other
     * cap breach.
     */
    private static long addSize(long current, long addition) {
        try {
            return Math.addExact(current, addition);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("reload family size overflow", exception);
        }
    }

    private static void putBytes(ByteBuffer output, byte[] bytes) {
        output.putInt(bytes.length);
        output.put(bytes);
    }

    /**
     * SHA-256 is required on every Java platform, so the catch is not expected to run.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Locates one resource's contents inside an encoded family; offset and length index the
     * validated array itself, not a copy.
     */
    record EntrySlice(Identifier identifier, int offset, int length) {
    }

    /**
     * Keeps the identifier's UTF-8 bytes computed during sizing, so encoding writes exactly what
     * was counted.
     */
    private record InputEntry(Identifier identifier, byte[] identifierBytes, byte[] bytes) {
    }

    record FamilyLayout(List<EntrySlice> entries) {
    }

    /**
     * Forward-only cursor over an encoded family; each read checks the bytes left before touching
     * the array, so malformed input fails with IllegalArgumentException rather than an index
     * error.
     */
    private static final class Reader {
        private final byte[] bytes;
        private int offset;

        private Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        private void requirePrefix(byte[] expected, String description) {
            requireRemaining(expected.length, description);
            for (int index = 0; index < expected.length; ++index) {
                if (this.bytes[this.offset + index] != expected[index]) {
                    throw new IllegalArgumentException(description + " differs");
                }
            }
            this.offset += expected.length;
        }

        private int readInt(String description) {
            requireRemaining(4, description);
            // Big-endian decode matching ByteBuffer.putInt in encodeFamily.
            int value = (this.bytes[this.offset] & 0xff) << 24
                    | (this.bytes[this.offset + 1] & 0xff) << 16
                    | (this.bytes[this.offset + 2] & 0xff) << 8
                    | (this.bytes[this.offset + 3] & 0xff);
            this.offset += 4;
            return value;
        }

        private int readLength(int maximum, String description) {
            int length = readInt(description + " length");
            // A length with the top bit set reads as negative, for example FF FF FF FF gives -1,
            // and is rejected along with anything over the cap.
            if (length < 0 || length > maximum) {
                throw new IllegalArgumentException(description + " exceeds its byte cap");
            }
            if (length > remaining()) {
                throw new IllegalArgumentException(description + " is truncated");
            }
            return length;
        }

        private String readText(int maximum, String description) {
            int length = readLength(maximum, description);
            int start = skip(length, description);
            byte[] value = Arrays.copyOfRange(this.bytes, start, start + length);
            String text = new String(value, StandardCharsets.UTF_8);
            // Malformed UTF-8 decodes to replacement characters, so re-encoding differs and the
            // input is rejected; each text thus has one byte form.
            if (!Arrays.equals(value, text.getBytes(StandardCharsets.UTF_8))) {
                throw new IllegalArgumentException(description + " is not canonical UTF-8");
            }
            return text;
        }

        /**
         * Advances past length bytes and returns where they began, so callers can slice the array
         * later.
         */
        private int skip(int length, String description) {
            requireRemaining(length, description);
            int start = this.offset;
            this.offset += length;
            return start;
        }

        private int remaining() {
            return this.bytes.length - this.offset;
        }

        private void requireRemaining(int needed, String description) {
            // Negative counts are rejected as well as counts beyond the end.
            if (needed < 0 || needed > remaining()) {
                throw new IllegalArgumentException(description + " is truncated");
            }
        }
    }

    /**
     * Result of capture: per-family encodings and their fingerprints, all validated and copied at
     * construction and never handed out without copying.
     */
    static final class Captured {
        private final EnumMap<DtcCatalogFamily, byte[]> familyBytes;
        private final Map<DtcCatalogFamily, String> fingerprints;

        private Captured(Map<DtcCatalogFamily, byte[]> families) {
            Objects.requireNonNull(families, "captured non-asset families");
            // Exactly the ten non-asset families must be present: the enum has eleven constants
            // and RUNTIME_ASSETS is excluded.
            if (families.size() != DtcCatalogFamily.values().length - 1
                    || families.containsKey(DtcCatalogFamily.RUNTIME_ASSETS)) {
                throw new IllegalArgumentException(
                        "capture requires all ten non-asset families");
            }
            EnumMap<DtcCatalogFamily, byte[]> inputs = new EnumMap<>(DtcCatalogFamily.class);
            long captured = 0L;
            // Walks the families in enum order, validating each encoding and keeping the running
            // total within the 64 MiB aggregate cap.
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                if (family == DtcCatalogFamily.RUNTIME_ASSETS) {
                    continue;
                }
                byte[] bytes = Objects.requireNonNull(families.get(family), "captured reload family bytes");
                requireCanonicalFamily(family, bytes, DtcReloadFamilySources.DEFAULT_LIMITS);
                captured = addSize(captured, bytes.length);
                if (captured > 67108864L) {
                    throw new IllegalArgumentException(
                            "captured reload family aggregate exceeds its byte cap");
                }
                inputs.put(family, bytes);
            }
            EnumMap<DtcCatalogFamily, byte[]> bytes = new EnumMap<>(DtcCatalogFamily.class);
            EnumMap<DtcCatalogFamily, String> fingerprints =
                    new EnumMap<>(DtcCatalogFamily.class);
            // Each array is cloned and the clone itself validated and hashed, so the stored bytes
            // and their fingerprint match even if a caller later changes the array it passed in.
            inputs.forEach((family, value) -> {
                byte[] copy = value.clone();
                requireCanonicalFamily(family, copy, DtcReloadFamilySources.DEFAULT_LIMITS);
                bytes.put(family, copy);
                fingerprints.put(family, sha256(copy));
            });
            this.familyBytes = bytes;
            // Map.copyOf yields an unmodifiable map; the String values need no copying.
            this.fingerprints = Map.copyOf(fingerprints);
        }

        Map<DtcCatalogFamily, String> fingerprints() {
            return this.fingerprints;
        }

        /**
         * Returns fresh copies on each call so callers cannot change the stored encodings.
         */
        EnumMap<DtcCatalogFamily, byte[]> familyBytes() {
            EnumMap<DtcCatalogFamily, byte[]> output = new EnumMap<>(DtcCatalogFamily.class);
            this.familyBytes.forEach((family, bytes) -> output.put(family, bytes.clone()));
            return output;
        }
    }
}
