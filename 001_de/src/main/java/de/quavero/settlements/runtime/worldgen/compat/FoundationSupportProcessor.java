/*
 * Fills short air, fluid or replaceable gaps under a template's foundation row during the final
 * processing pass of structure placement. finalizeProcessing pairs each original block's
 * template-local Y with its processed world position and state, lets FoundationSupportPlanner pick
 * the foundation columns and walk each one down to support, then puts fill blocks for the gap
 * cells ahead of the template blocks. Cells are read and written only inside both the region's
 * center chunk and the structure's bounding box. The codec bounds the ground row to [-64, 64] and
 * the gap limit to [1, 6], the same range planColumn accepts.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port263.LegacyBlockStateRead;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Fills bounded gaps beneath a template's foundation row with support blocks. */
public final class FoundationSupportProcessor implements StructureProcessor {
	private final Identifier structureId;
	private final int localGroundY;
	/**
	 * Passed straight to planColumn, which throws for values outside [1, 6].
	 */
	private final int maximumGapBlocks;
	/**
	 * Used when the support below a gap is neither dirt nor overworld base stone.
	 */
	private final BlockState fallbackState;

	public static final MapCodec<FoundationSupportProcessor> MAP_CODEC =
		RecordCodecBuilder.mapCodec(instance -> instance.group(
			Identifier.CODEC.fieldOf("structure_id").forGetter(FoundationSupportProcessor::structureId),
			Codec.intRange(-64, 64)
				.fieldOf("local_ground_y")
				.forGetter(FoundationSupportProcessor::localGroundY),
			Codec.intRange(1, 6)
				.fieldOf("max_gap_blocks")
				.forGetter(FoundationSupportProcessor::maximumGapBlocks),
			LegacyBlockStateRead.CODEC.fieldOf("fallback_state").forGetter(FoundationSupportProcessor::fallbackState)
		).apply(instance, FoundationSupportProcessor::new));

	public FoundationSupportProcessor(Identifier structureId,
								   int localGroundY,
								   int maximumGapBlocks,
								   BlockState fallbackState) {
		this.structureId = Objects.requireNonNull(structureId, "structureId");
		this.localGroundY = localGroundY;
		this.maximumGapBlocks = maximumGapBlocks;
		this.fallbackState = Objects.requireNonNull(fallbackState, "fallbackState");
		// A fallback must pass the same support test as classify and be neither replaceable nor a
		// block-entity block, so every fill cell becomes solid support itself.
		if (!isPhysicalSupport(fallbackState)
			|| fallbackState.hasBlockEntity()
			|| fallbackState.canBeReplaced()) {
			throw new IllegalArgumentException("fallbackState must be a stable dry support block");
		}
	}

	public Identifier structureId() {
		return this.structureId;
	}

	public int localGroundY() {
		return this.localGroundY;
	}

	public int maximumGapBlocks() {
		return this.maximumGapBlocks;
	}

	public BlockState fallbackState() {
		return this.fallbackState;
	}

