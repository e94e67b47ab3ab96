/*
 * Holds a small set of X/Z block offsets around an anchor, checked and stored sorted in
 * north-facing form. It turns them into rotated cell lists, inclusive bounds and a same-chunk
 * check for any of four facings. The codec decodes a list of cells and passes it through the
 * validating constructor, so bad data becomes a decode error instead of an exception. Every query
 * rotates the stored north cells on demand through rotate, so cells, bounds and isChunkContained
 * agree for any one facing.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Immutable footprint authored in north-facing coordinates and rotated into the four supported
 * horizontal cardinal facings.
 */
public record RotationAwareFootprint(List<Cell> northFacingCells) {
    /**
     * Caps the absolute value of each offset. The cell codec range and the Cell constructor both
     * use it, so every cell lies within a 17 by 17 square around the anchor.
     */
    public static final int MAXIMUM_OFFSET_BLOCKS = 8;
    /**
     * Upper limit on footprint size, checked by the constructor. Thirty-two cells is far below the
     * 289 positions the offset range allows.
     */
    public static final int MAXIMUM_CELLS = 32;

    public static final Codec<RotationAwareFootprint> CODEC = Cell.CODEC
            .listOf()
            .fieldOf("north_facing_cells")
            .codec()
            .flatXmap(cells -> {
                try {
                    // The constructor throws on an empty, oversized, null-containing, duplicate or
                    // anchor-less list, and the catch below turns those throws into DataResult
                    // errors with the same message.
                    return DataResult.success(new RotationAwareFootprint(cells));
                } catch (IllegalArgumentException | NullPointerException exception) {
                    return DataResult.error(exception::getMessage);
                }
            }, footprint -> DataResult.success(footprint.northFacingCells()));

    public RotationAwareFootprint(List<Cell> northFacingCells) {
        if (northFacingCells == null || northFacingCells.isEmpty()) {
            throw new IllegalArgumentException("decor footprint requires at least one cell");
        } else if (northFacingCells.size() > MAXIMUM_CELLS) {
            throw new IllegalArgumentException("decor footprint exceeds the bounded cell count");
        } else {
            // Fails with NullPointerException on a null cell, which the codec also maps to an
            // error.
            northFacingCells.forEach(cell -> Objects.requireNonNull(cell, "decor footprint cell"));
            // A set smaller than the list means two cells share both X and Z, since Cell is a
            // record with value equality.
            if (new HashSet<>(northFacingCells).size() != northFacingCells.size()) {
                throw new IllegalArgumentException("decor footprint contains duplicate cells");
            } else if (!northFacingCells.contains(new Cell(0, 0))) {
                throw new IllegalArgumentException("decor footprint must contain anchor cell 0,0");
            }
            // Sorting by X and then Z makes footprints authored in different orders compare and
            // encode the same; toList yields an unmodifiable list.
            northFacingCells = northFacingCells.stream().sorted(Cell.ORDER).toList();
            this.northFacingCells = northFacingCells;
        }
    }

    /** Creates a one-block footprint whose only cell is the anchor. */
    public static RotationAwareFootprint singleBlock() {
        return new RotationAwareFootprint(List.of(new Cell(0, 0)));
    }

    /** Returns the deterministic footprint rotated for one horizontal facing. */
    public List<Cell> cells(HorizontalFacing facing) {
        Objects.requireNonNull(facing, "horizontal facing");
        // Rotation can reorder cells, so the result is sorted again with the same X-then-Z order;
        // north cells (0,0),(1,0) facing EAST become (0,0),(0,1).
        return northFacingCells.stream()
                .map(cell -> rotate(cell, facing))
                .sorted(Cell.ORDER)
                .toList();
    }

    /** Computes deterministic inclusive bounds for one rotated footprint. */
    public Bounds bounds(HorizontalFacing facing) {
        // The constructor guarantees at least one cell, so the loop always replaces the MAX/MIN
        // starting values and Bounds never receives an inverted range.
        List<Cell> cells = cells(facing);
        int minimumX = Integer.MAX_VALUE;
        int minimumZ = Integer.MAX_VALUE;
        int maximumX = Integer.MIN_VALUE;
        int maximumZ = Integer.MIN_VALUE;
        for (Cell cell : cells) {
            minimumX = Math.min(minimumX, cell.xOffset());
            minimumZ = Math.min(minimumZ, cell.zOffset());
            maximumX = Math.max(maximumX, cell.xOffset());
            maximumZ = Math.max(maximumZ, cell.zOffset());
        }
        return new Bounds(minimumX, minimumZ, maximumX, maximumZ);
    }

