/*
 * On the client, when a chunk's river ground data changes, marks every section that holds an entry
 * of the old or new data as dirty, along with its neighbours, so they are rebuilt. Levels that are
 * not client levels, and updates whose entry lists are equal, are ignored.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.HashSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public final class DtcRiverGroundSync {
    private DtcRiverGroundSync() {}

    public static void markChanged(LevelChunk chunk, @Nullable DtcRiverGroundData previous,
                                   DtcRiverGroundData current) {
        if (!(chunk.getLevel() instanceof ClientLevel level)) return;
        if (previous != null && previous.entries().equals(current.entries())) return;
        // Sections from both the old and new entries are collected, so places whose entry was
        // removed are also redrawn. The set keeps each section once, and entry y 37 falls in
        // section 2.
        HashSet<Integer> sections = new HashSet<>();
        if (previous != null) {
            for (DtcRiverGroundData.Entry entry : previous.entries()) {
                sections.add(SectionPos.blockToSectionCoord(entry.y()));
            }
        }
        for (DtcRiverGroundData.Entry entry : current.entries()) {
            sections.add(SectionPos.blockToSectionCoord(entry.y()));
        }
        for (int section : sections) {
            level.setSectionDirtyWithNeighbors(chunk.getPos().x(), section, chunk.getPos().z());
        }
    }
}
