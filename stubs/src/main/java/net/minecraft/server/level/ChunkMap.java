// Stand-in for the game's class (see README: stubs/): the holders of a server level's loaded chunks, and tickets.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerChunkCache cache;
    private final Map<Long, ChunkHolder> holders = new HashMap<>();
    private final Map<Long, Set<TicketType>> tickets = new HashMap<>();

    ChunkMap(ServerChunkCache cache) {
        this.cache = cache;
    }

    /** The holder of a loaded chunk (the same holder while the chunk stays loaded), or null. */
    public synchronized ChunkHolder getVisibleChunkIfPresent(long packed) {
        LevelChunk chunk = cache.getChunkNow(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        if (chunk == null) {
            holders.remove(packed);
            return null;
        }
        ChunkHolder holder = holders.get(packed);
        if (holder == null || holder.chunk() != chunk) {
            holder = new ChunkHolder(chunk);
            holders.put(packed, holder);
        }
        return holder;
    }

    public ChunkHolder getUpdatingChunkIfPresent(long packed) {
        return getVisibleChunkIfPresent(packed);
    }

    synchronized void addTicket(TicketType type, ChunkPos pos) {
        // The ticket is only recorded. Nothing in this map reads tickets, so they load and keep no
        // chunk, unlike the game's tickets.
        tickets.computeIfAbsent(pos.pack(), ignored -> new HashSet<>()).add(type);
    }

    synchronized void removeTicket(TicketType type, ChunkPos pos) {
        Set<TicketType> set = tickets.get(pos.pack());
        if (set != null) {
            set.remove(type);
            if (set.isEmpty()) {
                tickets.remove(pos.pack());
            }
        }
    }
}
