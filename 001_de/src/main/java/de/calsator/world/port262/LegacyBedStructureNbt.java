/*
 * Prepares structure-template NBT for catalog validation. It finds "blocks" entries whose "nbt"
 * compound has the id "minecraft:bed", checks each one strictly, and returns a copy with their
 * "nbt" removed. Any failed check throws CatalogLoadException with the structure's location.
 * Entries are scanned in a first pass that records their indexes, and the copy is changed only
 * afterwards, so a failure leaves nothing half-edited.
 */
package de.calsator.world.port262;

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

public final class LegacyBedStructureNbt {
    private LegacyBedStructureNbt() {
    }

    // Validates retired bed block-entity payloads and returns a copy with their "nbt"
    // removed; the original tag is returned unchanged when there is nothing to strip.
    public static CompoundTag forCatalogValidation(final CompoundTag tag, final Identifier location) {
        final ListTag blocks = tag.getList("blocks").orElse(null);
        final ListTag palette = tag.getList("palette").orElse(null);
        // A tag that lacks either list is returned as is, without any checks.
        if (blocks == null || palette == null) return tag;
        final List<Integer> bedBlocks = new ArrayList<>();
        for (int index = 0; index < blocks.size(); ++index) {
            final CompoundTag block = blocks.getCompound(index).orElse(null);
            if (block == null) continue;
            final CompoundTag nbt = block.getCompound("nbt").orElse(null);
            // A missing id reads as "" and is skipped, so only entries whose id is exactly
            // "minecraft:bed" go through the checks below.
            if (nbt == null || !nbt.getString("id").orElse("").equals("minecraft:bed")) continue;
            // Checked per bed entry, so templates without beds need no DataVersion at all.
            if (!(tag.get("DataVersion") instanceof final IntTag version) || version.value() <= 0)
                throw new CatalogLoadException("Retired bed block-entity tag has no positive authoring version: " + location);
            // The state must be an int index within the palette; with a palette of size 4, only 0
            // to 3 pass.
            if (!(block.get("state") instanceof final IntTag stateId) || stateId.value() < 0 || stateId.value() >= palette.size())
                throw new CatalogLoadException("Retired bed block-entity has invalid palette state: " + location);
            final String stateName = palette.getCompound(stateId.value())
                .orElseThrow(() -> new CatalogLoadException("Retired bed palette state is not a compound: " + location))
                .getString("Name").orElseThrow(() -> new CatalogLoadException("Retired bed palette state has no Name: " + location));
            final Identifier stateIdentifier = Identifier.tryParse(stateName);
            // The palette name must parse as an identifier, be registered, and resolve to a
            // BedBlock.
            if (stateIdentifier == null || !BuiltInRegistries.BLOCK.containsKey(stateIdentifier) || !(BuiltInRegistries.BLOCK.getValue(stateIdentifier) instanceof BedBlock))
                throw new CatalogLoadException("Retired bed block-entity is attached to a non-bed or unknown block: " + stateName + " in " + location);
            // Any key outside this allowed set, e.g. "CustomName", rejects the whole tag.
            if (nbt.entrySet().stream().anyMatch(entry -> !Set.of("id", "x", "y", "z", "keepPacked", "components").contains(entry.getKey())))
                throw new CatalogLoadException("Retired bed tag contains unhandled authored data: " + location);
            // "components" is accepted only as an empty compound; a non-compound value or a
            // compound with entries throws.
            if (nbt.contains("components")
                && (!(nbt.get("components") instanceof final CompoundTag components) || !components.isEmpty()))
                throw new CatalogLoadException("Retired bed tag contains nonempty authored components: " + location);
            bedBlocks.add(index);
        }
        if (bedBlocks.isEmpty()) return tag;
        // The copy keeps the caller's tag untouched; its list order matches the original, so the
        // recorded indexes still point at the same entries, and the orElseThrow calls cannot fail
        // for them.
        final CompoundTag portable = tag.copy();
        final ListTag portableBlocks = portable.getList("blocks").orElseThrow();
        for (final int index : bedBlocks) portableBlocks.getCompound(index).orElseThrow().remove("nbt");
        return portable;
    }
}
