// Stand-in for the game's record (see README: stubs/): a kind of chunk ticket (how long it keeps a chunk loaded).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
