// Stand-in for Mojang's DataFixerUpper serialization (not served by any registry; see README: stubs/): a value together
// with the format it is in (callers only name the type).
package com.mojang.serialization;

/**
 * An empty class in this stub; DataFixerUpper's Dynamic holds a DynamicOps together with its value
 * and has methods to read it.
 */
public class Dynamic<T> {
}
