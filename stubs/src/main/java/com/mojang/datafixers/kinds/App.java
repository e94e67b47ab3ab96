// Stand-in for Mojang's DataFixerUpper (not served by any registry; see README: stubs/): a value of type A wrapped by the
// type constructor F (e.g. one field of a record codec).
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
