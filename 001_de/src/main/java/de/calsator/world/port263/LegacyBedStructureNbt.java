/*
 * Finds block entries in a structure NBT graph whose attached entity tag has id minecraft:bed,
 * checks that each one is removable, and removes it from a copy. Each matching entry needs a
 * positive integer DataVersion on the root. It must point at a palette state naming a registered
 * BedBlock. Its tag may hold only the id, coordinate and keepPacked fields, plus components if
 * that is empty. Any other case throws CatalogLoadException. The given root is not modified, and
 * it is returned as is when nothing matches.
 */
package de.calsator.world.port263;

import com.ixnovik.cities.catalog.CatalogLoadException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.BedBlock;

/** Strips retired empty bed block-entity tags from a structure graph. */
public final class LegacyBedStructureNbt {
    /** Returns the graph unchanged when there is no retired bed tag, otherwise a validated copy without those tags. */
    public static CompoundTag forCatalogValidation(final CompoundTag root, final Identifier id) {
        final ListTag blocks = root.getList("blocks").orElse(null);
        final ListTag palette = root.getList("palette").orElse(null);
        // Without both lists there is nothing to strip, so the graph is returned without any
        // validation.
        if (blocks == null || palette == null) {
            return root;
        }
        // Indices are only collected during the scan, so every check runs and can throw before any
        // copy is made.
        final List<Integer> tags = new ArrayList<>();
        for (int index = 0; index < blocks.size(); index++) {
            final CompoundTag block = blocks.getCompound(index).orElse(null);
            if (block == null) {
                continue;
            }
            final CompoundTag entity = block.getCompound("nbt").orElse(null);
            // Blocks without an entity tag, or whose tag id is absent or any other string, are
            // skipped and left untouched.
            if (entity == null || !entity.getString("id").orElse("").equals("minecraft:bed")) {
                continue;
            }
            // The version is checked only once a bed tag is found, so graphs without one need no
            // DataVersion.
            if (!(root.get("DataVersion") instanceof IntTag version) || version.value() <= 0) {
                throw new CatalogLoadException("Retired bed block-entity tag has no positive authoring version: "
                        + id);
            }
            // State must be an int index inside the palette; with four palette entries only 0
            // through 3 pass.
            if (!(block.get("state") instanceof IntTag state)
                    || state.value() < 0
                    || state.value() >= palette.size()) {
                throw new CatalogLoadException("Retired bed block-entity has invalid palette state: " + id);
            }
            final String name = palette.getCompound(state.value())
                    .orElseThrow(() -> new CatalogLoadException("Retired bed palette state is not a compound: " + id))
                    .getString("Name")
                    .orElseThrow(() -> new CatalogLoadException("Retired bed palette state has no Name: " + id));
            // The name must parse, be registered and resolve to a BedBlock, so a bed tag on, say,
            // a stone state throws.
            final Identifier blockId = Identifier.tryParse(name);
            if (blockId == null
                    || !BuiltInRegistries.BLOCK.containsKey(blockId)
                    || !(BuiltInRegistries.BLOCK.getValue(blockId) instanceof BedBlock)) {
                throw new CatalogLoadException("Retired bed block-entity is attached to a non-bed or unknown block: "
                        + name + " in " + id);
            }
            final Set<String> retiredCapabilityFields = Set.of("id", "x", "y", "z",
                    "keepPacked", "components");
            // Any key outside this set throws, for example a tag that also carries a CustomName
            // field.
            if (entity.entrySet().stream().anyMatch(field -> !retiredCapabilityFields.contains(field.getKey()))) {
                throw new CatalogLoadException("Retired bed tag contains unhandled authored data: " + id);
            }
            // A components entry is allowed only as an empty compound; a non-compound value or any
            // content throws.
            if (entity.contains("components")
                    && (!(entity.get("components") instanceof CompoundTag components)
                    || !components.isEmpty())) {
                throw new CatalogLoadException("Retired bed tag contains nonempty authored components: " + id);
            }
            tags.add(index);
        }
        if (tags.isEmpty()) {
            return root;
        }
        // The copy keeps the same list order, so indices gathered from the original scan address
        // the same entries.
        final CompoundTag copy = root.copy();
        final ListTag copiedBlocks = copy.getList("blocks").orElseThrow();
        for (final int index : tags) {
            // These lookups cannot fail, because every index came from an entry already read as a
            // compound.
            copiedBlocks.getCompound(index).orElseThrow().remove("nbt");
        }
        return copy;
    }

    private LegacyBedStructureNbt() {}
}
