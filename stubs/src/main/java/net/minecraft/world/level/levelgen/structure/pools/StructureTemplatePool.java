// Stand-in for the game's class (see README: stubs/): a weighted list of pool elements with a fallback pool.
// The codec reads and writes the JSON format of single pool elements with inline processor lists.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;

public class StructureTemplatePool {
    private record ProcessorList(List<StructureProcessor> processors) {
    }

    private static final Codec<ProcessorList> PROCESSOR_LIST_CODEC = StructureProcessorType.SINGLE_CODEC.listOf()
            .fieldOf("processors").codec().xmap(ProcessorList::new, ProcessorList::processors);

    /**
     * element_type is read and then dropped, so every entry decodes as a single pool element,
     * unlike the game, which dispatches on it and fails on unknown types.
     */
    private static final Codec<SinglePoolElement> SINGLE_ELEMENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("element_type").forGetter(element -> "minecraft:single_pool_element"),
            Identifier.CODEC.fieldOf("location").forGetter(SinglePoolElement::getTemplateLocation),
            PROCESSOR_LIST_CODEC.fieldOf("processors").forGetter(element -> new ProcessorList(element.processors())),
            Projection.CODEC.fieldOf("projection").forGetter(SinglePoolElement::getProjection)
    ).apply(instance, (type, location, processors, projection) -> new SinglePoolElement(location, processors.processors(), projection)));

    private static final Codec<Pair<StructurePoolElement, Integer>> ENTRY_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SINGLE_ELEMENT_CODEC.fieldOf("element").forGetter(pair -> (SinglePoolElement) pair.getFirst()),
            Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond)
    ).apply(instance, (element, weight) -> Pair.of(element, weight)));

    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceKey.codec(ResourceKey.<StructureTemplatePool>createRegistryKey(Identifier.withDefaultNamespace("worldgen/template_pool"))).fieldOf("fallback").forGetter(pool -> pool.fallbackKey),
            ENTRY_CODEC.listOf().fieldOf("elements").forGetter(pool -> pool.rawTemplates)
    ).apply(instance, StructureTemplatePool::new));

    private final ResourceKey<StructureTemplatePool> fallbackKey;
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private final List<StructurePoolElement> templates = new ArrayList<>();

    public StructureTemplatePool(ResourceKey<StructureTemplatePool> fallback,
            List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.fallbackKey = fallback;
        this.rawTemplates = List.copyOf(rawTemplates);
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) templates.add(entry.getFirst());
        }
    }

    public Holder<StructureTemplatePool> getFallback() {
        // Each call makes a new unbound holder that carries only the key, where the game keeps the
        // holder it resolved on load.
        return Holder.Reference.createStandAlone(null, fallbackKey);
    }

    /** Every element repeated by its weight, shuffled with the random. */
    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> shuffled = new ArrayList<>(templates);
        for (int i = shuffled.size() - 1; i > 0; i--) {
            java.util.Collections.swap(shuffled, i, random.nextInt(i + 1));
        }
        return shuffled;
    }

    public int size() {
        return templates.size();
    }

    public enum Projection implements StringRepresentable {
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        /**
         * An unknown name makes valueOf throw, where the game's codec returns a decode error.
         */
        public static final Codec<Projection> CODEC = Codec.STRING.xmap(
                name -> valueOf(name.toUpperCase(Locale.ROOT)), Projection::getSerializedName);

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
