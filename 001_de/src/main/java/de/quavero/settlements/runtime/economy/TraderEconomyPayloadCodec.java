/*
 * Codec for the economy JSON string: decoding accepts either a string tag or a byte buffer, and
 * encoding always writes UTF-8 bytes.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stores the economy JSON as UTF-8 bytes, which are not bound by the string tag length limit.
 * Saves written as a plain string tag are still read.
 */
final class TraderEconomyPayloadCodec {
    static final Codec<String> JSON = Codec.either(Codec.STRING, Codec.BYTE_BUFFER).xmap(
            payload -> payload.map(text -> text, TraderEconomyPayloadCodec::utf8),
            json -> Either.right(ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8))));

    private TraderEconomyPayloadCodec() {
    }

    private static String utf8(ByteBuffer buffer) {
        // Reads from a duplicate so the given buffer's position stays where it was.
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
