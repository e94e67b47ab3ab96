/*
 * Keeps, for one chunk, an immutable list of soil origins; each links a packed block position to a
 * mission id, an owner id and a block id. Codecs serialise the list next to a schema number. Each
 * change returns a new instance: with() replaces any entry at the same position, without() drops
 * it, and at() finds one by linear scan. The constructor allows only schema 1, at most 4096
 * entries and unique positions, so the list cannot hold two records for one block.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Chunk-scoped provenance binding each mission-placed soil position to its owning mission, owner
 * and exact block id.
 */
public record BuriedSoilChunkData(int schema, List<Origin> origins) {
    /**
     * Decoded values go through the same constructor, so stored data with a wrong schema,
     * duplicate positions or an unapproved block fails its checks too.
     */
    public static final MapCodec<BuriedSoilChunkData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("schema").forGetter(BuriedSoilChunkData::schema),
            Origin.CODEC.listOf().fieldOf("origins").forGetter(BuriedSoilChunkData::origins)
    ).apply(instance, BuriedSoilChunkData::new));

    public BuriedSoilChunkData {
        origins = List.copyOf(origins);
        if (schema != 1 || origins.size() > 4096
                || new HashSet<>(origins.stream().map(Origin::position).toList()).size() != origins.size()) {
            throw new IllegalArgumentException("invalid buried soil provenance");
        }
    }

    public static BuriedSoilChunkData empty() { return new BuriedSoilChunkData(1, List.of()); }

    /**
     * Linear scan over the list; returns null when no origin has that position.
     */
    public Origin at(long position) {
        return origins.stream().filter(origin -> origin.position() == position).findFirst().orElse(null);
    }

    public BuriedSoilChunkData without(long position) {
        // Returns this same instance when nothing matches, which callers can detect by reference
        // comparison to skip marking the chunk unsaved.
        if (at(position) == null) return this;
        return new BuriedSoilChunkData(1, origins.stream().filter(origin -> origin.position() != position).toList());
    }

    public BuriedSoilChunkData with(Origin origin) {
        // Removing the old entry first keeps positions unique, so a replacement at an occupied
        // position does not fail the constructor.
        ArrayList<Origin> next = new ArrayList<>(without(origin.position()).origins());
        next.add(origin);
        return new BuriedSoilChunkData(1, next);
    }

    public record Origin(UUID missionId, UUID ownerId, long position, String block) {
        /**
         * UUIDs are stored as strings; a malformed string makes UUID.fromString throw while
         * decoding.
         */
        private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
        public static final com.mojang.serialization.Codec<Origin> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("mission").forGetter(Origin::missionId),
                UUID_CODEC.fieldOf("owner").forGetter(Origin::ownerId),
                com.mojang.serialization.Codec.LONG.fieldOf("position").forGetter(Origin::position),
                com.mojang.serialization.Codec.STRING.fieldOf("block").forGetter(Origin::block)
        ).apply(instance, Origin::new));

        public Origin {
            Objects.requireNonNull(missionId);
            Objects.requireNonNull(ownerId);
            // Every origin, from a wilderness site or not, must name a block in the natural-soil
            // list; dirt and grass block are in it.
            if (!BuriedSearchSite.naturalSoilBlock(block)) throw new IllegalArgumentException("unapproved buried soil");
        }
    }
}
