// Stand-in for Mojang's brigadier (not served by any registry; see README: stubs/): a message shown to the command's sender.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
