/*
 * Records which soil blocks a mission's property reset wrote, using thread-local state that the
 * wrapping methods set around the real calls. begin() pushes a Reset, and close() restores the
 * previous one. placePart() and templateEntry() pass a ticket from part placement down to template
 * placement, but only for templates of that reset. templateWrite() then arms a Write candidate
 * when the block being placed matches the site's expected soil at that position. replaced() runs
 * on each chunk block change: it drops stale provenance, notifies BuriedDigScope, and if the
 * pending Write matches it stores an Origin on the chunk. Any nesting marks the active reset
 * invalid, so nothing is recorded for it.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Tracks the soil blocks written by a mission-owned reset and records their provenance per chunk.
 * It never cancels the wrapped operation itself; it only observes it.
 */
public final class BuriedSoilOrigins {
    /**
     * Each wrapper saves the previous value of these slots and restores it in finally, so nested
     * calls unwind to the outer state.
     */
    private static final ThreadLocal<Reset> RESET = new ThreadLocal<>();
    private static final ThreadLocal<Write> WRITE = new ThreadLocal<>();
    private static final ThreadLocal<StructureTemplate> ENTRY = new ThreadLocal<>();
    private static final ThreadLocal<StructureTemplate> PLACING = new ThreadLocal<>();

    private BuriedSoilOrigins() {}

    public static Reset begin(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                              MissionPropertyResetService.PreparedReset prepared, BuriedSearchSite site) {
        Reset outer = RESET.get();
        // A nested begin poisons both the outer reset and the new one, so neither records
        // provenance.
        if (outer != null) outer.invalid = true;
        Reset reset = new Reset(player, mission, prepared, site, outer);
        reset.invalid = outer != null;
        RESET.set(reset);
        return reset;
    }

    public static boolean placePart(StructureTemplate template, BooleanSupplier original) {
        StructureTemplate previous = ENTRY.get();
        Reset reset = RESET.get();
        // Re-entering while a ticket or a placement is already active means nesting, which
        // invalidates the reset.
        if ((previous != null || PLACING.get() != null) && reset != null) reset.invalid = true;
        if (reset == null || !reset.current() || previous != null || PLACING.get() != null
                || !reset.templates.contains(template)) ENTRY.remove();
        else ENTRY.set(template);
        try { return original.getAsBoolean(); }
        finally { if (previous == null) ENTRY.remove(); else ENTRY.set(previous); }
    }

    public static boolean templateEntry(StructureTemplate template, BooleanSupplier original) {
        StructureTemplate ticket = ENTRY.get();
        // The ticket is used up at once, so only the first templateEntry under a placePart call
        // can claim it, and only for the same template instance.
        ENTRY.remove();
        StructureTemplate outer = PLACING.get();
        Reset reset = RESET.get();
        if (outer != null && reset != null) reset.invalid = true;
        if (ticket != template || outer != null || reset == null || !reset.current()) PLACING.remove();
        else PLACING.set(template);
        try { return original.getAsBoolean(); }
        finally { if (outer == null) PLACING.remove(); else PLACING.set(outer); }
    }

    /**
     * Exact write candidate only. If this setBlock is cancelled or non-changing, the later chunk
     * replacement cannot consume the candidate and is therefore not marked.
     */
    public static boolean templateWrite(StructureTemplate template, ServerLevelAccessor level, BlockPos position,
            BlockState state, BooleanSupplier original) {
        Reset reset = RESET.get();
        Write previous = WRITE.get();
        // A nested write poisons both the outer candidate and the reset, so a write under another
        // write is never recorded.
        if (previous != null) { previous.invalid = true; if (reset != null) reset.invalid = true; }
        // A candidate needs a current reset, the reset's own level, the template now being placed,
        // and a block id equal to the site's expected soil there. Writing grass block where the
        // site expects dirt arms nothing.
        Write write = reset == null || previous != null || !reset.current() || level != reset.level
                || PLACING.get() != template || !reset.templates.contains(template)
                || !block(state).equals(reset.site.soil().get(position)) ? null : new Write(reset, position.immutable(), state);
        if (write == null) WRITE.remove(); else WRITE.set(write);
        try { return original.getAsBoolean(); }
        finally { if (previous == null) WRITE.remove(); else WRITE.set(previous); }
    }

