// Stand-in for the game's record (see README: stubs/): which mobs spawn inside a structure (piece or whole box).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public record StructureSpawnOverride(BoundingBoxType boundingBox, List<Object> spawns) {
    public enum BoundingBoxType {
        PIECE,
        STRUCTURE
    }
}
