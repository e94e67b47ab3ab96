// Stand-in for the core mod b7_core (see README: stubs/): the core's data attachments.
package de.morau.dtccore.registry;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.morau.dtccore.blockhp.ChunkDamageData;

import java.util.function.Supplier;

public final class ModAttachments {
    private static final AttachmentType<ChunkDamageData> BLOCK_DAMAGE_TYPE =
            AttachmentType.builder(ChunkDamageData::new).build();

    /** Block HP records of a chunk. */
    public static final Supplier<AttachmentType<ChunkDamageData>> BLOCK_DAMAGE = () -> BLOCK_DAMAGE_TYPE;

    private ModAttachments() {
    }
}
