// Stand-in for the game's class (see README: stubs/): the ordered generation stages of a chunk.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

/**
 * These statuses are not entered in a registry and carry no chunk type or heightmaps, unlike the
 * game's class.
 */
public final class ChunkStatus {
    private static final List<ChunkStatus> ORDER = new ArrayList<>();
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", null);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", EMPTY);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", STRUCTURE_STARTS);
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", STRUCTURE_REFERENCES);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", BIOMES);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", NOISE);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", SURFACE);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", CARVERS);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", FEATURES);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", INITIALIZE_LIGHT);
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn", LIGHT);
    public static final ChunkStatus FULL = new ChunkStatus("full", SPAWN);

    private final String name;
    private final ChunkStatus parent;
    private final int index;

    private ChunkStatus(String name, ChunkStatus parent) {
        this.name = name;
        this.parent = parent;
        this.index = ORDER.size();
        ORDER.add(this);
    }

    public static List<ChunkStatus> getStatusList() {
        return List.copyOf(ORDER);
    }

    public ChunkStatus getParent() {
        return parent == null ? this : parent;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
