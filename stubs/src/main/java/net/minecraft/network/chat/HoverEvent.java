// Stand-in for the game's interface (see README: stubs/): what hovering over a chat text shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
