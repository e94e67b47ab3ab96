// Stand-in for Mojang's DataFixerUpper (not served by any registry; see README: stubs/): marker for a type constructor.
package com.mojang.datafixers.kinds;

public interface K1 {
}
