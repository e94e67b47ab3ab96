/*
 * Carries a sit or ride request from client to server as a block position and three float hit
 * coordinates. The stream codec writes and reads these fields in one fixed order. The type id ties
 * the payload to the channel that both sides register.
 */
package com.ixnovik.cities.leisure.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client to server: the player wants to sit on (or ride) the block at {@code pos}, aimed at the
 * given hit point. The server checks the distances again before acting on it.
 */
public record SitRequestPayload(BlockPos pos, float hitX, float hitY, float hitZ) implements CustomPacketPayload {
    public static final Type<SitRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("b7_cities", "sit_request"));
    /**
     * ofMember pairs the instance writer with the static reader. Changing the order in write
     * without changing read would shift every field after the change.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SitRequestPayload> STREAM_CODEC =
            StreamCodec.ofMember(SitRequestPayload::write, SitRequestPayload::read);

    /** Fields are read in the order write puts them. */
    private static SitRequestPayload read(RegistryFriendlyByteBuf buffer) {
        return new SitRequestPayload(buffer.readBlockPos(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        buffer.writeFloat(hitX);
        buffer.writeFloat(hitY);
        buffer.writeFloat(hitZ);
    }

    @Override
    public Type<SitRequestPayload> type() {
        return TYPE;
    }
}
