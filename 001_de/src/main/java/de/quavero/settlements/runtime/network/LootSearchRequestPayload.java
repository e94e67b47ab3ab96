/*
 * Defines a data-free client-to-server signal asking for a loot search, where only the packet's
 * arrival matters.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LootSearchRequestPayload() implements CustomPacketPayload {
    public static final LootSearchRequestPayload INSTANCE = new LootSearchRequestPayload();
    public static final Type<LootSearchRequestPayload> TYPE =
            new Type<>(DtcSettlements.id("loot_search_request"));
    /**
     * The unit codec writes no bytes and decodes to INSTANCE; because every instance of a
     * componentless record equals every other, encoding any instance is accepted.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LootSearchRequestPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<LootSearchRequestPayload> type() {
        return TYPE;
    }
}
