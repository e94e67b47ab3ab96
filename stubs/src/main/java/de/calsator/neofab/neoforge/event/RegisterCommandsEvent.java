// Stand-in for the mod loader (see README: stubs/): posted so that mods add their commands to the server's dispatcher.
package de.calsator.neofab.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.neoforged.bus.api.Event;

import net.minecraft.commands.CommandSourceStack;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
