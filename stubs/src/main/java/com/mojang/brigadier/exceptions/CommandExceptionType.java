// Stand-in for Mojang's brigadier (not served by any registry; see README: stubs/): the kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
