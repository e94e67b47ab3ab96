// Stand-in for the game's interface (see README: stubs/): adjusts template blocks and entities as they are placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * An interface with codec() here, where the game's is an abstract class whose processors report a
 * StructureProcessorType through getType().
 */
public interface StructureProcessor {
    MapCodec<? extends StructureProcessor> codec();

    /** Returns the block to place (null drops it). */
    default StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        return current;
    }

    default StructureTemplate.StructureEntityInfo processEntity(LevelReader level, BlockPos offset,
            StructureTemplate.StructureEntityInfo processed, StructureTemplate.StructureEntityInfo original,
            StructurePlaceSettings settings, StructureTemplate template) {
        return processed;
    }

    default List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos offset,
            BlockPos pivot, List<StructureTemplate.StructureBlockInfo> originalBlocks,
            List<StructureTemplate.StructureBlockInfo> processedBlocks, StructurePlaceSettings settings) {
        return processedBlocks;
    }
}
