// Stand-in for Mojang's DataFixerUpper serialization (not served by any registry; see README: stubs/): writes a value
// into a data format, merged onto a prefix.
package com.mojang.serialization;

public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
