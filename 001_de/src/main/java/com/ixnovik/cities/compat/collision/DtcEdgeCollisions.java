/*
 * Gives names to the four cell classes of a swept box. The number of each class is the count of
 * box boundaries the cell touches. A single mapping folds edge cells into face cells before
 * sweeping.
 */
package com.ixnovik.cities.compat.collision;

/**
 * Collision cell classes of a block sweep, counted by how many boundaries of the swept box a cell
 * lies on: inside, on a face, on an edge, on a corner. Edge cells may hold the thin city shapes
 * (fences, signs, poles) that stick out of their block, so they are swept like face cells.
 */
public final class DtcEdgeCollisions {
    public static final int INSIDE = 0;
    public static final int FACE = 1;
    public static final int EDGE = 2;
    public static final int CORNER = 3;

    private DtcEdgeCollisions() {
    }

    /** The class to sweep the cell as: edge cells count as face cells, all others stay. */
    public static int edgeAsFace(int cellClass) {
        // Only EDGE changes. INSIDE, FACE, CORNER and any other value pass through unchanged.
        return cellClass == EDGE ? FACE : cellClass;
    }
}
