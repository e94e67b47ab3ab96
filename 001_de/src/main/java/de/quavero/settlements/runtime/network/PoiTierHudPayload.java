/*
 * Carries a single POI tier from server to client for the HUD, written as one varint.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PoiTierHudPayload(int tier) implements CustomPacketPayload {
    public static final Type<PoiTierHudPayload> TYPE = new Type<>(DtcSettlements.id("poi_tier_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PoiTierHudPayload> STREAM_CODEC =
            StreamCodec.ofMember(PoiTierHudPayload::write, PoiTierHudPayload::read);

    /**
     * Also runs on decode, so a received tier of 0 or 7 makes read throw IllegalArgumentException
     * instead of yielding a payload; valid tiers 1 to 6 each fit in one varint byte.
     */
    public PoiTierHudPayload {
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("POI HUD tier must be between 1 and 6");
        }
    }

    private static PoiTierHudPayload read(RegistryFriendlyByteBuf buffer) {
        return new PoiTierHudPayload(buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(tier);
    }

    @Override
    public Type<PoiTierHudPayload> type() {
        return TYPE;
    }
}
