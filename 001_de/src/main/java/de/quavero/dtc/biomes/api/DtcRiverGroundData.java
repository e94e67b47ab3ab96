/*
 * Stores, for one chunk, which ground family each recorded block came from, as an immutable set of
 * entries keyed by local x, y and local z. Data enters through the Builder during writing, through
 * CODEC from saved data, or through STREAM_CODEC from the network. All three end in the private
 * constructor, which allows at most one entry per column and rejects conflicting duplicates. Each
 * Entry checks its own coordinates and that its state belongs to its family, and resolve reports a
 * family only while the block at that position is still the recorded state.
 */
package de.quavero.dtc.biomes.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Chunk-scoped ground-family provenance for authored rivers.
 */
public final class DtcRiverGroundData {

    /**
     * 256 is the 16 by 16 column count, matching the one-entry-per-column rule, so a fully covered
     * chunk fits exactly.
     */
    public static final int MAX_ENTRIES = 256;
    /**
     * Written as the first byte of every packet; decode rejects any other value.
     */
    private static final int NETWORK_VERSION = 1;

    /**
     * A family is saved as its biome key's identifier string; reading scans all families and
     * errors on a name that matches none, so renaming a biome key makes old saved data fail to
     * load.
     */
    private static final Codec<DtcNaturalGroundMaterials.Family> FAMILY_CODEC =
            Codec.STRING.comapFlatMap(
                    name -> {
                        for (DtcNaturalGroundMaterials.Family family : DtcNaturalGroundMaterials.Family.values()) {
                            if (family.biomeKey().identifier().toString().equals(name)) {
                                return DataResult.success(family);
                            }
                        }
                        return DataResult.error(() -> "Unknown DTC ground family: " + name);
                    },
                    family -> family.biomeKey().identifier().toString()
            );

    public record Entry(
            int localX,
            int y,
            int localZ,
            DtcNaturalGroundMaterials.Family family,
            BlockState state
    ) {
        /**
         * Local x and z must be 0 to 15 while y is unbounded; the family check means every entry,
         * from any source, holds a state its family accepts.
         */
        public Entry {
            if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
                throw new IllegalArgumentException("Ground entry is outside its chunk");
            }
            Objects.requireNonNull(family, "family");
            Objects.requireNonNull(state, "state");
            if (!family.accepts(state)) {
                throw new IllegalArgumentException("State is outside the ground family");
            }
        }

