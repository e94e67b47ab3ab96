/*
 * Persists, per world, a pin from each external POI UUID to a 64-digit lowercase hex source hash,
 * stored as a binary blob through a byte-buffer codec. bind only adds a new pin or accepts an
 * identical one, so a stored pin never changes. find refuses to start empty when the data file
 * exists but was not loaded. A blob that fails to decode yields an instance marked unhealthy, and
 * every accessor on it throws until recovery.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class ExternalMissionSourceSavedData extends SavedData {
    /**
     * Written ahead of the count; decode turns any blob whose magic or version differs into an
     * unhealthy instance.
     */
    private static final int MAGIC = 0x454D5352;
    private static final int VERSION = 1;
    private static final int MAX_BINDINGS = 100_000;
    /**
     * 16 bytes for the UUID as two longs plus 32 bytes parsed from the 64 hex digits.
     */
    private static final int RECORD_BYTES = 48;
    public static final SavedDataType<ExternalMissionSourceSavedData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("b7_settlements", "external_mission_sources"),
        ExternalMissionSourceSavedData::new,
        Codec.BYTE_BUFFER.xmap(
            bytes -> decode(bytes),
            data -> ByteBuffer.wrap(data.encode())),
        null);

    private final Map<UUID, String> sources = new HashMap<>();
    private boolean healthy = true;

    public static ExternalMissionSourceSavedData get(MinecraftServer server) {
        return getOrCreate(server.getDataStorage(), server.getWorldPath(LevelResource.DATA));
    }

    public static ExternalMissionSourceSavedData find(MinecraftServer server) {
        return find(server.getDataStorage(), server.getWorldPath(LevelResource.DATA));
    }

    static ExternalMissionSourceSavedData getOrCreate(SavedDataStorage storage, Path dataFolder) {
        var loaded = find(storage, dataFolder);
        // computeIfAbsent is only reached after find has confirmed that no file exists, so it
        // creates a fresh empty instance.
        return loaded != null ? loaded : storage.computeIfAbsent(TYPE);
    }

    static ExternalMissionSourceSavedData find(SavedDataStorage storage, Path dataFolder) {
        var loaded = storage.get(TYPE);
        if (loaded != null) {
            return loaded;
        }
        // Storage holds nothing, so if anything sits at the expected file path, loading it must
        // have failed. Throwing keeps callers from working on an empty set in its place. notExists
        // is false when existence cannot be determined, so an inaccessible path also throws.
        var file = TYPE.id().withSuffix(".dat").resolveAgainst(dataFolder);
        if (!Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("external mission reset pin file exists or is inaccessible but could not be loaded; recovery is required before reset or registration: " + file);
        }
        return null;
    }

    public synchronized String source(UUID poi) {
        requireHealthy();
        return sources.get(poi);
    }

    public synchronized void bind(UUID poi, String sourceHash) {
        requireHealthy();
        Objects.requireNonNull(poi, "POI UUID");
        // Only lowercase hex passes, which keeps encode's parseHex and decode's formatHex an exact
        // round trip.
        if (sourceHash == null || !sourceHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid external reset source hash");
        }
        var previous = sources.get(poi);
        if (previous != null) {
            if (!previous.equals(sourceHash)) {
                throw new IllegalStateException("external POI reset source differs from its persisted pin");
            }
            return;
        }
        // The cap is checked only for new keys, so binding an identical existing pin still
        // succeeds at the limit.
        if (sources.size() >= MAX_BINDINGS) {
            throw new IllegalStateException("external reset source limit exceeded");
        }
        sources.put(poi, sourceHash);
        setDirty();
    }

    public synchronized byte[] encode() {
        requireHealthy();
        // 12 header bytes (magic, version, count) plus 48 per pin; for example, two pins give 108
        // bytes.
        var output = ByteBuffer.allocate(12 + sources.size() * RECORD_BYTES);
        output.putInt(MAGIC).putInt(VERSION).putInt(sources.size());
        // Sorting by UUID makes the bytes identical for the same set of pins, independent of
        // HashMap iteration order.
        sources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            output.putLong(entry.getKey().getMostSignificantBits());
            output.putLong(entry.getKey().getLeastSignificantBits());
            output.put(HexFormat.of().parseHex(entry.getValue()));
        });
        return output.array();
    }

    public static ExternalMissionSourceSavedData decode(ByteBuffer encoded) {
        var result = new ExternalMissionSourceSavedData();
        try {
            var input = encoded.duplicate();
            if (input.remaining() < 12 || input.getInt() != MAGIC || input.getInt() != VERSION) {
                throw new IllegalArgumentException("invalid external reset pin header");
            }
            var count = input.getInt();
            // The remaining length must equal the count exactly, so truncated or trailing data is
            // rejected. Because count is capped at 100,000, count * 48 cannot overflow an int.
            if (count < 0 || count > MAX_BINDINGS || input.remaining() != count * RECORD_BYTES) {
                throw new IllegalArgumentException("invalid external reset pin count");
            }
            for (var i = 0; i < count; i++) {
                var poi = new UUID(input.getLong(), input.getLong());
                var hash = new byte[32];
                input.get(hash);
                if (result.sources.putIfAbsent(poi, HexFormat.of().formatHex(hash)) != null) {
                    throw new IllegalArgumentException("duplicate external reset pin");
                }
            }
        } catch (RuntimeException invalid) {
            result.sources.clear();
            result.healthy = false;
        }
        return result;
    }

    private void requireHealthy() {
        if (!healthy) {
            throw new IllegalStateException("external mission reset pins require recovery");
        }
    }
}
