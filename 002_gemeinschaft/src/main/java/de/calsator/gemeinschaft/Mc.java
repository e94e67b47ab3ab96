/*
 * Thin static helpers over server-side Minecraft calls. They cover the dimension id strings used
 * as claim keys, the player's level and server, clickable chat buttons, particles sent to one
 * player, chat and action-bar messages, and a shared game clock.
 */
package de.calsator.gemeinschaft;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Kleine Adapter für Minecraft-Aufrufe. */
public final class Mc {

    private Mc() {
    }

    public static String dim(Level level) {
        return level.dimension().identifier().toString();
    }

    public static ServerLevel level(ServerPlayer player) {
        return player.level();
    }

    public static net.minecraft.server.MinecraftServer server(ServerPlayer player) {
        return player.level().getServer();
    }

    /**
     * Builds coloured translatable text that runs the command when clicked and shows the command
     * text on hover.
     */
    public static MutableComponent knopf(String key, String command, int farbe) {
        return Component.translatable(key).withStyle(s -> s.withColor(farbe)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
    }

    /** Ein farbiger Staubpartikel, nur an diesen Spieler gesendet. */
    public static void partikel(ServerPlayer sp, double x, double y, double z, int farbe) {
        sp.level().sendParticles(sp, new DustParticleOptions(farbe, 1.6f), true, false,
                x, y, z, 1, 0, 0, 0, 0);
    }

    /**
     * The true flag sends the text to the action bar above the hotbar instead of chat.
     */
    public static void leiste(ServerPlayer sp, Component text) {
        sp.sendSystemMessage(text, true);
    }

    public static void chat(ServerPlayer sp, Component text) {
        sp.sendSystemMessage(text);
    }

    /**
     * Overworld game time serves as one clock for all dimensions, so deadlines compare the same
     * way in any dimension.
     */
    public static long tick(net.minecraft.server.MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /** Mehrspieler = dedizierter Server oder im LAN geöffnete Welt. */
    public static boolean mehrspieler(net.minecraft.server.MinecraftServer server) {
        // An integrated single-player world only counts once it is opened to LAN.
        return server.isDedicatedServer() || server.isPublished();
    }
}
