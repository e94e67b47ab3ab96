/*
 * Samples every column of a rectangular window through a caller-supplied sampler. It groups
 * side-by-side wet columns into connected components with a breadth-first flood fill, then
 * classifies each component as ocean-like, scenic water or a large inland reject. For each
 * component it records the bounding box, the column count, whether the component touches the
 * window border, and whether any of its columns is ocean. A second pass over the grid finds the
 * largest all-wet square in each component, which is a proven lower bound on cross width; the
 * shorter bounding-box side gives the upper bound. The resulting Analysis keeps the per-cell label
 * grid, so callers can look up the component at a block and test a bridge profile against it.
 * Evidence and decision records apply the same rules, so a decision can be rebuilt and checked
 * from evidence alone.
 */
package de.quavero.settlements.runtime.worldgen.v3.water;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class WaterComponentClassifier {

	/**
	 * AnalysisWindow and ComponentEvidence constructors reject any other version.
	 */
	public static final int CONTRACT_VERSION = 2;
	/**
	 * Inclusive limit: a scenic component may have at most this many columns. An ocean-like size
	 * verdict needs more than this many columns.
	 */
	public static final int MAXIMUM_SCENIC_COLUMNS = 4096;
	/**
	 * Inclusive limit on the upper-bound cross width for scenic water. An ocean-like size verdict
	 * needs a proven lower bound above it.
	 */
	public static final int MAXIMUM_SCENIC_CROSS_WIDTH_COLUMNS = 96;
	/**
	 * Both bridge limits are inclusive and are checked only by classifyBridge.
	 */
	public static final int MAXIMUM_BRIDGE_CROSS_WIDTH_COLUMNS = 32;
	public static final int MAXIMUM_BRIDGE_PILLAR_DEPTH_BLOCKS = 32;
	/**
	 * Checked against width times height. For example, 143x143 (20449 cells) is accepted and
	 * 144x144 (20736 cells) is rejected.
	 */
	public static final int MAXIMUM_ANALYSIS_WINDOW_CELLS = 20_485;

	/**
	 * Per-cell codes. Any nonzero code counts as wet for connectivity and square widths; the two
	 * ocean codes only set containsOceanBiome.
	 */
	private static final byte DRY = 0;
	private static final byte INLAND_WATER = 1;
	private static final byte OCEAN_WATER = 2;
	private static final byte DEEP_OCEAN_WATER = 3;

	private WaterComponentClassifier() {
	}

	/**
	 * Calls the sampler exactly once per cell, Z outer and X inner, and throws if it returns null.
	 * Component ids are dense from 0 in the order components are first reached in that row-major
	 * scan.
	 */
	public static Analysis analyze(AnalysisWindow window, ColumnSampler sampler) {
		Objects.requireNonNull(window, "water analysis window");
		Objects.requireNonNull(sampler, "water column sampler");

		int width = window.widthColumns();
		int height = window.heightColumns();
		int cellCount = window.cellCount();
		byte[] waterKinds = new byte[cellCount];
		for (int localZ = 0; localZ < height; localZ++) {
			int blockZ = Math.addExact(window.minBlockZ(), localZ);
			for (int localX = 0; localX < width; localX++) {
				int blockX = Math.addExact(window.minBlockX(), localX);
				int index = index(localX, localZ, width);
				WaterColumn sample = Objects.requireNonNull(sampler.sample(blockX, blockZ), "water column sample");
				// Case labels here are the ColumnKind constants, while the arrow results are the
				// byte codes of the same names.
				waterKinds[index] = switch (sample.kind()) {
					case DRY -> DRY;
					case INLAND_SURFACE_WATER -> INLAND_WATER;
					case OCEAN_SURFACE_WATER -> OCEAN_WATER;
					case DEEP_OCEAN_SURFACE_WATER -> DEEP_OCEAN_WATER;
				};
			}
		}

		// -1 marks dry cells. After the fill, every wet cell holds its component id, which is also
		// its index into geometries and components.
		int[] labels = new int[cellCount];
		Arrays.fill(labels, -1);
		// One queue sized to the whole window is enough because a cell is labelled when it is
		// enqueued, so it enters the queue at most once. Each component restarts at position 0.
		int[] queue = new int[cellCount];
		ArrayList<ComponentGeometry> geometries = new ArrayList<>();

		for (int start = 0; start < cellCount; start++) {
			if (waterKinds[start] == DRY || labels[start] >= 0) {
				continue;
			}

			// Id equals the count of components found so far.
			int componentId = geometries.size();
			int read = 0;
			int write = 0;
			// Labelling the start before the fill stops its neighbours from enqueueing it again.
			labels[start] = componentId;
			queue[write++] = start;

			int columns = 0;
			boolean complete = true;
			boolean containsOceanBiome = false;
			// Earlier cells are dry or already labelled, so start is the component's first cell in
			// row-major order: lowest Z, then lowest X. It becomes the anchor.
			int startX = start % width;
			int startZ = start / width;
			int minX = startX;
			int maxX = startX;
			int minZ = startZ;
			int maxZ = startZ;

			while (read < write) {
				int current = queue[read++];
				int localX = current % width;
				int localZ = current / width;
				columns++;
				containsOceanBiome |= waterKinds[current] == OCEAN_WATER
						|| waterKinds[current] == DEEP_OCEAN_WATER;
				// Any column on the window border clears complete, since the water may continue
				// outside the window. In a 10-wide window, a column at localX 9 does this.
				complete &= localX != 0 && localX != width - 1 && localZ != 0 && localZ != height - 1;
				minX = Math.min(minX, localX);
				maxX = Math.max(maxX, localX);
				minZ = Math.min(minZ, localZ);
				maxZ = Math.max(maxZ, localZ);

				// Four-neighbour connectivity, so diagonal contact does not join components. The
				// bounds checks stop current - 1 at localX 0 from wrapping to the previous row's
				// last cell.
				if (localX > 0) {
					write = enqueue(current - 1, componentId, waterKinds, labels, queue, write);
				}
				if (localX + 1 < width) {
					write = enqueue(current + 1, componentId, waterKinds, labels, queue, write);
				}
				if (localZ > 0) {
					write = enqueue(current - width, componentId, waterKinds, labels, queue, write);
				}
				if (localZ + 1 < height) {
					write = enqueue(current + width, componentId, waterKinds, labels, queue, write);
				}
			}

			// Converts local positions to block coordinates. The window constructor already keeps
			// the far corner within int range.
			geometries.add(new ComponentGeometry(
					componentId,
					Math.addExact(window.minBlockX(), startX),
					Math.addExact(window.minBlockZ(), startZ),
					Math.addExact(window.minBlockX(), minX),
					Math.addExact(window.minBlockZ(), minZ),
					Math.addExact(window.minBlockX(), maxX),
					Math.addExact(window.minBlockZ(), maxZ),
					columns,
					complete,
					containsOceanBiome));
		}

		// Needs the finished label grid, so it runs only after all components are found.
		int[] provenMinimumCrossWidths = deriveProvenMinimumCrossWidths(
				waterKinds,
				labels,
				width,
				height,
				geometries.size());
		ArrayList<Component> components = new ArrayList<>(geometries.size());
		for (ComponentGeometry geometry : geometries) {
			int provenMinimumCrossWidth = provenMinimumCrossWidths[geometry.id()];
			int conservativeMaximumCrossWidth = conservativeMaximumCrossWidth(geometry);
			// Every wet cell yields a square of at least 1, and a square fits inside the bounding
			// box. The validating overload's checks therefore hold here.
			WaterComponentClass classification = classifyComponentEvidence(
					geometry.columnCount(),
					provenMinimumCrossWidth,
					conservativeMaximumCrossWidth,
					geometry.completeInAnalysisWindow(),
					geometry.containsOceanBiome());
			components.add(new Component(
					geometry.id(),
					geometry.anchorBlockX(),
					geometry.anchorBlockZ(),
					geometry.minBlockX(),
					geometry.minBlockZ(),
					geometry.maxBlockX(),
					geometry.maxBlockZ(),
					geometry.columnCount(),
					provenMinimumCrossWidth,
					conservativeMaximumCrossWidth,
					geometry.completeInAnalysisWindow(),
					geometry.containsOceanBiome(),
					classification));
		}
		// The label array is handed over, not copied.
		return new Analysis(window, components, labels);
	}

	/**
	 * Dynamic programming over rows: the largest all-wet square ending at a cell equals 1 plus the
	 * minimum of the values to its left, above and above-left. A 3x3 wet block yields rows 1 1 1,
	 * 1 2 2, 1 2 3, giving 3. Every cell of a wet square is connected to the others, so the whole
	 * square lies in labels[cell]'s component.
	 */
	private static int[] deriveProvenMinimumCrossWidths(
			byte[] waterKinds,
			int[] labels,
			int width,
			int height,
			int componentCount) {
		int[] maximumWidths = new int[componentCount];
		// Index 0 of each row and the all-zero first previous row act as a dry border outside the
		// grid.
		int[] previous = new int[width + 1];
		int[] current = new int[width + 1];
		for (int localZ = 0; localZ < height; localZ++) {
			current[0] = 0;
			for (int localX = 0; localX < width; localX++) {
				int cell = index(localX, localZ, width);
				int recurrenceIndex = localX + 1;
				if (waterKinds[cell] == DRY) {
					// A dry cell contributes 0, so no square can extend through it.
					current[recurrenceIndex] = 0;
					continue;
				}

				int squareWidth = 1 + Math.min(
						previous[recurrenceIndex - 1],
						Math.min(previous[recurrenceIndex], current[recurrenceIndex - 1]));
				current[recurrenceIndex] = squareWidth;
				int componentId = labels[cell];
				if (componentId < 0) {
					throw new IllegalStateException("wet column has no component label");
				}
				maximumWidths[componentId] = Math.max(maximumWidths[componentId], squareWidth);
			}
			// Swapping reuses the old row buffer, and every index of it is rewritten in the next
			// row.
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return maximumWidths;
	}

	/**
	 * Uses long arithmetic. A box spanning X 10..19 and Z 5..44 has sides 10 and 40, giving 10.
	 */
	private static int conservativeMaximumCrossWidth(ComponentGeometry geometry) {
		long boundingWidth = (long) geometry.maxBlockX() - geometry.minBlockX() + 1L;
		long boundingHeight = (long) geometry.maxBlockZ() - geometry.minBlockZ() + 1L;
		return Math.toIntExact(Math.min(boundingWidth, boundingHeight));
	}

	/**
	 * Returns the next write position, unchanged if the cell is dry or already labelled.
	 */
	private static int enqueue(
			int index,
			int componentId,
			byte[] waterKinds,
			int[] labels,
			int[] queue,
			int insertionIndex) {
		if (waterKinds[index] == DRY || labels[index] >= 0) {
			return insertionIndex;
		}
		labels[index] = componentId;
		queue[insertionIndex] = index;
		return insertionIndex + 1;
	}

	/**
	 * Rule order matters: the ocean flag wins first. Next, proven width above 96 together with
	 * more than 4096 columns is ocean-like. Then a complete, small, narrow component is scenic,
	 * and everything else is a reject. For example, 5000 columns with proven width 100 is
	 * ocean-like, but with proven width 50 it is a reject. This method never returns
	 * BRIDGE_CHANNEL.
	 */
	private static WaterComponentClass classify(
			int columns,
			int provenMinimumCrossWidth,
			int conservativeMaximumCrossWidth,
			boolean complete,
			boolean containsOceanBiome) {
		if (containsOceanBiome) {
			return WaterComponentClass.OCEAN_LIKE;
		}
		boolean provenWide = provenMinimumCrossWidth > MAXIMUM_SCENIC_CROSS_WIDTH_COLUMNS;
		if (provenWide && columns > MAXIMUM_SCENIC_COLUMNS) {
			return WaterComponentClass.OCEAN_LIKE;
		}
		if (complete
				&& columns <= MAXIMUM_SCENIC_COLUMNS
				&& conservativeMaximumCrossWidth <= MAXIMUM_SCENIC_CROSS_WIDTH_COLUMNS) {
			return WaterComponentClass.SCENIC_WATER;
		}
		return WaterComponentClass.LARGE_INLAND_WATER_REJECT;
	}

	/**
	 * Applies the same evidence checks as ComponentEvidence, without a version, and throws before
	 * classifying.
	 */
	public static WaterComponentClass classifyComponentEvidence(
			int columns,
			int provenMinimumCrossWidth,
			int conservativeMaximumCrossWidth,
			boolean complete,
			boolean containsOceanBiome) {
		if (columns < 1
				|| provenMinimumCrossWidth < 1
				|| conservativeMaximumCrossWidth < provenMinimumCrossWidth) {
			throw new IllegalArgumentException("invalid water component evidence");
		}
		return classify(
				columns,
				provenMinimumCrossWidth,
				conservativeMaximumCrossWidth,
				complete,
				containsOceanBiome);
	}

	/**
	 * The evidence is already validated by its constructor. The result passes ComponentDecision's
	 * consistency check because it uses the same two functions.
	 */
	public static ComponentDecision classifyComponentEvidence(ComponentEvidence evidence) {
		Objects.requireNonNull(evidence, "water component evidence");
		WaterComponentClass classification = classify(
				evidence.columnCount(),
				evidence.provenMinimumCrossWidthColumns(),
				evidence.conservativeMaximumCrossWidthColumns(),
				evidence.complete(),
				evidence.containsOceanBiome());
		return new ComponentDecision(
				evidence,
				classification,
				rejectReasons(evidence, classification));
	}

	/**
	 * Scenic gives no reasons, and ocean-like gives exactly one, chosen by the biome flag. A
	 * reject lists each failed scenic condition in a fixed order. For example, incomplete with
	 * 3000 columns and width 40 yields only COMPONENT_EVIDENCE_INCOMPLETE.
	 */
	private static List<ComponentRejectReason> rejectReasons(
			ComponentEvidence evidence,
			WaterComponentClass classification) {
		if (classification == WaterComponentClass.SCENIC_WATER) {
			return List.of();
		}
		if (classification == WaterComponentClass.OCEAN_LIKE) {
			return evidence.containsOceanBiome()
					? List.of(ComponentRejectReason.OCEAN_BIOME_EVIDENCE)
					: List.of(ComponentRejectReason.PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH);
		}
		if (classification == WaterComponentClass.BRIDGE_CHANNEL) {
			throw new IllegalArgumentException("component evidence cannot produce a bridge classification");
		}

		ArrayList<ComponentRejectReason> reasons = new ArrayList<>(3);
		if (!evidence.complete()) {
			reasons.add(ComponentRejectReason.COMPONENT_EVIDENCE_INCOMPLETE);
		}
		if (evidence.columnCount() > MAXIMUM_SCENIC_COLUMNS) {
			reasons.add(ComponentRejectReason.SCENIC_COLUMN_LIMIT_EXCEEDED);
		}
		if (evidence.conservativeMaximumCrossWidthColumns() > MAXIMUM_SCENIC_CROSS_WIDTH_COLUMNS) {
			reasons.add(ComponentRejectReason.SCENIC_CROSS_WIDTH_NOT_PROVEN);
		}
		// A reject from classify fails at least one of the three scenic conditions, so this fires
		// only if the two methods disagree.
		if (reasons.isEmpty()) {
			throw new IllegalStateException("reject classification has no reject reason");
		}
		return List.copyOf(reasons);
	}

	/**
	 * Row-major index. Exact arithmetic throws instead of wrapping.
	 */
	private static int index(int localX, int localZ, int width) {
		return Math.addExact(localX, Math.multiplyExact(localZ, width));
	}

	/**
	 * Only classifyBridge produces BRIDGE_CHANNEL. Component rejects it, and rejectReasons throws
	 * on it.
	 */
	public enum WaterComponentClass {
		OCEAN_LIKE,
		SCENIC_WATER,
		LARGE_INLAND_WATER_REJECT,
		BRIDGE_CHANNEL
	}

	public enum ComponentRejectReason {
		OCEAN_BIOME_EVIDENCE,
		PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH,
		COMPONENT_EVIDENCE_INCOMPLETE,
		SCENIC_COLUMN_LIMIT_EXCEEDED,
		SCENIC_CROSS_WIDTH_NOT_PROVEN
	}

	/**
	 * OCEAN_SURFACE_WATER and DEEP_OCEAN_SURFACE_WATER have the same effect on classification.
	 */
	public enum ColumnKind {
		DRY,
		INLAND_SURFACE_WATER,
		OCEAN_SURFACE_WATER,
		DEEP_OCEAN_SURFACE_WATER
	}

	/**
	 * The factory methods return shared instances. Equality still compares by kind, as for any
	 * record.
	 */
	public record WaterColumn(ColumnKind kind) {

		private static final WaterColumn DRY_COLUMN = new WaterColumn(ColumnKind.DRY);
		private static final WaterColumn INLAND_COLUMN = new WaterColumn(ColumnKind.INLAND_SURFACE_WATER);
		private static final WaterColumn OCEAN_COLUMN = new WaterColumn(ColumnKind.OCEAN_SURFACE_WATER);
		private static final WaterColumn DEEP_OCEAN_COLUMN =
				new WaterColumn(ColumnKind.DEEP_OCEAN_SURFACE_WATER);

		public WaterColumn {
			Objects.requireNonNull(kind, "water column kind");
		}

		public static WaterColumn dry() {
			return DRY_COLUMN;
		}

		public static WaterColumn inland() {
			return INLAND_COLUMN;
		}

		public static WaterColumn ocean() {
			return OCEAN_COLUMN;
		}

		public static WaterColumn deepOcean() {
			return DEEP_OCEAN_COLUMN;
		}
	}

	/**
	 * Receives absolute block coordinates inside the window and must not return null.
	 */
	@FunctionalInterface
	public interface ColumnSampler {
		WaterColumn sample(int blockX, int blockZ);
	}

	/**
	 * Describes the sampled rectangle in block coordinates, with widths and heights counted in
	 * columns.
	 */
	public record AnalysisWindow(
			int contractVersion,
			int minBlockX,
			int minBlockZ,
			int widthColumns,
			int heightColumns) {

		/**
		 * Pins the current contract version.
		 */
		public AnalysisWindow(int minBlockX, int minBlockZ, int widthColumns, int heightColumns) {
			this(CONTRACT_VERSION, minBlockX, minBlockZ, widthColumns, heightColumns);
		}

		public AnalysisWindow {
			if (contractVersion != CONTRACT_VERSION) {
				throw new IllegalArgumentException("unsupported water component contract");
			}
			if (widthColumns < 1 || heightColumns < 1) {
				throw new IllegalArgumentException("water analysis window must be non-empty");
			}
			// Computed in long so the checks cannot overflow themselves. For example, minBlockX =
			// Integer.MAX_VALUE with width 2 gives maxX beyond int, which is rejected. Passing the
			// cell limit also keeps cellCount within int.
			long cells = (long) widthColumns * heightColumns;
			long maxX = (long) minBlockX + widthColumns - 1L;
			long maxZ = (long) minBlockZ + heightColumns - 1L;
			if (cells > maximumAnalysisWindowCells(contractVersion)) {
				throw new IllegalArgumentException(
						"water analysis window exceeds v" + contractVersion
								+ " cell limit of " + maximumAnalysisWindowCells(contractVersion));
			}
			if (maxX < Integer.MIN_VALUE || maxX > Integer.MAX_VALUE
					|| maxZ < Integer.MIN_VALUE || maxZ > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("water analysis window exceeds integer grid");
			}
		}

		public int cellCount() {
			return Math.multiplyExact(widthColumns, heightColumns);
		}

		/**
		 * Long subtraction avoids overflow for distant blocks. The minimum edge is inclusive and
		 * the far edge exclusive.
		 */
		public boolean contains(int blockX, int blockZ) {
			long localX = (long) blockX - minBlockX;
			long localZ = (long) blockZ - minBlockZ;
			return localX >= 0L && localZ >= 0L && localX < widthColumns && localZ < heightColumns;
		}
	}

	/** Returns the pinned maximum for a supported analysis contract version. */
	public static int maximumAnalysisWindowCells(int contractVersion) {
		if (contractVersion != CONTRACT_VERSION) {
			throw new IllegalArgumentException("unsupported water component contract");
		}
		return MAXIMUM_ANALYSIS_WINDOW_CELLS;
	}

	/**
	 * Carries the five classifier inputs. Its compact constructor enforces the same minimums and
	 * ordering as the validating classifier overload.
	 */
	public record ComponentEvidence(
			int contractVersion,
			int columnCount,
			int provenMinimumCrossWidthColumns,
			int conservativeMaximumCrossWidthColumns,
			boolean complete,
			boolean containsOceanBiome) {

		public ComponentEvidence(
				int columnCount,
				int provenMinimumCrossWidthColumns,
				int conservativeMaximumCrossWidthColumns,
				boolean complete,
				boolean containsOceanBiome) {
			this(
					CONTRACT_VERSION,
					columnCount,
					provenMinimumCrossWidthColumns,
					conservativeMaximumCrossWidthColumns,
					complete,
					containsOceanBiome);
		}

		public ComponentEvidence {
			if (contractVersion != CONTRACT_VERSION) {
				throw new IllegalArgumentException("unsupported water component contract");
			}
			if (columnCount < 1
					|| provenMinimumCrossWidthColumns < 1
					|| conservativeMaximumCrossWidthColumns < provenMinimumCrossWidthColumns) {
				throw new IllegalArgumentException("invalid water component evidence");
			}
		}
	}

	/**
	 * Recomputes the classification and reasons from the evidence and rejects any mismatch, so
	 * every instance is self-consistent. The reasons are copied into an unmodifiable list.
	 */
	public record ComponentDecision(
			ComponentEvidence evidence,
			WaterComponentClass classification,
			List<ComponentRejectReason> rejectReasons) {

		public ComponentDecision {
			Objects.requireNonNull(evidence, "water component evidence");
			Objects.requireNonNull(classification, "water component classification");
			rejectReasons = List.copyOf(Objects.requireNonNull(rejectReasons, "water component reject reasons"));
			WaterComponentClass expectedClassification = WaterComponentClassifier.classify(
					evidence.columnCount(),
					evidence.provenMinimumCrossWidthColumns(),
					evidence.conservativeMaximumCrossWidthColumns(),
					evidence.complete(),
					evidence.containsOceanBiome());
			List<ComponentRejectReason> expectedReasons =
					WaterComponentClassifier.rejectReasons(evidence, expectedClassification);
			if (classification != expectedClassification || !rejectReasons.equals(expectedReasons)) {
				throw new IllegalArgumentException("water component decision does not match its evidence");
			}
		}
	}

	/**
	 * All coordinates are block coordinates, and the anchor must lie inside the bounding box.
	 */
	public record Component(
			int id,
			int anchorBlockX,
			int anchorBlockZ,
			int minBlockX,
			int minBlockZ,
			int maxBlockX,
			int maxBlockZ,
			int columnCount,
			int provenMinimumCrossWidthColumns,
			int conservativeMaximumCrossWidthColumns,
			boolean completeInAnalysisWindow,
			boolean containsOceanBiome,
			WaterComponentClass classification) {

		public Component {
			Objects.requireNonNull(classification, "water component classification");
			if (id < 0
					|| minBlockX > anchorBlockX || anchorBlockX > maxBlockX
					|| minBlockZ > anchorBlockZ || anchorBlockZ > maxBlockZ
					|| columnCount < 1
					|| provenMinimumCrossWidthColumns < 1
					|| conservativeMaximumCrossWidthColumns < provenMinimumCrossWidthColumns
					|| classification == WaterComponentClass.BRIDGE_CHANNEL) {
				throw new IllegalArgumentException("invalid analyzed water component");
			}
		}

		/**
		 * Rebuilds evidence at the current contract version. decision() then reclassifies it with
		 * the same rules analyze used.
		 */
		public ComponentEvidence evidence() {
			return new ComponentEvidence(
					columnCount,
					provenMinimumCrossWidthColumns,
					conservativeMaximumCrossWidthColumns,
					completeInAnalysisWindow,
					containsOceanBiome);
		}

		public ComponentDecision decision() {
			return classifyComponentEvidence(evidence());
		}
	}

	/**
	 * Only range checks happen here. classifyBridge checks componentId against the analysis's
	 * component count.
	 */
	public record BridgeCrossProfile(
			int componentId,
			int waterCrossWidthColumns,
			int maximumPillarDepthBlocks,
			boolean containsOceanBiome,
			boolean firstAbutmentNaturallyDry,
			boolean secondAbutmentNaturallyDry) {

		public BridgeCrossProfile {
			if (componentId < 0 || waterCrossWidthColumns < 1 || maximumPillarDepthBlocks < 0) {
				throw new IllegalArgumentException("invalid bridge cross profile");
			}
		}
	}

	public static final class Analysis {

		private final AnalysisWindow window;
		private final List<Component> components;
		private final int[] labels;

		/**
		 * Takes ownership of the label array without copying and requires its length to match the
		 * window.
		 */
		private Analysis(AnalysisWindow window, List<Component> components, int[] ownedLabels) {
			this.window = window;
			this.components = List.copyOf(components);
			this.labels = Objects.requireNonNull(ownedLabels, "owned water component labels");
			if (ownedLabels.length != window.cellCount()) {
				throw new IllegalArgumentException("water component label index differs from its window");
			}
		}

		public AnalysisWindow window() {
			return window;
		}

		public List<Component> components() {
			return components;
		}

		/**
		 * Returns empty outside the window or on a dry column. For example, with a window at (100,
		 * 200) of width 10, block (103, 201) maps to local (3, 1), which is index 13.
		 */
		public Optional<Component> componentAt(int blockX, int blockZ) {
			if (!window.contains(blockX, blockZ)) {
				return Optional.empty();
			}
			int localX = blockX - window.minBlockX();
			int localZ = blockZ - window.minBlockZ();
			int componentId = labels[index(localX, localZ, window.widthColumns())];
			return componentId < 0 ? Optional.empty() : Optional.of(components.get(componentId));
		}

		/**
		 * An ocean flag on either the component or the profile wins first. Otherwise all four
		 * bridge conditions must hold, or the result is a reject. The component's own scenic class
		 * is not consulted. Width 32 and depth 32 with both abutments dry gives a bridge; width 33
		 * gives a reject.
		 */
		public WaterComponentClass classifyBridge(BridgeCrossProfile profile) {
			Objects.requireNonNull(profile, "bridge cross profile");
			if (profile.componentId() >= components.size()) {
				throw new IllegalArgumentException("unknown bridge water component");
			}
			Component component = components.get(profile.componentId());
			if (component.containsOceanBiome() || profile.containsOceanBiome()) {
				return WaterComponentClass.OCEAN_LIKE;
			}
			if (profile.waterCrossWidthColumns() <= MAXIMUM_BRIDGE_CROSS_WIDTH_COLUMNS
					&& profile.maximumPillarDepthBlocks() <= MAXIMUM_BRIDGE_PILLAR_DEPTH_BLOCKS
					&& profile.firstAbutmentNaturallyDry()
					&& profile.secondAbutmentNaturallyDry()) {
				return WaterComponentClass.BRIDGE_CHANNEL;
			}
			return WaterComponentClass.LARGE_INLAND_WATER_REJECT;
		}
	}

	/**
	 * Per-component flood-fill results, held before cross widths can be computed.
	 */
	private record ComponentGeometry(
			int id,
			int anchorBlockX,
			int anchorBlockZ,
			int minBlockX,
			int minBlockZ,
			int maxBlockX,
			int maxBlockZ,
			int columnCount,
			boolean completeInAnalysisWindow,
			boolean containsOceanBiome) {
	}
}
