// Stand-in for the game's class (see README: stubs/): loads structure templates by id from
// data/<namespace>/structure/<path>.nbt through the resource manager, and keeps the ones created at run time.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

public class StructureTemplateManager {
    private final Map<Identifier, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    private ResourceManager resourceManager;
    private final HolderGetter<Block> blockLookup;

    public StructureTemplateManager(ResourceManager resourceManager, HolderGetter<Block> blockLookup) {
        this.resourceManager = resourceManager;
        this.blockLookup = blockLookup;
    }

    public Optional<StructureTemplate> get(Identifier id) {
        return structureRepository.computeIfAbsent(id, this::load);
    }

    /**
     * Only data-pack resources are read, whereas the game also searches saved and test structures
     * and upgrades old data versions; read failures here give an empty result with nothing logged.
     */
    private Optional<StructureTemplate> load(Identifier id) {
        if (resourceManager == null) return Optional.empty();
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt");
        return resourceManager.getResource(file).flatMap(resource -> {
            try (InputStream input = resource.open()) {
                CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
                StructureTemplate template = new StructureTemplate();
                template.load(blockLookup, tag);
                return Optional.of(template);
            } catch (Exception e) {
                return Optional.empty();
            }
        });
    }
}
