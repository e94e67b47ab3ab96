/*
 * Persists at most one ZoneLayoutSnapshot for the world through saved-data storage, obtained via
 * get. initialize writes the snapshot once and marks the data dirty. Later calls only compare
 * against the stored value and throw on a mismatch, so a world stays bound to its first layout.
 * The codec stores the snapshot as an optional field, so an uninitialized instance saves without
 * it and loads back empty.
 */
package de.quavero.settlements.runtime.index;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Overworld-owned, immutable receipt of the world-bound DTC zone layout. */
public final class ZoneLayoutSavedData extends SavedData {
    private static final Codec<ZoneLayoutSavedData> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(ZoneLayoutSnapshot.CODEC.optionalFieldOf("snapshot")
                    .forGetter(data -> Optional.ofNullable(data.snapshot)))
            .apply(instance, ZoneLayoutSavedData::new));

    public static final SavedDataType<ZoneLayoutSavedData> TYPE = new SavedDataType<>(
            DtcSettlements.id("zone_layout"),
            ZoneLayoutSavedData::new,
            CODEC,
            null);

    /**
     * Null until initialize succeeds or the codec loads a stored snapshot; after construction it
     * is read and written only in synchronized methods.
     */
    private ZoneLayoutSnapshot snapshot;

    public ZoneLayoutSavedData() {
    }

    private ZoneLayoutSavedData(Optional<ZoneLayoutSnapshot> snapshot) {
        this.snapshot = snapshot.orElse(null);
    }

    public static ZoneLayoutSavedData get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public synchronized Optional<ZoneLayoutSnapshot> snapshot() {
        return Optional.ofNullable(snapshot);
    }

    /** Returns {@code true} only when this call wrote the initial layout. */
    public synchronized boolean initialize(ZoneLayoutSnapshot selectedSnapshot) {
        // A null argument throws before any state changes. Once a snapshot exists, an equal
        // argument returns false and a different one throws naming both canonical hashes.
        Objects.requireNonNull(selectedSnapshot, "selected snapshot");
        if (snapshot == null) {
            snapshot = selectedSnapshot;
            setDirty();
            return true;
        }
        if (!snapshot.equals(selectedSnapshot)) {
            throw new IllegalStateException("stored DTC zone layout " + snapshot.canonicalHash()
                    + " does not match selected preset layout " + selectedSnapshot.canonicalHash());
        }
        return false;
    }

    /**
     * Package-private access to the codec, so code in the same package can encode and decode
     * instances directly.
     */
    static Codec<ZoneLayoutSavedData> codecForTests() {
        return CODEC;
    }
}