    /** Drops stale provenance for a changed block and records the pending reset write, if it matches. */
    public static void replaced(LevelChunk chunk, BlockPos position, BlockState before, BlockState after) {
        // Only changes on the server thread of a server level are tracked; anything else is
        // ignored.
        if (!(chunk.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) return;
        // Block states are shared instances, so reference equality means the block did not change.
        if (before == after) return;
        AttachmentType<BuriedSoilChunkData> type = RuntimeAttachments.BURIED_SOIL.get();
        if (chunk.hasData(type)) {
            BuriedSoilChunkData existing = chunk.getData(type);
            BuriedSoilChunkData removed = existing.without(position.asLong());
            // without() returns the same instance when nothing was removed, so the chunk is marked
            // unsaved only when provenance really changed.
            if (removed != existing) { chunk.setData(type, removed); chunk.markUnsaved(); }
        }
        BuriedDigScope.replaced(level, position, before, after);
        Write write = WRITE.get();
        // The change must be exactly the armed one: same level, same position and the same state
        // instance as the intended write.
        if (write == null || write.used || write.invalid || write.reset.invalid || write.reset.level != level
                || !write.position.equals(position) || write.state != after) return;
        // The candidate is marked used before the current() check, so one write can be recorded at
        // most once even if the reset has expired.
        write.used = true;
        if (!write.reset.current()) return;
        BuriedSoilChunkData.Origin origin = new BuriedSoilChunkData.Origin(
                write.reset.mission.missionUuid(), write.reset.player.getUUID(), position.asLong(), block(after));
        // with() replaces any entry already at this position, keeping one origin per block.
        chunk.setData(type, chunk.getData(type).with(origin));
        chunk.markUnsaved();
    }

    public static BuriedSoilChunkData.Origin at(ServerLevel level, BlockPos position) {
        // getChunkNow does not load chunks, so a position in an unloaded chunk has no provenance;
        // shifting by 4 turns block coordinates into chunk coordinates.
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
        AttachmentType<BuriedSoilChunkData> type = RuntimeAttachments.BURIED_SOIL.get();
        return chunk == null || !chunk.hasData(type) ? null : chunk.getData(type).at(position.asLong());
    }

    static String block(BlockState state) {
        // Gives the registry id string, such as "minecraft:dirt", the form used by the site's soil
        // map.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    public static final class Reset implements AutoCloseable {
        final ServerPlayer player;
        final ServerLevel level;
        final TraderMissionSavedData.ActiveMission mission;
        final BuriedSearchSite site;
        final ServerGamePacketListenerImpl connection;
        final Set<StructureTemplate> templates = Collections.newSetFromMap(new IdentityHashMap<>());
        final Reset previous;
        /**
         * The player's tick count at begin; current() requires it unchanged, so a reset is valid
         * only within the tick it began.
         */
        final int tick;
        boolean invalid;

        Reset(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
              MissionPropertyResetService.PreparedReset prepared, BuriedSearchSite site, Reset previous) {
            this.player = player; level = player.level(); connection = player.connection;
            this.mission = mission; this.site = site; this.previous = previous; tick = player.tickCount;
            for (var part : prepared.parts()) templates.add(part.template());
        }

        /**
         * A reset stays current only while it is the active one on the server thread and the
         * player keeps the same level, connection and tick. The player must also be online, alive,
         * not a spectator, not in instant-build mode, and still running this exact mission.
         */
        public boolean current() {
            return !invalid && RESET.get() == this && level.getServer().isSameThread()
                    && player.level() == level && player.connection == connection && player.tickCount == tick
                    && !player.hasDisconnected() && player.isAlive() && !player.isRemoved()
                    && !player.isSpectator() && !player.getAbilities().instabuild
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && TraderMissionSavedData.get(level.getServer()).active(player.getUUID()) == mission;
        }

        @Override public void close() {
            // Restores the outer reset, which begin already marked invalid, so it records nothing
            // after the inner one closes.
            if (previous == null) RESET.remove(); else RESET.set(previous);
        }
    }

    /**
     * One pending write: used stops a second match, and invalid marks a write that had another
     * nested under it.
     */
    private static final class Write {
        final Reset reset; final BlockPos position; final BlockState state;
        boolean used; boolean invalid;

        Write(Reset reset, BlockPos position, BlockState state) {
            this.reset = reset; this.position = position; this.state = state;
        }
    }
}
