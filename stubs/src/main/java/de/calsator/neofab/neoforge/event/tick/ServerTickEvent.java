// Stand-in for the mod loader (see README: stubs/): posted before (Pre) and after (Post) each server tick.
package de.calsator.neofab.neoforge.event.tick;

import net.neoforged.bus.api.Event;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier haveTime, MinecraftServer server) {
            // haveTime is dropped; NeoForge's tick events offer hasTime to ask whether the tick
            // has time left.
            super(server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier haveTime, MinecraftServer server) {
            super(server);
        }
    }
}
