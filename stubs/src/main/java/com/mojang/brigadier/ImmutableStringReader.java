// Stand-in for Mojang's brigadier (not served by any registry; see README: stubs/): the read-only view of a command line being read.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
