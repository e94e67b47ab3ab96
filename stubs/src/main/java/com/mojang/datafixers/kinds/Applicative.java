// Stand-in for Mojang's DataFixerUpper (not served by any registry; see README: stubs/): combines wrapped values.
// Only what Products.Pn.apply needs: join the parts' wrapped values with a function over their unwrapped values.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/**
 * combine exists only in this stub. DataFixerUpper's Applicative has no such method and joins
 * parts through ap and its fixed-arity variants instead.
 */
public interface Applicative<F extends K1, Mu extends K1> {
    /** Combines the parts; the function receives the parts' values in order. */
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
