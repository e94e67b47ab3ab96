// Stand-in for Mojang's DataFixerUpper serialization (not served by any registry; see README: stubs/): reads a value
// from a data format; decode also hands back the rest of the input.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
