/*
 * Holds one capital's target ground heights as rows of consecutive columns and derives an
 * inclusive bounding box from them. The constructor validates the rows and computes the box once.
 * requireBoundTo ties the plan to a regional plan and role, and forEachInfluencedColumn replays
 * every column with its target height.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The detail terrain plan of one V4 capital: the target ground height of every column the capital
 * shapes, stored row by row. It is bound to the regional plan (by its canonical root) and to the
 * biome role it was planned for.
 */
public final class CapitalTerrainPlanV4 {
    private final MandatoryCapitalRegionsV4.BiomeRole role;
    private final String regionalRootSha256;
    private final List<Row> rows;
    private final Bounds bounds;

    public CapitalTerrainPlanV4(
        MandatoryCapitalRegionsV4.BiomeRole role,
        String regionalRootSha256,
        List<Row> rows
    ) {
        this.role = Objects.requireNonNull(role, "biome role");
        this.regionalRootSha256 = MandatoryCapitalRegionsV4.requireSha256(regionalRootSha256, "regional plan root");
        // List.copyOf rejects a null list or null rows and keeps later changes to the caller's
        // list out of this plan.
        this.rows = List.copyOf(rows);
        if (this.rows.isEmpty()) {
            throw new CapitalTerrainPlanFormatException("V4 capital plan for " + role + " has no columns");
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        // Rows may skip z values but never repeat or go backwards.
        for (int i = 0; i < this.rows.size(); i++) {
            Row row = this.rows.get(i);
            // Rows are strictly ascending in z, so no column can appear twice.
            if (i > 0 && this.rows.get(i - 1).z() >= row.z()) {
                throw new CapitalTerrainPlanFormatException("V4 capital plan rows are not strictly ascending in z");
            }
            minX = Math.min(minX, row.minX());
            maxX = Math.max(maxX, row.maxX());
        }
        // Ascending z puts the smallest z first and the largest last, while x comes from the
        // widest extent over all rows. For example, rows z=5 with x 10..12 and z=6 with x 8..9
        // give bounds 8,5 to 12,6.
        this.bounds = new Bounds(minX, this.rows.getFirst().z(), maxX, this.rows.getLast().z());
    }

    public MandatoryCapitalRegionsV4.BiomeRole role() {
        return role;
    }

    public String regionalRootSha256() {
        return regionalRootSha256;
    }

    public List<Row> rows() {
        return rows;
    }

    /** Inclusive box around every influenced column. */
    public Bounds bounds() {
        return bounds;
    }

    /** Throws unless this plan was made for the role of exactly this regional plan. */
    public void requireBoundTo(MandatoryCapitalRegionsV4 regionalPlan, MandatoryCapitalRegionsV4.BiomeRole role) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        Objects.requireNonNull(role, "biome role");
        // The role must match exactly, and the stored root must equal the regional plan's
        // canonical root.
        if (this.role != role || !regionalRootSha256.equals(regionalPlan.canonicalRootSha256())) {
            throw new CapitalTerrainPlanFormatException(
                "V4 capital plan for " + this.role + " is not bound to the " + role + " capital of this regional plan"
            );
        }
    }

    /** Visits every influenced column, z-major, x ascending. */
    public void forEachInfluencedColumn(ColumnVisitor visitor) {
        Objects.requireNonNull(visitor, "column visitor");
        for (Row row : rows) {
            // The accessor returns a copy, so the array is copied once per row rather than once
            // per column.
            int[] targets = row.targetGroundYs();
            for (int i = 0; i < targets.length; i++) {
                visitor.accept(row.minX() + i, row.z(), targets[i]);
            }
        }
    }

    @FunctionalInterface
    public interface ColumnVisitor {
        void accept(int blockX, int blockZ, int targetGroundY);
    }

    /** One row of consecutive columns from minX, with one target ground Y per column. */
    public record Row(int z, int minX, int[] targetGroundYs) {
        public Row {
            if (targetGroundYs == null || targetGroundYs.length == 0) {
                throw new CapitalTerrainPlanFormatException("V4 capital plan row " + z + " is empty");
            }
            // Only checks that maxX fits in an int: minX Integer.MAX_VALUE with two targets throws
            // ArithmeticException.
            Math.addExact(minX, targetGroundYs.length - 1);
            // The array is cloned here and in the accessor, so no caller can alter a row's heights
            // after construction.
            targetGroundYs = targetGroundYs.clone();
        }

        public int maxX() {
            return minX + targetGroundYs.length - 1;
        }

        @Override
        public int[] targetGroundYs() {
            return targetGroundYs.clone();
        }

        @Override
        public boolean equals(Object other) {
            // Compares array contents, whereas a record's generated equals would compare the array
            // references.
            return other instanceof Row row && row.z == z && row.minX == minX
                && Arrays.equals(row.targetGroundYs, targetGroundYs);
        }

        @Override
        public int hashCode() {
            // Hashes the array contents so that the hash agrees with equals.
            return Objects.hash(z, minX, Arrays.hashCode(targetGroundYs));
        }
    }

    /** Inclusive block bounds. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("V4 capital plan bounds are inverted");
            }
        }
    }
}
