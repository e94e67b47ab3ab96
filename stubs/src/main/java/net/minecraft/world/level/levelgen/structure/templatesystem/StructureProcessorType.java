// Stand-in for the game's interface (see README: stubs/): the codec of a single processor, by "processor_type".
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;

public interface StructureProcessorType {
    /**
     * Registry entries are the codecs themselves, unlike the game's StructureProcessorType
     * entries.
     */
    Codec<StructureProcessor> SINGLE_CODEC = BuiltInRegistries.STRUCTURE_PROCESSOR.byNameCodec()
            .dispatch("processor_type", StructureProcessor::codec, Function.identity());
}
