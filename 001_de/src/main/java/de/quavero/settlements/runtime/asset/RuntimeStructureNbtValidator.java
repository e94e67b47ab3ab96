/*
 * Checks gzip-compressed structure-template NBT before runtime use, and for the two public
 * decoders returns the decoded tag. Each path decodes under an NbtAccounter byte quota capped by
 * EXTERNAL_NBT_QUOTA, then validateDecoded checks the size against a StructureTemplateNbt summary,
 * the palette entries with their properties, and each block's state index, position and
 * block-entity data. Registry lookups go through RegistryView, normally the shared
 * MinecraftRegistryView. validateDecoded tolerates unregistered ids, so both public decoders
 * afterwards call requireRegisteredExternalIds to demand that every collected id exists.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.nbt.StructureTemplateNbt;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

public final class RuntimeStructureNbtValidator {
    /**
     * Outcome of checking one palette property against a block's state definition;
     * validateProperties rejects the two non-VALID outcomes with distinct messages.
     */
    enum PropertyStatus {
        VALID,
        UNKNOWN_PROPERTY,
        INVALID_VALUE
    }

    /**
     * Registry lookups keyed by raw id strings; the private validate overload accepts any
     * implementation, while the other overloads and the static helpers use MinecraftRegistryView.
     */
    interface RegistryView {
        boolean registeredBlock(String blockId);

        PropertyStatus propertyStatus(String blockId, String property, String value);

        boolean registeredBlockEntity(String typeId);

        boolean blockEntitySupports(String blockEntityTypeId, String blockId);
    }

    /**
     * Validated size plus the distinct palette block ids and block-entity type ids a template
     * uses, both held as unmodifiable copies.
     */
    record Dimensions(int width, int height, int depth, Set<String> paletteBlockIds,
            Set<String> blockEntityTypeIds) {
    }

    /**
     * Holder class, so the shared view is created by JVM class initialisation on first use rather
     * than when the validator class loads.
     */
    private static final class MinecraftRegistryHolder {
        private static final RegistryView INSTANCE = new MinecraftRegistryView();
    }

    private static final class MinecraftRegistryView implements RegistryView {
        @Override
        public boolean registeredBlock(String raw) {
            return block(raw) != null;
        }

        /**
         * An unregistered block also reports UNKNOWN_PROPERTY, but validateProperties only asks
         * about registered blocks; a known property whose value string its own parser rejects
         * gives INVALID_VALUE.
         */
        @Override
        public PropertyStatus propertyStatus(String block, String property, String value) {
            var materialized = block(block);
            if (materialized == null)
                return PropertyStatus.UNKNOWN_PROPERTY;
            var stateProperty = materialized.getStateDefinition().getProperty(property);
            if (stateProperty == null)
                return PropertyStatus.UNKNOWN_PROPERTY;
            return stateProperty.getValue(value).isPresent() ? PropertyStatus.VALID : PropertyStatus.INVALID_VALUE;
        }

        @Override
        public boolean registeredBlockEntity(String raw) {
            var id = Identifier.tryParse(raw);
            return id != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(id).isPresent();
        }

        /**
         * Compatibility is judged on the block's default state only; an unparseable or
         * unregistered id on either side yields false.
         */
        @Override
        public boolean blockEntitySupports(String raw, String block) {
            var typeId = Identifier.tryParse(raw);
            var type = typeId == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(typeId).orElse(null);
            var materialized = block(block);
            return type != null && materialized != null && type.isValid(materialized.defaultBlockState());
        }

        /**
         * Returns null instead of throwing for an unparseable or unregistered id.
         */
        private static net.minecraft.world.level.block.Block block(String raw) {
            var id = Identifier.tryParse(raw);
            return id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        }
    }

    /** Server-external mission reset image. */
    public static CompoundTag decodeExternal(byte[] gzip) throws java.io.IOException {
        // Runs the full validation against the game registries with the largest allowed quota and
        // no empty-template allowance, then requires every collected id to be registered; only
        // after that are the bytes decoded again and the tag returned.
        var dimensions = validate(gzip,
                Identifier.fromNamespaceAndPath("b7_settlements", "external_mission_reset"),
                StructureTemplateNbt.inspect(gzip),
                104_857_600L);
        requireRegisteredExternalIds(dimensions);
        return NbtIo.readCompressed(
                new ByteArrayInputStream(gzip),
                NbtAccounter.create(104_857_600L));
    }

    /**
     * Matched against the parsed palette Name, with its namespace.
     */
    private static final Set<String> FORBIDDEN_BLOCKS = Set.of(
            "minecraft:command_block",
            "minecraft:chain_command_block",
            "minecraft:repeating_command_block",
            "minecraft:structure_block",
            "minecraft:jigsaw");
    /**
     * Upper bound for any caller-supplied quota and the quota both public decoders use.
     */
    private static final long EXTERNAL_NBT_QUOTA = 104_857_600L;

    private RuntimeStructureNbtValidator() {
    }

    static Dimensions validate(byte[] gzip, Identifier assetId) throws java.io.IOException {
        return validate(gzip, assetId, MinecraftRegistryHolder.INSTANCE);
    }

    /**
     * The summary is inspected from the same bytes so the decoded size can be cross-checked
     * against it.
     */
    static Dimensions validate(byte[] gzip, Identifier assetId, RegistryView registry)
            throws java.io.IOException {
        var summary = StructureTemplateNbt.inspect(gzip);
        return validate(gzip, assetId, registry, summary, 104_857_600L);
    }

    static Dimensions validate(byte[] gzip, Identifier assetId, StructureTemplateNbt.Summary summary,
            long nbtQuotaBytes) throws java.io.IOException {
        return validate(gzip, assetId, MinecraftRegistryHolder.INSTANCE, summary, nbtQuotaBytes);
    }

    /**
     * The quota must lie in 1..EXTERNAL_NBT_QUOTA, so 0 or EXTERNAL_NBT_QUOTA + 1 is rejected
     * before any decoding; these paths never allow an empty template.
     */
    private static Dimensions validate(byte[] gzip, Identifier assetId, RegistryView registry,
            StructureTemplateNbt.Summary summary, long nbtQuotaBytes) throws java.io.IOException {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(summary, "summary");
        if (nbtQuotaBytes < 1 || nbtQuotaBytes > EXTERNAL_NBT_QUOTA)
            throw new IllegalArgumentException("NBT quota outside runtime safety bounds");
        // NbtAccounter makes decoding fail once the accounted size exceeds the quota, bounding
        // memory use.
        var tag = NbtIo.readCompressed(new ByteArrayInputStream(gzip), NbtAccounter.create(nbtQuotaBytes));
        return validateDecoded(tag, assetId, registry, summary, false);
    }

    /**
     * Validates an already decoded template; allowEmpty lets a tag whose palette and blocks are
     * both empty return early with empty id sets, but only after its size has passed.
     */
    private static Dimensions validateDecoded(CompoundTag tag, Identifier assetId, RegistryView registry,
            StructureTemplateNbt.Summary summary, boolean allowEmpty) throws java.io.IOException {
        var size = tag.getListOrEmpty("size");
        // Missing entries read as 0, so a size list that is absent, not exactly three long, or
        // holds a non-positive value is rejected; for example [4, 0, 3] fails.
        if (size.size() != 3 || size.getIntOr(0, 0) <= 0 || size.getIntOr(1, 0) <= 0
                || size.getIntOr(2, 0) <= 0)
            throw new java.io.IOException(assetId + " has an invalid structure size");
        int width = size.getIntOr(0, 0);
        int height = size.getIntOr(1, 0);
        int depth = size.getIntOr(2, 0);
        // Guards against the summary and the decoded tag describing different structures.
        if (width != summary.dimensions().width()
                || height != summary.dimensions().height()
                || depth != summary.dimensions().depth())
            throw new java.io.IOException(assetId + " summary and decoded dimensions disagree");
        var palette = tag.getListOrEmpty("palette");
        var blocks = tag.getListOrEmpty("blocks");
        if (allowEmpty && palette.isEmpty() && blocks.isEmpty())
            return new Dimensions(width, height, depth, Set.of(), Set.of());
        // One empty list without the other is always rejected, even with allowEmpty set.
        if (palette.isEmpty() || blocks.isEmpty())
            throw new java.io.IOException(assetId + " must have a non-empty palette and block list");
        var paletteBlocks = new LinkedHashSet<String>();
        // paletteIds and registeredPaletteBlocks stay indexed like the palette, so block entries
        // can later look up their block and its registration by state index; paletteBlocks only
        // keeps distinct ids.
        var paletteIds = new java.util.ArrayList<String>(palette.size());
        var registeredPaletteBlocks = new java.util.ArrayList<Boolean>(palette.size());
        for (int index = 0; index < palette.size(); index++) {
            var paletteEntry = palette.getCompoundOrEmpty(index);
            var blockId = paletteEntry.getStringOr("Name", "");
            var parsed = Identifier.tryParse(blockId);
            if (parsed == null)
                throw new java.io.IOException(assetId + " has invalid palette block ID " + blockId);
            // Any namespace containing studio is rejected along with the listed blocks; an
            // unqualified Name such as jigsaw parses into the minecraft namespace and therefore
            // also matches.
            if (parsed.getNamespace().contains("studio") || FORBIDDEN_BLOCKS.contains(parsed.toString()))
                throw new java.io.IOException(assetId + " contains forbidden runtime block " + blockId);
            paletteBlocks.add(blockId);
            paletteIds.add(blockId);
            // Unregistered blocks pass here and skip property checks; both public decoders reject
            // them later through requireRegisteredExternalIds.
            boolean registeredBlock = registry.registeredBlock(blockId);
            registeredPaletteBlocks.add(registeredBlock);
            validateProperties(assetId, index, paletteEntry, blockId, registeredBlock, registry);
        }
        var blockEntityTypes = new LinkedHashSet<String>();
        for (int index = 0; index < blocks.size(); index++) {
            var block = blocks.getCompoundOrEmpty(index);
            // Missing state or coordinates default to -1, which always fails the range checks
            // below. Each coordinate must lie in 0..size-1, so with width 4, x = 3 passes and x =
            // 4 fails.
            int paletteIndex = block.getIntOr("state", -1);
            var position = block.getListOrEmpty("pos");
            if (paletteIndex < 0 || paletteIndex >= palette.size() || position.size() != 3
                    || !inside(position.getIntOr(0, -1), width)
                    || !inside(position.getIntOr(1, -1), height)
                    || !inside(position.getIntOr(2, -1), depth))
                throw new java.io.IOException(assetId + " has invalid block entry " + index);
            // Block-entity data is optional; when present its id must be a parseable string, and
            // it is recorded even if that type is unregistered.
            var nestedOptional = block.getCompound("nbt");
            if (nestedOptional.isPresent()) {
                var idOptional = nestedOptional.get().getString("id");
                if (idOptional.isEmpty())
                    throw new java.io.IOException(assetId + " has invalid block entity ID at block " + index);
                var typeId = idOptional.get();
                if (Identifier.tryParse(typeId) == null)
                    throw new java.io.IOException(assetId + " has invalid block entity ID " + typeId);
                blockEntityTypes.add(typeId);
                // Compatibility is checked only when both the block-entity type and the palette
                // block are registered, since the check needs both from the registry.
                if (registry.registeredBlockEntity(typeId)
                        && Boolean.TRUE.equals(registeredPaletteBlocks.get(paletteIndex))
                        && !registry.blockEntitySupports(typeId, paletteIds.get(paletteIndex)))
                    throw new java.io.IOException(assetId + " places block entity " + typeId
                            + " on incompatible block " + paletteIds.get(paletteIndex)
                            + " at block " + index);
            }
        }
        // Copies the insertion-ordered sets into unmodifiable sets for the result.
        return new Dimensions(width, height, depth, Set.copyOf(paletteBlocks), Set.copyOf(blockEntityTypes));
    }

    private static boolean inside(int value, int size) {
        return value >= 0 && value < size;
    }

    /**
     * Passes the expected dimensions to the summary inspection, repairs block-entity data in the
     * decoded tag in place, then validates the repaired tag.
     */
    public static CompoundTag decodeCitiesExternal(byte[] gzip, int expectedWidth,
            int expectedHeight, int expectedDepth) throws java.io.IOException {
        var summary = StructureTemplateNbt.inspectCitiesPart(gzip, expectedWidth,
                expectedHeight, expectedDepth);
        var tag = NbtIo.readCompressed(new ByteArrayInputStream(gzip),
                NbtAccounter.create(EXTERNAL_NBT_QUOTA));
        var palette = tag.getListOrEmpty("palette");
        var blocks = tag.getListOrEmpty("blocks");
        // Computed once: true when the game has no minecraft:bed block-entity type registered.
        boolean bedDowngrade = !registeredBlockEntity("minecraft:bed");
        for (int index = 0; index < blocks.size(); index++) {
            var block = blocks.getCompoundOrEmpty(index);
            var nestedOptional = block.getCompound("nbt");
            if (nestedOptional.isEmpty())
                continue;
            var nested = nestedOptional.get();
            // Coordinate-only bed entity data is dropped when beds have no registered block entity type.
            if (bedDowngrade && "minecraft:bed".equals(nested.getStringOr("id", ""))
                    && nested.keySet().stream().allMatch(BED_COORDINATE_KEYS::contains)) {
                // The palette Name must be a registered minecraft-namespace block that is a
                // BedBlock but not an EntityBlock before the data is removed; otherwise the entry
                // falls through to the coordinate rewrite.
                var stateId = Identifier.tryParse(
                        palette.getCompoundOrEmpty(block.getIntOr("state", -1)).getStringOr("Name", ""));
                var state = stateId == null || !"minecraft".equals(stateId.getNamespace())
                        ? null
                        : BuiltInRegistries.BLOCK.getOptional(stateId).orElse(null);
                if (state instanceof net.minecraft.world.level.block.BedBlock
                        && !(state instanceof net.minecraft.world.level.block.EntityBlock)) {
                    // Removing nbt also skips the rewrite below and keeps this bed out of the
                    // collected block-entity ids.
                    block.remove("nbt");
                    continue;
                }
            }
            // Stored block entity coordinates are replaced by the template-relative block position.
            if (nested.contains("x")) {
                // Only x is tested; y and z are then overwritten unconditionally. A missing pos
                // writes -1 for each, and validateDecoded then rejects that entry for its
                // position.
                var position = block.getListOrEmpty("pos");
                nested.putInt("x", position.getIntOr(0, -1));
                nested.putInt("y", position.getIntOr(1, -1));
                nested.putInt("z", position.getIntOr(2, -1));
            }
        }
        // An empty template is accepted only when both lists are empty; the size check against the
        // summary still applies.
        var dimensions = validateDecoded(tag,
                Identifier.fromNamespaceAndPath("b7_settlements", "external_mission_reset"),
                MinecraftRegistryHolder.INSTANCE, summary,
                palette.isEmpty() && blocks.isEmpty());
        requireRegisteredExternalIds(dimensions);
        // The returned tag carries the bed removals and coordinate rewrites, not the data exactly
        // as given.
        return tag;
    }

    /**
     * Stricter than validateDecoded: any id missing from the game's registries fails, even after
     * structural validation passed.
     */
    private static void requireRegisteredExternalIds(Dimensions dimensions) throws java.io.IOException {
        for (String blockId : dimensions.paletteBlockIds())
            if (!registeredBlock(blockId))
                throw new java.io.IOException("Missing external template block: " + blockId);
        for (String blockEntityId : dimensions.blockEntityTypeIds())
            if (!registeredBlockEntity(blockEntityId))
                throw new java.io.IOException(
                        "Missing external template block entity: " + blockEntityId);
    }

    /**
     * Absent Properties means nothing to check.
     */
    private static void validateProperties(Identifier assetId, int paletteIndex,
            CompoundTag entry, String blockId, boolean registeredBlock, RegistryView registry)
            throws java.io.IOException {
        var propertiesOptional = entry.getCompound("Properties");
        if (propertiesOptional.isEmpty())
            return;
        var properties = propertiesOptional.get();
        for (String property : properties.keySet()) {
            // Every property value must be a string tag, whether the block is registered or not.
            var value = properties.getString(property).orElseThrow(
                    () -> new java.io.IOException(assetId + " property " + property
                            + " must be a string at palette index " + paletteIndex));
            // Values for unregistered blocks are not checked against any state definition.
            if (registeredBlock) {
                var status = registry.propertyStatus(blockId, property, value);
                if (status == PropertyStatus.UNKNOWN_PROPERTY)
                    throw new java.io.IOException(assetId + " has unknown property "
                            + property + " for palette block " + blockId
                            + " at index " + paletteIndex);
                if (status == PropertyStatus.INVALID_VALUE)
                    throw new java.io.IOException(assetId + " has invalid value " + value
                            + " for property " + property + " at palette index "
                            + paletteIndex);
            }
        }
    }

    /**
     * Static shortcuts to the shared MinecraftRegistryView, used by the public decoders.
     */
    static boolean registeredBlock(String raw) {
        return MinecraftRegistryHolder.INSTANCE.registeredBlock(raw);
    }

    static boolean registeredBlockEntity(String raw) {
        return MinecraftRegistryHolder.INSTANCE.registeredBlockEntity(raw);
    }

    /**
     * The only keys bed data may have to be dropped; any other key keeps the nbt.
     */
    private static final Set<String> BED_COORDINATE_KEYS = Set.of("id", "x", "y", "z");
}