    /** Returns whether all cells stay inside the anchor chunk, including negative coordinates. */
    public boolean isChunkContained(int anchorX, int anchorZ, HorizontalFacing facing) {
        // floorDiv keeps negative coordinates in the right chunk: anchorX -1 gives chunk -1, and a
        // cell at offset +1 lands on X 0 in chunk 0, so the check returns false.
        int expectedChunkX = Math.floorDiv(anchorX, 16);
        int expectedChunkZ = Math.floorDiv(anchorZ, 16);
        for (Cell cell : cells(facing)) {
            // addExact throws ArithmeticException instead of wrapping when an anchor near the int
            // limit plus an offset overflows.
            int x = Math.addExact(anchorX, cell.xOffset());
            int z = Math.addExact(anchorZ, cell.zOffset());
            if (Math.floorDiv(x, 16) != expectedChunkX || Math.floorDiv(z, 16) != expectedChunkZ) {
                return false;
            }
        }
        return true;
    }

    private static Cell rotate(Cell cell, HorizontalFacing facing) {
        int x = cell.xOffset();
        int z = cell.zOffset();
        // Quarter turns about the anchor: north cell (1,2) becomes (-2,1) for EAST, (-1,-2) for
        // SOUTH and (2,-1) for WEST, and applying the EAST formula twice gives the SOUTH result.
        return switch (facing) {
            case NORTH -> cell;
            case EAST -> new Cell(-z, x);
            case SOUTH -> new Cell(-x, -z);
            case WEST -> new Cell(z, -x);
        };
    }

    /** One authored X/Z offset relative to the anchor. */
    public record Cell(int xOffset, int zOffset) {
        /**
         * Shared sort order for stored and rotated cells; the enclosing record can reach it even
         * though it is private.
         */
        private static final Comparator<Cell> ORDER = Comparator.comparingInt(Cell::xOffset)
                .thenComparingInt(Cell::zOffset);

        /**
         * Decoding turns an out-of-range x or z into a DataResult error before the constructor's
         * own range check runs.
         */
        public static final Codec<Cell> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(-MAXIMUM_OFFSET_BLOCKS, MAXIMUM_OFFSET_BLOCKS).fieldOf("x").forGetter(Cell::xOffset),
                Codec.intRange(-MAXIMUM_OFFSET_BLOCKS, MAXIMUM_OFFSET_BLOCKS).fieldOf("z").forGetter(Cell::zOffset))
                .apply(instance, Cell::new));

        public Cell {
            // Guards direct construction, which skips the codec's range check. Rotated cells only
            // swap and negate offsets, so they always pass.
            if (Math.abs(xOffset) > MAXIMUM_OFFSET_BLOCKS || Math.abs(zOffset) > MAXIMUM_OFFSET_BLOCKS) {
                throw new IllegalArgumentException("decor footprint offset outside supported range");
            }
        }
    }

    /** Immutable inclusive footprint bounds in anchor-relative coordinates. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            // Equal minimum and maximum are allowed, as with singleBlock, whose bounds are all
            // zero.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("inverted decor bounds");
            }
        }
    }

    /** One of the four supported horizontal footprint orientations. */
    public enum HorizontalFacing {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        /**
         * Decoding trims and upper-cases, so " east " and "East" both read as EAST. Names that
         * valueOf rejects become a DataResult error, and encoding writes lower case.
         */
        public static final Codec<HorizontalFacing> CODEC = Codec.STRING.comapFlatMap(value -> {
            try {
                return DataResult.success(HorizontalFacing.valueOf(value.trim().toUpperCase(Locale.ROOT)));
            } catch (RuntimeException exception) {
                return DataResult.error(() -> "unknown horizontal facing " + value);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }
}