	@Override
	public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(
		final ServerLevelAccessor level,
		final BlockPos sourceBottomNorthWest,
		final BlockPos placedPivot,
		final List<StructureTemplate.StructureBlockInfo> originalBlocks,
		final List<StructureTemplate.StructureBlockInfo> processedBlocks,
		final StructurePlaceSettings placement) {
		// Mismatched list sizes would break the index pairing below, so such input, like a level
		// that is not a WorldGenRegion, passes through unchanged.
		if (!(level instanceof final WorldGenRegion region)
			|| originalBlocks.isEmpty()
			|| originalBlocks.size() != processedBlocks.size()) {
			return processedBlocks;
		}
		final BoundingBox structureBox = placement.getBoundingBox();
		if (structureBox == null) return processedBlocks;

		// Pair each template-local height with its processed world destination.
		final List<FoundationSupportPlanner.FoundationBlock> planningBlocks = new ArrayList<>(originalBlocks.size());
		// Index i pairs the two lists: the original Y is template-local and is compared with
		// localGroundY, while the processed position is where the block actually lands.
		for (int i = 0; i < originalBlocks.size(); i++) {
			final StructureTemplate.StructureBlockInfo original = originalBlocks.get(i);
			final StructureTemplate.StructureBlockInfo processed = processedBlocks.get(i);
			final BlockState finalState = processed.state();
			final BlockPos placedPosition = processed.pos();
			planningBlocks.add(new FoundationSupportPlanner.FoundationBlock(
				original.pos().getY(),
				placedPosition.getX(),
				placedPosition.getY(),
				placedPosition.getZ(),
				// Cobwebs and bamboo saplings never count as foundation blocks.
				finalState.getBlock() != Blocks.COBWEB
					&& finalState.getBlock() != Blocks.BAMBOO_SAPLING
					&& finalState.isSolid(),
				finalState.getFluidState().isEmpty()));
		}

		// Positions the template will place are recorded so no fill overwrites them; the add in
		// the fill loop also keeps two columns from filling the same cell twice.
		final Set<BlockPos> occupiedByTemplate = new HashSet<>();
		processedBlocks.forEach(blockInfo -> occupiedByTemplate.add(blockInfo.pos()));
		final List<StructureTemplate.StructureBlockInfo> fillBlocks = new ArrayList<>();

		for (final FoundationSupportPlanner.Column column :
			FoundationSupportPlanner.foundationColumns(planningBlocks, this.localGroundY)) {
			final BlockPos foundationPosition = new BlockPos(
				column.x(),
				column.foundationY(),
				column.z());
			if (!region.getCenter().contains(foundationPosition)
				|| !structureBox.isInside(foundationPosition)) {
				continue;
			}

			final Optional<FoundationSupportPlanner.ColumnPlan> plan = FoundationSupportPlanner.planColumn(
				column,
				this.maximumGapBlocks,
				(x, y, z) -> classify(region, structureBox, new BlockPos(x, y, z)));
			// An empty plan means a blocked cell or a gap longer than the limit; a gap of 0 means
			// support sits directly below, so there is nothing to fill.
			if (plan.isEmpty() || plan.get().gapBlocks() == 0) continue;

			// The fill follows the support: a block in the dirt tag gives plain dirt, overworld
			// base stone gives that block's default state, and anything else gives the fallback.
			final BlockState fill = fillStateFor(level.getBlockState(new BlockPos(
				column.x(),
				plan.get().supportY(),
				column.z())));
			// For example, foundationY 70 with gapBlocks 2 fills y 68 and 69 above support at 67.
			for (int y = column.foundationY() - plan.get().gapBlocks();
				 y < column.foundationY();
				 y++) {
				final BlockPos location = new BlockPos(column.x(), y, column.z());
				// Each cell is rechecked against bounds and current state before filling, and
				// skipped if it is no longer a gap or already occupied.
				if (region.getCenter().contains(location)
					&& structureBox.isInside(location)
					&& classify(level.getBlockState(location)) == FoundationSupportPlanner.CellKind.GAP
					&& occupiedByTemplate.add(location)) {
					fillBlocks.add(new StructureTemplate.StructureBlockInfo(location, fill, null));
				}
			}
		}

		if (fillBlocks.isEmpty()) return processedBlocks;

		// Fill blocks go ahead of the template's own blocks.
		final List<StructureTemplate.StructureBlockInfo> filledPass =
			new ArrayList<>(fillBlocks.size() + processedBlocks.size());
		filledPass.addAll(fillBlocks);
		filledPass.addAll(processedBlocks);
		return filledPass;
	}

	/**
	 * Treats positions outside the center chunk or the structure box as BLOCKED, which stops the
	 * planner's walk there.
	 */
	private FoundationSupportPlanner.CellKind classify(final WorldGenRegion region,
													   final BoundingBox structureBox,
													   final BlockPos position) {
		if (!region.getCenter().contains(position) || !structureBox.isInside(position)) {
			return FoundationSupportPlanner.CellKind.BLOCKED;
		}
		return classify(region.getBlockState(position));
	}

	/**
	 * Support is tested first; a dry, non-leaf, solid block without a block entity is support.
	 * Air, fluid or replaceable blocks without a block entity are gaps, so water counts as a gap,
	 * while anything else, such as a chest, blocks the column.
	 */
	static FoundationSupportPlanner.CellKind classify(final BlockState state) {
		if (isPhysicalSupport(state)) {
			if (state.is(BlockTags.DIRT)) {
				return FoundationSupportPlanner.CellKind.SUPPORT_DIRT;
			}
			if (state.is(BlockTags.BASE_STONE_OVERWORLD)) {
				return FoundationSupportPlanner.CellKind.SUPPORT_BASE_STONE;
			}
			return FoundationSupportPlanner.CellKind.SUPPORT_OTHER;
		}
		if (!state.hasBlockEntity()
			&& (state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced())) {
			return FoundationSupportPlanner.CellKind.GAP;
		}
		return FoundationSupportPlanner.CellKind.BLOCKED;
	}

	private BlockState fillStateFor(final BlockState support) {
		if (support.is(BlockTags.DIRT)) {
			return Blocks.DIRT.defaultBlockState();
		}
		if (support.is(BlockTags.BASE_STONE_OVERWORLD)) {
			return support.getBlock().defaultBlockState();
		}
		return this.fallbackState;
	}

	/**
	 * Excludes cobwebs, bamboo saplings, fluid-holding states such as waterlogged blocks,
	 * block-entity blocks and leaves, even when they report themselves as solid.
	 */
	public static boolean isPhysicalSupport(final BlockState state) {
		return state.getBlock() != Blocks.COBWEB
			&& state.getBlock() != Blocks.BAMBOO_SAPLING
			&& state.isSolid()
			&& state.getFluidState().isEmpty()
			&& !state.hasBlockEntity()
			&& !state.is(BlockTags.LEAVES);
	}

	@Override
	public MapCodec<? extends StructureProcessor> codec() {
		return MAP_CODEC;
	}
}
