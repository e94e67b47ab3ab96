/*
 * Registers two chunk data attachment types under the b7_settlements namespace: one holds loot
 * markers and the other holds buried-soil origins. Each one starts from its type's empty() value.
 * register must be given the mod event bus before either holder can be resolved.
 */
package de.quavero.settlements.runtime.registry;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.quavero.settlements.runtime.loot.PhaseFiveLootChunkData;
import de.quavero.settlements.runtime.mission.BuriedSoilChunkData;

public final class RuntimeAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "b7_settlements");

    /**
     * The predicate means a chunk saves this data only while it has markers. An empty one is
     * skipped, and a chunk with nothing saved falls back to empty().
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PhaseFiveLootChunkData>> PHASE_FIVE_LOOT = ATTACHMENTS.register(
        "phase_five_loot",
        () -> AttachmentType.builder(PhaseFiveLootChunkData::empty)
            .serialize(PhaseFiveLootChunkData.CODEC, data -> !data.markers().isEmpty())
            .build()
    );

    /**
     * Works the same way, keyed on origins: a chunk with no origins writes nothing.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BuriedSoilChunkData>> BURIED_SOIL = ATTACHMENTS.register(
        "buried_soil",
        () -> AttachmentType.builder(BuriedSoilChunkData::empty)
            .serialize(BuriedSoilChunkData.CODEC, data -> !data.origins().isEmpty())
            .build()
    );

    private RuntimeAttachments() {
    }

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }
}
