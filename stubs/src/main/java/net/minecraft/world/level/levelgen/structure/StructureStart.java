// Stand-in for the game's class (see README: stubs/): the pieces of one structure started in a chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, List.of());

    private final Structure structure;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, List<StructurePiece> pieces) {
        this.structure = structure;
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public Structure getStructure() {
        return structure;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The union of the piece boxes. */
    public BoundingBox getBoundingBox() {
        // The box is recomputed on every call and gets no terrain margin; the game caches it and
        // lets the structure widen it when it adapts the terrain around itself.
        if (pieces.isEmpty()) throw new IllegalStateException("Invalid start has no bounding box");
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            BoundingBox pieceBox = piece.getBoundingBox();
            box = box == null ? new BoundingBox(pieceBox.minX(), pieceBox.minY(), pieceBox.minZ(), pieceBox.maxX(),
                    pieceBox.maxY(), pieceBox.maxZ()) : box.encapsulate(pieceBox);
        }
        return box;
    }
}
