// Stand-in for Mojang's brigadier (not served by any registry; see README: stubs/): a command error with a fixed message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /**
     * Lacks brigadier's createWithContext(reader).
     */
    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }

}
