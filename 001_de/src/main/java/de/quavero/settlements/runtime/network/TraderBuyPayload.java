/*
 * Carries a client's purchase request to the server: the open container id, the trader tier, which
 * offer and how many, encoded as four varints in that order.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TraderBuyPayload(int containerId, int tier, int offerIndex, int quantity) implements CustomPacketPayload {
    public static final Type<TraderBuyPayload> TYPE = new Type<>(DtcSettlements.id("trader_buy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TraderBuyPayload> STREAM_CODEC =
            StreamCodec.ofMember(TraderBuyPayload::write, TraderBuyPayload::read);

    private static TraderBuyPayload read(RegistryFriendlyByteBuf buffer) {
        return new TraderBuyPayload(
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()
        );
    }

    /**
     * Order must match read. Small values such as containerId 3, tier 2, offerIndex 0 and quantity
     * 16 take one byte each, four bytes in all, while any negative value takes five.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeVarInt(tier);
        buffer.writeVarInt(offerIndex);
        buffer.writeVarInt(quantity);
    }

    @Override
    public Type<TraderBuyPayload> type() {
        return TYPE;
    }
}
