// Stand-in for Mojang's DataFixerUpper serialization (not served by any registry; see README: stubs/): a value together
// with the format it is in.
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    @Override
    public String toString() {
        return ops + " " + value;
    }
}
