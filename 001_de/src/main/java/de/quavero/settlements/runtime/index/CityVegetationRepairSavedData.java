/*
 * Keeps a persisted set of vegetation-repair completion receipts and stores it through Minecraft's
 * saved-data storage as one opaque byte buffer. Each receipt is keyed by dimension, city UUID,
 * chunk value and policy version. Callers obtain the shared instance with get, test keys with
 * isComplete and record them with complete, which marks the data dirty only for a new key. The
 * codec maps the set to a deterministic binary layout on save and back again on load. On load, any
 * malformed or unreadable input yields an empty set rather than a failure. Every instance method
 * that touches the set is synchronized.
 */
package de.quavero.settlements.runtime.index;

import com.mojang.serialization.Codec;

import de.quavero.settlements.runtime.DtcSettlements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CityVegetationRepairSavedData extends SavedData {
    private static final int STORAGE_MAGIC = 0x44564352;
    private static final int STORAGE_VERSION = 1;
    private static final int MAX_DIMENSIONS = 64;
    private static final int MAX_DIMENSION_BYTES = 1024;
    private static final int MAX_COMPLETIONS = 1_000_000;
    /**
     * Each record is 4 + 8 + 8 + 8 + 4 = 32 bytes: the dimension table index, the two UUID halves,
     * the chunk long and the policy version.
     */
    private static final int RECORD_BYTES = Integer.BYTES + Long.BYTES * 2 + Long.BYTES + Integer.BYTES;
    /**
     * Built on Codec.BYTE_BUFFER, so the whole set is saved as a single byte blob; decoding goes
     * through the lenient decodeForStorage and encoding wraps the array from
     * encodeForStorageBytes.
     */
    private static final Codec<CityVegetationRepairSavedData> CODEC = Codec.BYTE_BUFFER
            .xmap(CityVegetationRepairSavedData::decodeForStorage, data -> ByteBuffer.wrap(data.encodeForStorageBytes()));

    /**
     * The no-argument constructor supplies the empty instance that computeIfAbsent in get uses
     * when nothing is stored yet.
     */
    public static final SavedDataType<CityVegetationRepairSavedData> TYPE = new SavedDataType<>(
            DtcSettlements.id("city_vegetation_repair"),
            CityVegetationRepairSavedData::new,
            CODEC,
            null);

    private final Set<CompletionKey> completed = new HashSet<>();

    public static CityVegetationRepairSavedData get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public synchronized boolean isComplete(CompletionKey key) {
        return completed.contains(Objects.requireNonNull(key, "key"));
    }

    /**
     * Returns false without marking dirty when the key is already present, so repeating a
     * completion causes no extra save; a null key throws before the set is touched.
     */
    public synchronized boolean complete(CompletionKey key) {
        if (!completed.add(Objects.requireNonNull(key, "key"))) {
            return false;
        }
        setDirty();
        return true;
    }

    public synchronized int completionCount() {
        return completed.size();
    }

    /** Layout: magic, version, dimension table, record count, then fixed-size records in sorted order. */
    public synchronized byte[] encodeForStorageBytes() {
        // Sorting by dimension, city UUID text, chunk and policy version makes the byte output
        // identical for equal sets, whatever the HashSet iteration order.
        List<CompletionKey> records = completed.stream()
                .sorted(Comparator.comparing(CompletionKey::dimensionId)
                        .thenComparing(key -> key.cityId().toString())
                        .thenComparingLong(CompletionKey::chunk)
                        .thenComparingInt(CompletionKey::policyVersion))
                .toList();
        if (records.size() > MAX_COMPLETIONS) {
            throw new IllegalStateException("too many city vegetation repair receipts");
        }

        // distinct keeps first-appearance order of the sorted records, so dimension indices follow
        // the sorted dimension names starting at 0.
        List<String> dimensions = records.stream().map(CompletionKey::dimensionId).distinct().toList();
        if (dimensions.size() > MAX_DIMENSIONS) {
            throw new IllegalStateException("too many dimensions in city vegetation repair receipts");
        }
        Map<String, Integer> dimensionIndices = new LinkedHashMap<>();
        List<byte[]> dimensionBytes = new ArrayList<>();
        // Starts at 16 bytes for magic, version, dimension count and record count. Example: one
        // dimension of 19 UTF-8 bytes and two records gives 16 + (4 + 19) + 2 × 32 = 103 bytes.
        int size = Integer.BYTES * 4;
        for (String dimension : dimensions) {
            byte[] bytes = dimension.getBytes(StandardCharsets.UTF_8);
            // Mirrors the length bounds the decoder checks, so an id written here can be read
            // back; addExact and multiplyExact throw rather than wrap on overflow.
            if (bytes.length == 0 || bytes.length > MAX_DIMENSION_BYTES) {
                throw new IllegalStateException("invalid dimension length in city vegetation repair receipts");
            }
            dimensionIndices.put(dimension, dimensionIndices.size());
            dimensionBytes.add(bytes);
            size = Math.addExact(size, Integer.BYTES + bytes.length);
        }
        size = Math.addExact(size, Math.multiplyExact(records.size(), RECORD_BYTES));

        // The buffer is sized exactly, so array() returns the whole encoding with no trailing
        // slack.
        ByteBuffer output = ByteBuffer.allocate(size);
        output.putInt(STORAGE_MAGIC).putInt(STORAGE_VERSION).putInt(dimensions.size());
        for (byte[] bytes : dimensionBytes) {
            output.putInt(bytes.length).put(bytes);
        }
        output.putInt(records.size());
        for (CompletionKey key : records) {
            output.putInt(dimensionIndices.get(key.dimensionId()))
                    .putLong(key.cityId().getMostSignificantBits())
                    .putLong(key.cityId().getLeastSignificantBits())
                    .putLong(key.chunk())
                    .putInt(key.policyVersion());
        }
        return output.array();
    }

    /**
     * Works on a duplicate, so the caller's buffer position is not advanced. Each failure returns
     * an empty instance and discards any records already read. Failures include a null buffer,
     * wrong magic or version, and out-of-range counts or lengths. They also include a blank
     * dimension, a bad dimension index, a byte count that does not match the records, and any
     * runtime exception.
     */
    public static CityVegetationRepairSavedData decodeForStorage(ByteBuffer encoded) {
        CityVegetationRepairSavedData result = new CityVegetationRepairSavedData();
        if (encoded == null) {
            return result;
        }
        try {
            ByteBuffer input = encoded.duplicate();
            // Needs at least 16 bytes before reading; the short-circuit order reads magic and then
            // version only after this length check passes.
            if (input.remaining() < Integer.BYTES * 4
                    || input.getInt() != STORAGE_MAGIC
                    || input.getInt() != STORAGE_VERSION) {
                return result;
            }
            int dimensionCount = input.getInt();
            if (dimensionCount < 0 || dimensionCount > MAX_DIMENSIONS) {
                return result;
            }
            List<String> dimensions = new ArrayList<>(dimensionCount);
            for (int index = 0; index < dimensionCount; index++) {
                if (input.remaining() < Integer.BYTES) {
                    return new CityVegetationRepairSavedData();
                }
                int length = input.getInt();
                if (length <= 0 || length > MAX_DIMENSION_BYTES || input.remaining() < length) {
                    return new CityVegetationRepairSavedData();
                }
                byte[] bytes = new byte[length];
                input.get(bytes);
                String dimension = new String(bytes, StandardCharsets.UTF_8);
                if (dimension.isBlank()) {
                    return new CityVegetationRepairSavedData();
                }
                dimensions.add(dimension);
            }
            if (input.remaining() < Integer.BYTES) {
                return new CityVegetationRepairSavedData();
            }
            int recordCount = input.getInt();
            // Remaining bytes must equal recordCount × 32 exactly, so truncated or trailing data
            // is rejected; with recordCount capped at 1,000,000 the product stays within int
            // range.
            if (recordCount < 0 || recordCount > MAX_COMPLETIONS
                    || input.remaining() != Math.multiplyExact(recordCount, RECORD_BYTES)) {
                return new CityVegetationRepairSavedData();
            }
            for (int index = 0; index < recordCount; index++) {
                int dimensionIndex = input.getInt();
                if (dimensionIndex < 0 || dimensionIndex >= dimensions.size()) {
                    return new CityVegetationRepairSavedData();
                }
                UUID cityId = new UUID(input.getLong(), input.getLong());
                long chunk = input.getLong();
                int policyVersion = input.getInt();
                // Adding to a set collapses duplicate records into one key; a non-positive policy
                // version or blank dimension throws in the CompletionKey constructor and lands in
                // the catch below.
                result.completed.add(new CompletionKey(dimensions.get(dimensionIndex), cityId, chunk, policyVersion));
            }
            return result;
        } catch (RuntimeException ignored) {
            return new CityVegetationRepairSavedData();
        }
    }

    /**
     * The compact constructor requires a non-blank dimension id, a non-null city UUID and a
     * positive policy version, while chunk may be any long value.
     */
    public record CompletionKey(String dimensionId, UUID cityId, long chunk, int policyVersion) {
        public CompletionKey {
            if (dimensionId == null || dimensionId.isBlank()) {
                throw new IllegalArgumentException("dimension id is required");
            }
            Objects.requireNonNull(cityId, "cityId");
            if (policyVersion <= 0) {
                throw new IllegalArgumentException("policy version must be positive");
            }
        }
    }
}