        /**
         * Packs the position into one long: x in bits 0-3, z in bits 4-7 and y above them.
         * Example: x 3, y 64, z 2 gives 16384 | 32 | 3 = 16419; a negative y such as -1 still
         * leaves the low eight bits free, giving -256 | 35 = -221.
         */
        private long key() {
            return ((long) y << 8) | ((long) localZ << 4) | localX;
        }
    }

    /**
     * The codec range-checks x and z, and Entry::new then applies the family check, so a saved
     * state outside its family throws while loading.
     */
    private static final Codec<Entry> ENTRY_CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.intRange(0, 15).fieldOf("x").forGetter(Entry::localX),
                    Codec.INT.fieldOf("y").forGetter(Entry::y),
                    Codec.intRange(0, 15).fieldOf("z").forGetter(Entry::localZ),
                    FAMILY_CODEC.fieldOf("family").forGetter(Entry::family),
                    BlockState.CODEC.fieldOf("state").forGetter(Entry::state)
            ).apply(instance, Entry::new)
    );

    /**
     * The list limit rejects more than MAX_ENTRIES saved entries before the constructor runs its
     * own checks.
     */
    public static final MapCodec<DtcRiverGroundData> CODEC =
            RecordCodecBuilder.mapCodec(instance ->
                    instance.group(
                            Codec.INT.fieldOf("chunk_x").forGetter(DtcRiverGroundData::chunkX),
                            Codec.INT.fieldOf("chunk_z").forGetter(DtcRiverGroundData::chunkZ),
                            ENTRY_CODEC.listOf(0, MAX_ENTRIES).fieldOf("entries").forGetter(DtcRiverGroundData::entries)
                    ).apply(instance, DtcRiverGroundData::new)
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, DtcRiverGroundData> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public DtcRiverGroundData decode(RegistryFriendlyByteBuf buffer) {
                    // Wire layout: version byte, chunk x, chunk z, entry count, then for each
                    // entry a packed xz byte, y, a family byte and a block-state ID.
                    if (buffer.readUnsignedByte() != NETWORK_VERSION) {
                        throw new DecoderException("Unknown river ground protocol");
                    }
                    int chunkX = buffer.readVarInt();
                    int chunkZ = buffer.readVarInt();
                    int count = buffer.readVarInt();
                    // The count is bounded before the list is allocated, so a large or negative
                    // count never sizes it.
                    if (count < 0 || count > MAX_ENTRIES) {
                        throw new DecoderException("Invalid ground entry count: " + count);
                    }
                    List<Entry> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        int packedXz = buffer.readUnsignedByte();
                        int y = buffer.readVarInt();
                        // Family bytes come from a fixed table mirrored in encode, not from enum
                        // ordinals, so reordering the enum leaves the wire format unchanged; a new
                        // family needs a case here and in encode.
                        DtcNaturalGroundMaterials.Family family = switch (buffer.readUnsignedByte()) {
                            case 0 -> DtcNaturalGroundMaterials.Family.PINE_FOREST;
                            case 1 -> DtcNaturalGroundMaterials.Family.BURNT_FOREST;
                            case 2 -> DtcNaturalGroundMaterials.Family.DESERT;
                            case 3 -> DtcNaturalGroundMaterials.Family.SNOW;
                            case 4 -> DtcNaturalGroundMaterials.Family.RADIOACTIVE_WASTELAND;
                            default -> throw new DecoderException("Unknown river ground family");
                        };
                        int stateId = buffer.readVarInt();
                        // A null result means the ID is not in the block-state registry.
                        BlockState state = Block.BLOCK_STATE_REGISTRY.byId(stateId);
                        if (state == null) {
                            throw new DecoderException("Unknown ground block-state ID: " + stateId);
                        }
                        // Reverses the encode packing: byte 35 gives x = 35 & 15 = 3 and z = 35 >>
                        // 4 = 2. Building the Entry repeats the coordinate and family checks.
                        entries.add(new Entry(packedXz & 15, y, packedXz >> 4, family, state));
                    }
                    return new DtcRiverGroundData(chunkX, chunkZ, entries);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, DtcRiverGroundData value) {
                    buffer.writeByte(NETWORK_VERSION);
                    buffer.writeVarInt(value.chunkX());
                    buffer.writeVarInt(value.chunkZ());
                    buffer.writeVarInt(value.entries().size());
                    for (Entry entry : value.entries()) {
                        // localZ and localX are both 0 to 15, so the packed value fits in one
                        // unsigned byte.
                        buffer.writeByte((entry.localZ() << 4) | entry.localX());
                        buffer.writeVarInt(entry.y());
                        buffer.writeByte(switch (entry.family()) {
                            case PINE_FOREST -> 0;
                            case BURNT_FOREST -> 1;
                            case DESERT -> 2;
                            case SNOW -> 3;
                            case RADIOACTIVE_WASTELAND -> 4;
                        });
                        // getId gives a negative value for a state the registry doesn't know;
                        // encoding stops instead of writing it.
                        int stateId = Block.BLOCK_STATE_REGISTRY.getId(entry.state());
                        if (stateId < 0) {
                            throw new EncoderException("Unregistered ground block state");
                        }
                        buffer.writeVarInt(stateId);
                    }
                }
            };

    private final int chunkX;
    private final int chunkZ;
    private final List<Entry> entries;
    /**
     * Index over entries by packed key, so resolve looks a position up in one step.
     */
    private final Long2ObjectMap<Entry> byPosition;

    private DtcRiverGroundData(int chunkX, int chunkZ, List<Entry> entries) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many ground entries");
        }
        // A LinkedHashMap keeps first-seen order, so entries() and the encoded output follow
        // insertion order.
        LinkedHashMap<Long, Entry> collected = new LinkedHashMap<>();
        // Each vertical column may hold only one top cell; a different second
        // entry in the same column is rejected.
        Entry[] columns = new Entry[256];
        for (Entry entry : entries) {
            int column = (entry.localZ() << 4) | entry.localX();
            // An exact repeat passes both checks and is stored once. Two entries in the same x and
            // z column at different y throw, as do two at the same cell with a different family or
            // state. Example: (3, 64, 2) given twice keeps one entry, but (3, 64, 2) and (3, 65,
            // 2) together fail.
            if (columns[column] != null && !columns[column].equals(entry)) {
                throw new IllegalArgumentException("Conflicting top-cell provenance at " + entry);
            }
            columns[column] = entry;
            Entry previous = collected.putIfAbsent(entry.key(), entry);
            if (previous != null && !previous.equals(entry)) {
                throw new IllegalArgumentException("Conflicting ground provenance at " + entry);
            }
        }
        // Built from the deduplicated map, so entries() never holds duplicates and cannot be
        // modified.
        this.entries = List.copyOf(collected.values());
        Long2ObjectOpenHashMap<Entry> primitive = new Long2ObjectOpenHashMap<>(collected.size());
        for (Entry entry : this.entries) {
            primitive.put(entry.key(), entry);
        }
        // Wrapped read-only so the index cannot change after construction.
        this.byPosition = Long2ObjectMaps.unmodifiable(primitive);
    }

    /**
     * Used as the default attachment value; it has no entries and passes the binding check for its
     * own chunk.
     */
    public static DtcRiverGroundData empty(int chunkX, int chunkZ) {
        return new DtcRiverGroundData(chunkX, chunkZ, List.of());
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public List<Entry> entries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public boolean matchesChunk(int x, int z) {
        return chunkX == x && chunkZ == z;
    }

    /**
     * Resolves the family only for an exact world position and current block identity.
     */
    public DtcNaturalGroundMaterials.@Nullable Family resolve(BlockPos position, BlockState currentState) {
        // The chunk is derived with an arithmetic shift, so world x -1 maps to chunk -1, not 0.
        if (position == null || currentState == null || !matchesChunk(position.getX() >> 4, position.getZ() >> 4)) {
            return null;
        }
        // Same packing as Entry.key, using the low four bits of world x and z; world x -1 gives
        // local x 15.
        long key = ((long) position.getY() << 8) | ((long) (position.getZ() & 15) << 4) | (long) (position.getX() & 15);
        Entry entry = byPosition.get(key);
        // The state must still equal the recorded one; once the block there is replaced by another
        // state, the position no longer resolves.
        return entry != null && entry.state().equals(currentState) ? entry.family() : null;
    }

    /**
     * Deduplicating writer that collects the entries of one chunk.
     */
    public static final class Builder {
        private final int chunkX;
        private final int chunkZ;
        private final Map<Long, Entry> entries = new LinkedHashMap<>();
        private final Entry[] columns = new Entry[256];
        /**
         * Set by freeze and by any failed record, after which every further call throws.
         */
        private boolean closed;

        public Builder(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        public void record(
                BlockPos position,
                BlockState state,
                DtcNaturalGroundMaterials.Family family
        ) {
            // A null position closes the builder before throwing, like any other failed write.
            if (position == null) {
                closed = true;
                throw new NullPointerException("position");
            }
            record(position.getX(), position.getY(), position.getZ(), state, family);
        }

        public void record(
                int worldX,
                int y,
                int worldZ,
                BlockState state,
                DtcNaturalGroundMaterials.Family family
        ) {
            if (closed) {
                throw new IllegalStateException("Ground provenance builder is closed");
            }
            try {
                // Uses the same flooring shift as resolve, so world x -1 belongs to chunk -1.
                if (worldX >> 4 != chunkX || worldZ >> 4 != chunkZ) {
                    throw new IllegalArgumentException("Ground write belongs to another chunk");
                }
                Entry entry = new Entry(worldX & 15, y, worldZ & 15, family, state);
                // Reject a different second top cell in the same column.
                int column = (entry.localZ() << 4) | entry.localX();
                // Same column rule as the data constructor, checked here so the failure is raised
                // at the offending write rather than at freeze.
                if (columns[column] != null && !columns[column].equals(entry)) {
                    throw new IllegalStateException("Multiple ground top cells at " + worldX + "," + worldZ);
                }
                columns[column] = entry;
                Entry previous = entries.putIfAbsent(entry.key(), entry);
                if (previous != null && !previous.equals(entry)) {
                    throw new IllegalStateException("Conflicting ground write at " + worldX + "," + y + "," + worldZ);
                }
            } catch (RuntimeException failure) {
                closed = true;
                throw failure;
            }
        }

        public DtcRiverGroundData freeze() {
            if (closed) {
                throw new IllegalStateException("Ground provenance builder is closed");
            }
            closed = true;
            // The constructor re-runs its checks on the copied values; an entry recorded twice
            // appears once.
            return new DtcRiverGroundData(chunkX, chunkZ, List.copyOf(entries.values()));
        }
    }
}
