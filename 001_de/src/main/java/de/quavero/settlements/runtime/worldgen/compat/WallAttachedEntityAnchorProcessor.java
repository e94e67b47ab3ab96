/*
 * Handles paintings, item frames and glow item frames while a template places its entities,
 * writing their stored block anchor into the entity NBT. processEntity copies the original
 * entity's tag, sets block_pos and TileX/Y/Z from the original block position, and returns a new
 * entity info built from that copy. MAP_CODEC encodes the single shared instance with no fields.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.MapCodec;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Re-anchors wall-mounted paintings and item frames to their block position by rewriting
 * {@code block_pos} and the legacy TileX/Y/Z tags. All other entity types pass through unchanged.
 */
public final class WallAttachedEntityAnchorProcessor implements StructureProcessor {
	public static final WallAttachedEntityAnchorProcessor INSTANCE =
		new WallAttachedEntityAnchorProcessor();

	public static final MapCodec<WallAttachedEntityAnchorProcessor> MAP_CODEC =
		MapCodec.unit(INSTANCE);

	/**
	 * Ids are compared as full namespaced strings, so any entity id outside these three is
	 * returned unchanged.
	 */
	private static final Set<String> WALL_ENTITY_IDS = Set.of(
		"minecraft:painting",
		"minecraft:item_frame",
		"minecraft:glow_item_frame");

	private WallAttachedEntityAnchorProcessor() {
	}

	@Override
	public StructureTemplate.StructureEntityInfo processEntity(
		final LevelReader level,
		final BlockPos sourceBottomNorthWest,
		final StructureTemplate.StructureEntityInfo processedEntity,
		final StructureTemplate.StructureEntityInfo originalEntity,
		final StructurePlaceSettings placement,
		final StructureTemplate template) {
		// A tag without an id yields an empty string, which matches no entry and falls through.
		final String id = originalEntity.nbt.getString("id").orElse("");
		if (!WALL_ENTITY_IDS.contains(id)) return originalEntity;

		final BlockPos targetTile = originalEntity.blockPos;
		// Edits go to a copy, so the template's stored entity tag is not changed.
		final CompoundTag patched = originalEntity.nbt.copy();
		// Keep block_pos and the legacy tile coordinates in agreement.
		patched.store("block_pos", BlockPos.CODEC, targetTile);
		patched.putInt("TileX", targetTile.getX());
		patched.putInt("TileY", targetTile.getY());
		patched.putInt("TileZ", targetTile.getZ());
		// The exact entity position is kept; only the block anchor is rewritten.
		return new StructureTemplate.StructureEntityInfo(originalEntity.pos, targetTile, patched);
	}

	@Override
	public MapCodec<? extends StructureProcessor> codec() {
		return MAP_CODEC;
	}
}
