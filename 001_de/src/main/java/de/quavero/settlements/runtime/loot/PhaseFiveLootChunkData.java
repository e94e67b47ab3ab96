/*
 * Keeps a per-chunk record of placed loot markers as an immutable, codec-serialized value and
 * turns each marker into a world loot node on demand. The record constructor sorts markers by
 * owner UUID. It also rejects duplicate stable keys and any block position claimed by two markers,
 * so every instance, whether decoded or built by withMarker or without, keeps those rules. Each
 * Marker checks its own fields and builds a throwaway world node when it is constructed, and
 * toWorldNode later rebuilds one for a real dimension. Changes return new instances instead of
 * mutating, so callers must keep the returned value.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public record PhaseFiveLootChunkData(int schemaVersion, List<Marker> markers) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Decoding goes through the canonical constructor, so stored data with another schema version,
     * duplicate keys or overlapping components fails the same checks as data built in code.
     */
    public static final MapCodec<PhaseFiveLootChunkData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.INT.fieldOf("schema_version").forGetter(PhaseFiveLootChunkData::schemaVersion),
        Marker.CODEC.listOf().fieldOf("markers").forGetter(PhaseFiveLootChunkData::markers)
    ).apply(instance, PhaseFiveLootChunkData::new));

    public PhaseFiveLootChunkData {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported Phase-5 chunk loot schema " + schemaVersion);
        }
        // A null list becomes empty, and a null element fails with NullPointerException. The sort
        // compares UUID strings and is stable, so markers that share an owner keep their input
        // order.
        markers = markers == null ? List.of() : markers.stream()
            .map(marker -> Objects.requireNonNull(marker, "Phase-5 loot marker"))
            .sorted(Comparator.comparing(marker -> marker.ownerUuid().toString()))
            .toList();
        // Both sets span all markers: stable keys must be unique, and each packed block position
        // may belong to only one marker's components.
        HashSet<String> stableKeys = new HashSet<>();
        HashSet<Long> positions = new HashSet<>();
        for (Marker marker : markers) {
            if (!stableKeys.add(marker.stableKey())) {
                throw new IllegalArgumentException("duplicate Phase-5 loot marker " + marker.stableKey());
            }
            for (long position : marker.components()) {
                if (!positions.add(position)) {
                    throw new IllegalArgumentException("overlapping Phase-5 loot components");
                }
            }
        }
    }

    public static PhaseFiveLootChunkData empty() {
        return new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, List.of());
    }

    /**
     * Adds a marker owned by the given chunk, after checking that every component block lies
     * inside that chunk.
     */
    public PhaseFiveLootChunkData withMarker(ChunkPos ownerChunk, Marker marker) {
        Objects.requireNonNull(ownerChunk, "owner chunk");
        Objects.requireNonNull(marker, "marker");
        for (long packed : marker.components()) {
            BlockPos position = BlockPos.of(packed);
            // floorDiv turns block coordinates into chunk coordinates, rounding toward negative
            // infinity: x = 17 gives chunk 1, and x = -1 gives chunk -1 rather than 0.
            if (Math.floorDiv(position.getX(), 16) != ownerChunk.x() || Math.floorDiv(position.getZ(), 16) != ownerChunk.z()) {
                throw new IllegalArgumentException("Phase-5 loot component crosses its owner chunk");
            }
        }
        // A marker whose stable key already exists leaves the data unchanged, whether or not its
        // other fields match. Otherwise, sharing any component position with an existing marker is
        // rejected.
        for (Marker existing : markers) {
            if (existing.stableKey().equals(marker.stableKey())) {
                return this;
            }
            if (existing.components().stream().anyMatch(marker.components()::contains)) {
                throw new IllegalArgumentException("Phase-5 loot marker overlaps an existing component");
            }
        }
        ArrayList<Marker> replacement = new ArrayList<>(markers.size() + 1);
        replacement.addAll(markers);
        replacement.add(marker);
        // Rebuilding through the constructor sorts the list again, so the new marker takes its
        // place by owner UUID rather than staying at the end.
        return new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, replacement);
    }

    /**
     * Removes the marker with the given stable key. When nothing matches, the same instance is
     * returned rather than an equal copy.
     */
    public PhaseFiveLootChunkData without(String stableKey) {
        List<Marker> replacement = markers.stream().filter(marker -> !marker.stableKey().equals(stableKey)).toList();
        return replacement.size() == markers.size() ? this : new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, replacement);
    }

    /**
     * One loot placement: the packed block positions of its components, an anchor among them,
     * orientation, a six-value interaction box and loot settings. depletionPolicy, maximumTier and
     * honeyChancePercent are kept here but are not passed into the world node.
     */
    public record Marker(
        UUID ownerUuid,
        String localNodeId,
        LootClass lootClass,
        String assetId,
        long anchor,
        List<Long> components,
        int quarterTurnsClockwise,
        boolean mirror,
        List<Integer> interactionBox,
        LootGroupingRule groupingRule,
        int generationVersion,
        int maximumTier,
        DepletionPolicy depletionPolicy,
        int honeyChancePercent
    ) {
        /**
         * Parses owner UUIDs from strings and turns a malformed value into a codec error instead
         * of a thrown exception.
         */
        private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
            try {
                return DataResult.success(UUID.fromString(value));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(() -> "invalid Phase-5 owner UUID");
            }
        }, UUID::toString);
        private static final Codec<LootClass> LOOT_CLASS_CODEC = enumCodec(LootClass.class, "loot class");
        private static final Codec<LootGroupingRule> GROUPING_CODEC = enumCodec(LootGroupingRule.class, "grouping rule");
        /**
         * honey_chance_percent is optional and decodes to 0 when absent; every other field is
         * required.
         */
        public static final Codec<Marker> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("owner_uuid").forGetter(Marker::ownerUuid),
            Codec.STRING.fieldOf("local_node_id").forGetter(Marker::localNodeId),
            LOOT_CLASS_CODEC.fieldOf("loot_class").forGetter(Marker::lootClass),
            Codec.STRING.fieldOf("asset_id").forGetter(Marker::assetId),
            Codec.LONG.fieldOf("anchor").forGetter(Marker::anchor),
            Codec.LONG.listOf().fieldOf("components").forGetter(Marker::components),
            Codec.INT.fieldOf("quarter_turns_clockwise").forGetter(Marker::quarterTurnsClockwise),
            Codec.BOOL.fieldOf("mirror").forGetter(Marker::mirror),
            Codec.INT.listOf().fieldOf("interaction_box").forGetter(Marker::interactionBox),
            GROUPING_CODEC.fieldOf("grouping_rule").forGetter(Marker::groupingRule),
            Codec.INT.fieldOf("generation_version").forGetter(Marker::generationVersion),
            Codec.INT.fieldOf("maximum_tier").forGetter(Marker::maximumTier),
            DepletionPolicy.CODEC.fieldOf("depletion_policy").forGetter(Marker::depletionPolicy),
            Codec.INT.optionalFieldOf("honey_chance_percent", 0).forGetter(Marker::honeyChancePercent)
        ).apply(instance, Marker::new));

        public Marker {
            Objects.requireNonNull(ownerUuid, "owner UUID");
            Objects.requireNonNull(lootClass, "loot class");
            Objects.requireNonNull(groupingRule, "grouping rule");
            Objects.requireNonNull(depletionPolicy, "depletion policy");
            // Both lists are copied into immutable lists, so later changes to the caller's lists
            // cannot reach the marker. A null list becomes empty and then fails the checks below.
            components = components == null ? List.of() : List.copyOf(components);
            interactionBox = interactionBox == null ? List.of() : List.copyOf(interactionBox);
            // Components must be non-empty and unique and must contain the anchor. For example,
            // components [a, b] with anchor c are rejected, and so are [a, a] with anchor a.
            if (components.isEmpty() || !components.contains(anchor) || new HashSet<>(components).size() != components.size()) {
                throw new IllegalArgumentException("invalid Phase-5 component positions");
            }
            if (interactionBox.size() != 6) {
                throw new IllegalArgumentException("Phase-5 interaction box requires six coordinates");
            }
            // Allowed ranges: quarter turns 0 to 3, generation version at least 1, maximum tier 1
            // to 6, honey chance 0 to 100 percent.
            if (quarterTurnsClockwise < 0 || quarterTurnsClockwise > 3 || generationVersion < 1
                || maximumTier < 1 || maximumTier > 6 || honeyChancePercent < 0 || honeyChancePercent > 100) {
                throw new IllegalArgumentException("invalid Phase-5 marker limits");
            }
            // Builds a throwaway world node so that invalid marker data fails here rather than on use.
            toWorldNode(ownerUuid, localNodeId, lootClass, assetId, anchor, components, quarterTurnsClockwise,
                mirror, interactionBox, groupingRule, generationVersion, "minecraft:overworld");
        }

        /**
         * Owner UUID and local node ID joined by a slash. The chunk data uses this key for
         * duplicate checks, for the no-op in withMarker and for removal.
         */
        public String stableKey() {
            return ownerUuid + "/" + localNodeId;
        }

        public WorldLootNode toWorldNode(String dimension) {
            return toWorldNode(ownerUuid, localNodeId, lootClass, assetId, anchor, components,
                quarterTurnsClockwise, mirror, interactionBox, groupingRule, generationVersion, dimension);
        }

        /**
         * Used both by the constructor's check and by toWorldNode. BlockPos.of unpacks each long
         * into x, y and z, and every point gets the same dimension. The six box values are passed
         * in list order, and the node mode is always FREE_LOOT.
         */
        private static WorldLootNode toWorldNode(
            UUID ownerUuid,
            String localNodeId,
            LootClass lootClass,
            String assetId,
            long anchor,
            List<Long> components,
            int quarterTurnsClockwise,
            boolean mirror,
            List<Integer> interactionBox,
            LootGroupingRule groupingRule,
            int generationVersion,
            String dimension
        ) {
            List<WorldPoint> points = components.stream().map(BlockPos::of)
                .map(position -> new WorldPoint(dimension, position.getX(), position.getY(), position.getZ()))
                .toList();
            BlockPos anchorPosition = BlockPos.of(anchor);
            return new WorldLootNode(
                ownerUuid,
                localNodeId,
                lootClass,
                assetId,
                new WorldPoint(dimension, anchorPosition.getX(), anchorPosition.getY(), anchorPosition.getZ()),
                points,
                quarterTurnsClockwise,
                mirror,
                new WorldInteractionBox(
                    interactionBox.get(0), interactionBox.get(1), interactionBox.get(2),
                    interactionBox.get(3), interactionBox.get(4), interactionBox.get(5)
                ),
                groupingRule,
                generationVersion,
                LootNodeMode.FREE_LOOT
            );
        }

        /**
         * Decoding trims and upper-cases the text before Enum.valueOf and turns an unknown name
         * into a codec error naming the label and raw value. Encoding writes the constant name in
         * lowercase.
         */
        private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type, String label) {
            return Codec.STRING.comapFlatMap(value -> {
                try {
                    return DataResult.success(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
                } catch (RuntimeException exception) {
                    return DataResult.error(() -> "unknown Phase-5 " + label + " " + value);
                }
            }, value -> value.name().toLowerCase(Locale.ROOT));
        }
    }

    public enum DepletionPolicy {
        REMOVE_WHEN_EMPTY,
        PERSIST_EMPTY;

        /**
         * Uses the same text form as enumCodec: " persist_empty " decodes to PERSIST_EMPTY and
         * encodes back as persist_empty.
         */
        public static final Codec<DepletionPolicy> CODEC = Codec.STRING.comapFlatMap(value -> {
            try {
                return DataResult.success(valueOf(value.trim().toUpperCase(Locale.ROOT)));
            } catch (RuntimeException exception) {
                return DataResult.error(() -> "unknown Phase-5 depletion policy " + value);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }
}
