/*
 * Registers a chunk attachment that carries DtcRiverGroundData and defines how it is created,
 * saved, loaded and synced. Every path first insists the holder is a chunk. When reading, it also
 * insists that the data's chunk coordinates match the holder's, so data bound to one chunk is
 * never attached to another. On the client, a synced value also notifies DtcRiverGroundSync with
 * the old and new values; register must be called with the mod event bus for GROUND to resolve.
 */
package de.quavero.dtc.biomes.api;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.attachment.AttachmentSyncHandler;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.attachment.IAttachmentHolder;
import de.calsator.neofab.neoforge.attachment.IAttachmentSerializer;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Attachment registration and lifecycle for authoritative ground-family provenance.
 */
public final class DtcRiverGroundAttachments {

    /**
     * Attachment types are registered under this namespace, so saved and synced data is keyed by
     * it together with the "river_ground" path.
     */
    public static final DeferredRegister<AttachmentType<?>> REGISTRY =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "b7_biomes");

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<DtcRiverGroundData>> GROUND =
            REGISTRY.register("river_ground", () -> AttachmentType.<DtcRiverGroundData>builder(holder -> {
                        ChunkAccess chunk = requireChunk(holder);
                        return DtcRiverGroundData.empty(chunk.getPos().x(), chunk.getPos().z());
                    })
                    .serialize(new IAttachmentSerializer<DtcRiverGroundData>() {
                        @Override
                        public DtcRiverGroundData read(IAttachmentHolder holder, ValueInput input) {
                            // A failed decode throws rather than falling back to empty data, and a
                            // decoded value bound to another chunk is rejected before it is
                            // returned.
                            DtcRiverGroundData value = input.read(DtcRiverGroundData.CODEC)
                                    .orElseThrow(() -> new IllegalArgumentException("Invalid river ground data"));
                            validateBinding(requireChunk(holder), value);
                            return value;
                        }

                        @Override
                        public boolean write(DtcRiverGroundData value, ValueOutput output) {
                            // Empty data reports false and stores nothing; on load such a chunk
                            // gets the default, which is the same empty value.
                            if (value.isEmpty()) {
                                return false;
                            }
                            output.store(DtcRiverGroundData.CODEC, value);
                            return true;
                        }
                    })
                    .sync(new AttachmentSyncHandler<DtcRiverGroundData>() {
                        @Override
                        public void write(RegistryFriendlyByteBuf buffer, DtcRiverGroundData value, boolean initialSync) {
                            DtcRiverGroundData.STREAM_CODEC.encode(buffer, value);
                        }

                        @Override
                        public DtcRiverGroundData read(
                                IAttachmentHolder holder,
                                RegistryFriendlyByteBuf buffer,
                                @Nullable DtcRiverGroundData previous
                        ) {
                            // The value is checked against the receiving chunk before the change
                            // hook runs. The hook is called only for a loaded chunk on the client
                            // side and receives the previous value, which may be null.
                            DtcRiverGroundData value = DtcRiverGroundData.STREAM_CODEC.decode(buffer);
                            ChunkAccess chunk = requireChunk(holder);
                            validateBinding(chunk, value);
                            if (chunk instanceof LevelChunk loaded && loaded.getLevel().isClientSide()) {
                                DtcRiverGroundSync.markChanged(loaded, previous, value);
                            }
                            return value;
                        }
                    })
                    .build());

    private DtcRiverGroundAttachments() {
    }

    public static void register(IEventBus modBus) {
        REGISTRY.register(modBus);
    }

    /**
     * Any holder that is not a ChunkAccess fails here, which limits this attachment to chunks.
     */
    private static ChunkAccess requireChunk(IAttachmentHolder holder) {
        if (holder instanceof ChunkAccess chunk) {
            return chunk;
        }
        throw new IllegalArgumentException("River ground requires a chunk");
    }

    /**
     * Compares chunk coordinates only; entry positions need no check here because each Entry
     * already bounds them to local columns.
     */
    private static void validateBinding(ChunkAccess chunk, DtcRiverGroundData value) {
        if (!value.matchesChunk(chunk.getPos().x(), chunk.getPos().z())) {
            throw new IllegalArgumentException("River ground belongs to a different chunk");
        }
    }
}
