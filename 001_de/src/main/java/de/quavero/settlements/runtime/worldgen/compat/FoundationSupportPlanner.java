package de.quavero.settlements.runtime.worldgen.compat;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Pure planner for foundation-gap filling.
 *
 * <p>Foundation columns come from the configured local ground row. Below each column, at most
 * {@code maxGapBlocks} gap cells may separate the foundation from the first physical support.
 */
public final class FoundationSupportPlanner {
	/**
	 * GAP cells may be filled; BLOCKED ends the downward walk with no plan.
	 */
	public enum CellKind {
		GAP,
		SUPPORT_DIRT,
		SUPPORT_BASE_STONE,
		SUPPORT_OTHER,
		BLOCKED;

		public boolean isSupport() {
			return this == SUPPORT_DIRT
				|| this == SUPPORT_BASE_STONE
				|| this == SUPPORT_OTHER;
		}
	}

	/**
	 * localY is in template coordinates, while worldX/Y/Z are the placed destination.
	 */
	public record FoundationBlock(int localY,
								  int worldX,
								  int worldY,
								  int worldZ,
								  boolean blocksMotion,
								  boolean dry) {
	}

	public record Column(int x, int foundationY, int z) {
	}

	/** A column whose existing support begins {@code gapBlocks} below the foundation. */
	public record ColumnPlan(Column column, int gapBlocks, CellKind supportKind) {
		/**
		 * A gap of 0 is valid and means support lies directly below the foundation.
		 */
		public ColumnPlan {
			Objects.requireNonNull(column, "column");
			Objects.requireNonNull(supportKind, "supportKind");
			if (gapBlocks < 0 || !supportKind.isSupport()) {
				throw new IllegalArgumentException(
					"A support plan needs a non-negative gap and solid support");
			}
		}

		/** Topmost support block below the unsupported run. */
		public int supportY() {
			// For example, foundationY 64 with a gap of 2 puts support at 61 and leaves 62 and 63
			// to fill.
			return this.column.foundationY() - this.gapBlocks - 1;
		}
	}

	@FunctionalInterface
	public interface ColumnSampler {
		CellKind sample(int worldX, int worldY, int worldZ);
	}

	private FoundationSupportPlanner() {
	}

	/** Collect foundation columns in deterministic template order. */
	public static List<Column> foundationColumns(final List<FoundationBlock> blocks,
												 final int localGroundY) {
		Objects.requireNonNull(blocks, "blocks");
		// Equal columns collapse to one entry, and first-seen order is kept so output is
		// deterministic.
		final LinkedHashSet<Column> columns = new LinkedHashSet<>();
		for (final FoundationBlock block : blocks) {
			// Only solid, fluid-free blocks on the ground row define a column.
			if (block.localY() == localGroundY && block.blocksMotion() && block.dry()) {
				columns.add(new Column(block.worldX(), block.worldY(), block.worldZ()));
			}
		}
		return List.copyOf(columns);
	}

	/**
	 * Walk down from the foundation over at most {@code maxGapBlocks} gap cells and return the
	 * first support beneath them.
	 */
    public static Optional<ColumnPlan> planColumn(final Column column,
											   final int maxGapBlocks,
											   final ColumnSampler sampler) {
		Objects.requireNonNull(column, "column");
		Objects.requireNonNull(sampler, "sampler");
		// This matches the max_gap_blocks codec range of the processor.
		if (maxGapBlocks < 1 || maxGapBlocks > 6) {
			throw new IllegalArgumentException("maximumGapBlocks must be in [1, 6]");
		}

		int gapBlocks = 0;
		// One extra step reads the cell where support must sit once the gap is full. With max 2,
		// depths 1, 2 and 3 are checked, and support at depth 3 yields a gap of 2.
		for (int depth = 1; depth <= maxGapBlocks + 1; depth++) {
			final int candidateY = column.foundationY() - depth;
			final CellKind candidate =
				Objects.requireNonNull(sampler.sample(column.x(), candidateY, column.z()), "sampled cell");
			if (candidate.isSupport()) {
				return Optional.of(new ColumnPlan(column, gapBlocks, candidate));
			}
			// A gap cell found after the full allowance has been used means support is too deep.
			if (candidate != CellKind.GAP || gapBlocks == maxGapBlocks) {
				return Optional.empty();
			}
			gapBlocks++;
		}
		return Optional.empty();
	}
}
