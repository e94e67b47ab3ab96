/*
 * Tells the client where a trader hub hatch is, in which dimension, and what the trader is called.
 * The constructor rejects nulls and snapshots its inputs, the traderName accessor hands out
 * copies, and the codec writes identifier, block position and component in that order.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Serverova odpoveď s dimenziou a polohou trader hub hatchu a menom tradera.
 */
public record TraderHatchReplyPayload(
        Identifier dimension,
        BlockPos hatchPos,
        Component traderName
) implements CustomPacketPayload {
    public static final Type<TraderHatchReplyPayload> TYPE =
            new Type<>(DtcSettlements.id("trader_hatch_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TraderHatchReplyPayload> STREAM_CODEC =
            StreamCodec.ofMember(TraderHatchReplyPayload::write, TraderHatchReplyPayload::read);

    /**
     * read also passes through here, so decoded values are checked and copied the same way;
     * immutable() detaches a mutable BlockPos so later changes by the caller do not show in the
     * payload.
     */
    public TraderHatchReplyPayload {
        dimension = Objects.requireNonNull(dimension, "dimension");
        hatchPos = Objects.requireNonNull(hatchPos, "hatchPos").immutable();
        traderName = Objects.requireNonNull(traderName, "traderName").copy();
    }

    /** Vráti Component kópiu, aby immutabilné payload nikdy nezdieľalo mutable argument. */
    public Component traderName() {
        return traderName.copy();
    }

    private static TraderHatchReplyPayload read(RegistryFriendlyByteBuf buffer) {
        return new TraderHatchReplyPayload(
                buffer.readIdentifier(),
                buffer.readBlockPos(),
                ComponentSerialization.STREAM_CODEC.decode(buffer)
        );
    }

    /**
     * Uses the field directly rather than the accessor, avoiding an extra copy;
     * ComponentSerialization.STREAM_CODEC is typed on RegistryFriendlyByteBuf, so this payload
     * needs that buffer type.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeIdentifier(dimension);
        buffer.writeBlockPos(hatchPos);
        ComponentSerialization.STREAM_CODEC.encode(buffer, traderName);
    }

    @Override
    public Type<TraderHatchReplyPayload> type() {
        return TYPE;
    }
}
