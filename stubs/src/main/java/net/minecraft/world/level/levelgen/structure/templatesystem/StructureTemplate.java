// Stand-in for the game's class (see README: stubs/): a saved box of blocks (palettes) and entities that can be
// read from/written to the structure NBT format and placed into a level with rotation, mirror and processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    // ---- reading and writing the structure NBT format ----

    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
        // The blocks lookup goes unused: palette states are parsed with BlockState.CODEC, where
        // the game reads each one through that lookup.
        palettes.clear();
        entityInfoList.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        ListTag blockList = tag.getListOrEmpty("blocks");
        if (tag.contains("palettes")) {
            ListTag paletteLists = tag.getListOrEmpty("palettes");
            for (int i = 0; i < paletteLists.size(); i++) {
                loadPalette(paletteLists.getListOrEmpty(i), blockList);
            }
        } else {
            loadPalette(tag.getListOrEmpty("palette"), blockList);
        }
        ListTag entities = tag.getListOrEmpty("entities");
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompoundOrEmpty(i);
            ListTag pos = entity.getListOrEmpty("pos");
            ListTag blockPos = entity.getListOrEmpty("blockPos");
            entity.getCompound("nbt").ifPresent(nbt -> entityInfoList.add(new StructureEntityInfo(
                    new Vec3(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0)),
                    new BlockPos(blockPos.getIntOr(0, 0), blockPos.getIntOr(1, 0), blockPos.getIntOr(2, 0)), nbt)));
        }
    }

    private void loadPalette(ListTag paletteTag, ListTag blockList) {
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            states.add(BlockState.CODEC.parse(NbtOps.INSTANCE, paletteTag.getCompoundOrEmpty(i)).result()
                    .orElse(Blocks.AIR.defaultBlockState()));
        }
        List<StructureBlockInfo> infos = new ArrayList<>();
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            int stateIndex = block.getIntOr("state", 0);
            BlockState state = stateIndex >= 0 && stateIndex < states.size() ? states.get(stateIndex)
                    : Blocks.AIR.defaultBlockState();
            infos.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    state, block.getCompound("nbt").orElse(null)));
        }
        // Blocks stay in file order, where the game groups them by kind and sorts each group by y,
        // then x, then z before building the palette.
        palettes.add(new Palette(infos));
    }

    /** Copies the blocks (and block entity data) of the box at the corner into one palette; skips the listed blocks. */
    public void fillFromWorld(net.minecraft.world.level.Level level, BlockPos corner, Vec3i size, boolean withEntities,
            List<Block> ignore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        List<StructureBlockInfo> infos = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(corner, corner.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1))) {
            BlockState state = level.getBlockState(pos);
            if (ignore.contains(state.getBlock())) continue;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            CompoundTag nbt = blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
            infos.add(new StructureBlockInfo(pos.subtract(corner), state, nbt));
        }
        palettes.clear();
        palettes.add(new Palette(infos));
        // The withEntities flag is ignored and any held entities are dropped, where the game also
        // copies the entities inside the box when the flag is true.
        entityInfoList.clear();
        this.size = size;
    }

    // ---- queries ----

    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block,
            boolean absolute) {
        List<StructureBlockInfo> result = new ArrayList<>();
        if (palettes.isEmpty()) return result;
        for (StructureBlockInfo info : settings.getRandomPalette(palettes, offset).blocks()) {
            BlockPos pos = absolute ? calculateRelativePosition(settings, info.pos()).offset(offset) : info.pos();
            if (info.state().is(block)) result.add(new StructureBlockInfo(pos, info.state().rotate(settings.getRotation()), info.nbt()));
        }
        return result;
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos start) {
        return getBoundingBox(start, settings.getRotation(), settings.getRotationPivot(), settings.getMirror());
    }

    public BoundingBox getBoundingBox(BlockPos start, Rotation rotation, BlockPos pivot, Mirror mirror) {
        Vec3i corner = size.offset(-1, -1, -1);
        BlockPos a = transform(BlockPos.ZERO, mirror, rotation, pivot);
        BlockPos b = transform(BlockPos.ZERO.offset(corner), mirror, rotation, pivot);
        return BoundingBox.fromCorners(a, b).moved(start.getX(), start.getY(), start.getZ());
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /** Mirrors, then rotates the position about the pivot (x/z only). */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    // ---- placing ----

    /** Runs every block through the processors, then writes the result; false when nothing was placed. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            StructurePlaceSettings settings, RandomSource random, int flags) {
        if (palettes.isEmpty()) return false;
        List<StructureBlockInfo> original = settings.getRandomPalette(palettes, offset).blocks();
        if (original.isEmpty() && (settings.isIgnoreEntities() || entityInfoList.isEmpty())) return false;
        // The random argument is unused here, whereas the game draws container loot-table seeds
        // from it; the game also handles fluids, clears old block entities and updates neighbour
        // shapes, and none of that happens in this stub.
        List<StructureBlockInfo> processed = processBlockInfos(level, offset, pivot, settings, original);
        // Always null in these stubs, so the box check never skips a block.
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo info : processed) {
            if (box != null && !box.isInside(info.pos())) continue;
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            if (level.setBlock(info.pos(), state, flags) && info.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(info.pos());
                if (blockEntity != null) blockEntity.loadWithComponents(TagValueInput.create(info.nbt()));
            }
        }
        if (!settings.isIgnoreEntities()) {
            // Entities only pass through the processors and are never added to the level, unlike
            // the game, which creates and spawns them unless entities are ignored.
            for (StructureEntityInfo entity : entityInfoList) {
                BlockPos placed = calculateRelativePosition(settings, entity.blockPos).offset(offset);
                StructureEntityInfo current = new StructureEntityInfo(entity.pos, placed, entity.nbt);
                for (StructureProcessor processor : settings.getProcessors()) {
                    current = processor.processEntity(level, offset, current, entity, settings, this);
                    if (current == null) break;
                }
            }
        }
        return true;
    }

    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureBlockInfo> blocks) {
        List<StructureBlockInfo> originals = new ArrayList<>();
        List<StructureBlockInfo> processed = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            BlockPos pos = calculateRelativePosition(settings, info.pos()).offset(offset);
            StructureBlockInfo current = new StructureBlockInfo(pos, info.state(), info.nbt() == null ? null : info.nbt().copy());
            // getProcessors() is always empty in these stubs, so each block only has its position
            // transformed and its nbt copied.
            for (StructureProcessor processor : settings.getProcessors()) {
                current = processor.processBlock(level, offset, pivot, info, current, settings);
                if (current == null) break;
            }
            if (current != null) {
                originals.add(info);
                processed.add(current);
            }
        }
        for (StructureProcessor processor : settings.getProcessors()) {
            processed = processor.finalizeProcessing(level, offset, pivot, originals, processed, settings);
        }
        return processed;
    }

    // ---- nested types ----

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
        @Override
        public String toString() {
            return "<StructureBlockInfo | " + pos + " | " + state + " | " + nbt + ">";
        }
    }

    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = List.copyOf(blocks);
        }

        public List<StructureBlockInfo> blocks() {
            return blocks;
        }
    }
}
