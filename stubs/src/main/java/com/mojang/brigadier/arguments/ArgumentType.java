// Stand-in for Mojang's brigadier (not served by any registry; see README: stubs/): reads one argument of a command and converts it to its type.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * No suggestions or examples here.
 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
