// Stand-in for the game's class (see README: stubs/): a pool entry naming one template and its processors.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;

public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;
    private final List<StructureProcessor> processors;

    public SinglePoolElement(Identifier template, List<StructureProcessor> processors,
            StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
        this.processors = List.copyOf(processors);
    }

    public Identifier getTemplateLocation() {
        return template;
    }

    public List<StructureProcessor> processors() {
        return processors;
    }
}
