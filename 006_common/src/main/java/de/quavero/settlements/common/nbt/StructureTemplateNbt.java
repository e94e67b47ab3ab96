/*
 * Decompresses a gzip structure template under a size cap, parses its NBT into plain Java values
 * and checks the root compound before reducing it to a Summary. Data flows from inspect through
 * gunzip, the recursive Parser and summarize, and summarize calls validateBlockEntityPosition for
 * each block that carries nbt. The two public entry points differ only in the part offset they
 * pass. Without an offset, an empty palette is always rejected and block-entity coordinates must
 * equal the block position. With one, a palette and block list that are both empty are accepted,
 * and coordinates may also equal the block position plus the offset. Every failure, including
 * truncation and size overflow, surfaces as an IOException.
 */
package de.quavero.settlements.common.nbt;

import de.quavero.settlements.common.model.Geometry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Strict, bounded parser for Minecraft structure templates.
 *
 * <p>Only the protocol fields required by DTC validation and part placement are retained. Entities are forbidden
 * because runtime worldgen never places template entities.</p>
 */
public final class StructureTemplateNbt {

    /**
     * Cap on decompressed bytes: 128 * 1024 * 1024 = 134,217,728. gunzip checks it before each
     * chunk is appended to the output.
     */
    private static final int MAX_UNCOMPRESSED_BYTES = 128 * 1024 * 1024;
    /**
     * Bound on any declared list or array length, checked before the array or list is allocated.
     * At the limit, a long array allocates 4,000,000 * 8 = 32,000,000 bytes.
     */
    private static final int MAX_COLLECTION_LENGTH = 4_000_000;
    /**
     * Only list and compound payloads raise the depth, and readPayload rejects a call whose depth
     * is above 64. The root compound's entries are read at depth 1.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * Palette names listed here, or in the dtc_settlement_studio namespace, are not rejected. They
     * are collected into Summary.forbiddenRuntimeBlocks for the caller to act on.
     */
    private static final Set<String> FORBIDDEN_RUNTIME_BLOCKS = Set.of(
        "minecraft:command_block",
        "minecraft:chain_command_block",
        "minecraft:repeating_command_block",
        "minecraft:structure_block",
        "minecraft:jigsaw"
    );
    /**
     * Block-entity ids listed here cause the whole template to be rejected, unlike the palette set
     * above.
     */
    private static final Set<String> FORBIDDEN_RUNTIME_BLOCK_ENTITIES = Set.of(
        "minecraft:command_block",
        "minecraft:structure_block",
        "minecraft:jigsaw"
    );

    private StructureTemplateNbt() {
    }

    /**
     * Standalone template: passes a null offset, so only exact block-local block-entity
     * coordinates are accepted.
     */
    public static Summary inspect(byte[] compressed) throws IOException {
        return inspect(compressed, null);
    }

    /**
     * Part variant: block-entity coordinates may also equal the block position shifted by
     * (offsetX, offsetY, offsetZ), and an empty palette is tolerated when blocks is empty too.
     */
    public static Summary inspectCitiesPart(byte[] compressed, int offsetX, int offsetY, int offsetZ) throws IOException {
        return inspect(compressed, new PartOffset(offsetX, offsetY, offsetZ));
    }

    private static Summary inspect(byte[] compressed, PartOffset relativePartOffset) throws IOException {
        if (compressed == null || compressed.length == 0) {
            throw new IOException("structure NBT is empty");
        }
        // The whole payload is inflated into memory first, so the parser reads from a byte array
        // and the size cap applies before any parsing starts.
        byte[] bytes = gunzip(compressed);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The stream opens with the root tag type byte, then the root name. Only type 10 is
            // accepted, which the message calls a compound.
            int rootType = in.readUnsignedByte();
            if (rootType != 10) {
                throw new IOException("structure NBT root must be a compound");
            }
            // The root name is read only to advance the stream. Its value is discarded.
            in.readUTF();
            Object root = new Parser(in).readPayload(rootType, 0);
            // For a ByteArrayInputStream, available() is exactly the count of unread bytes, so any
            // byte after the root compound's end tag is rejected.
            if (in.available() != 0) {
                throw new IOException("structure NBT contains trailing data");
            }
            return summarize(compound(root, "root"), relativePartOffset);
        } catch (EOFException exception) {
            throw new IOException("truncated structure NBT", exception);
        }
    }

    private static byte[] gunzip(byte[] compressed) throws IOException {
        // Initial capacity is a hint only, min(compressed length, 1 MiB). The stream grows as
        // needed up to the size cap.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(compressed.length, 1_048_576));
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buffer = new byte[16_384];
            int total = 0;
            for (int read; (read = gzip.read(buffer)) >= 0; ) {
                // A zero-length read is skipped without counting or writing; only -1 ends the
                // loop.
                if (read == 0) {
                    continue;
                }
                // The running total is checked before the write, so out never holds more than
                // MAX_UNCOMPRESSED_BYTES.
                total = Math.addExact(total, read);
                if (total > MAX_UNCOMPRESSED_BYTES) {
                    throw new IOException("structure NBT exceeds uncompressed size limit");
                }
                out.write(buffer, 0, read);
            }
        } catch (ArithmeticException exception) {
            throw new IOException("structure NBT size overflow", exception);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> compound(Object value, String path) throws IOException {
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        throw new IOException(path + " must be a compound tag");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value, String path) throws IOException {
        if (value instanceof List<?> list) {
            return (List<Object>) list;
        }
        throw new IOException(path + " must be a list tag");
    }

    /**
     * Only a boxed Integer, which comes from an int tag, passes. A byte, short or long tag holding
     * the same number is rejected.
     */
    private static int integer(Object value, String path) throws IOException {
        if (value instanceof Integer number) {
            return number;
        }
        throw new IOException(path + " must be an int tag");
    }

    private static Summary summarize(Map<String, Object> root, PartOffset relativePartOffset) throws IOException {
        // A missing key yields null from get, which fails the instanceof check, so a missing field
        // is reported the same way as a wrong type.
        int dataVersion = integer(root.get("DataVersion"), "DataVersion");
        if (dataVersion <= 0) {
            throw new IOException("DataVersion must be positive");
        }
        List<Object> sizeValues = list(root.get("size"), "size");
        if (sizeValues.size() != 3) {
            throw new IOException("size must contain exactly three integers");
        }
        final Geometry.Dimensions dimensions;
        // Any IllegalArgumentException thrown while constructing Geometry.Dimensions is reported
        // as a non-positive structure size.
        try {
            dimensions = new Geometry.Dimensions(
                integer(sizeValues.get(0), "size[0]"),
                integer(sizeValues.get(1), "size[1]"),
                integer(sizeValues.get(2), "size[2]"));
        } catch (IllegalArgumentException exception) {
            throw new IOException("structure size must be positive", exception);
        }
        List<Object> paletteValues = list(root.get("palette"), "palette");
        // Examples: no offset and an empty palette always fails. With an offset, an empty palette
        // passes only if blocks is an empty list. In that branch, blocks must still be a list tag.
        if (paletteValues.isEmpty() && (relativePartOffset == null || !list(root.get("blocks"), "blocks").isEmpty())) {
            throw new IOException("palette must not be empty");
        }
        List<String> palette = new ArrayList<>(paletteValues.size());
        Set<String> forbidden = new HashSet<>();
        for (int i = 0; i < paletteValues.size(); i++) {
            Map<String, Object> state = compound(paletteValues.get(i), "palette[" + i + "]");
            Object nameValue = state.get("Name");
            // Name must be namespace:path in lowercase. For example, minecraft:oak_planks passes,
            // while stone (no namespace) or Minecraft:Stone fails.
            if (!(nameValue instanceof String name) || !name.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IOException("palette state has invalid Name at index " + i);
            }
            palette.add(name);
            // The HashSet removes duplicate names, and the result is sorted when the Summary is
            // built.
            if (FORBIDDEN_RUNTIME_BLOCKS.contains(name) || name.startsWith("dtc_settlement_studio:")) {
                forbidden.add(name);
            }
            // Properties is optional; if present, only its type is checked, not its contents.
            Object properties = state.get("Properties");
            if (properties != null && !(properties instanceof Map<?, ?>)) {
                throw new IOException("palette Properties must be a compound at index " + i);
            }
        }
        List<Object> blocks = list(root.get("blocks"), "blocks");
        // Positions are keyed as "x,y,z" strings, so two entries at the same cell are rejected
        // even when they use different states.
        Set<String> seen = new HashSet<>();
        int blockEntities = 0;
        for (int i = 0; i < blocks.size(); i++) {
            Map<String, Object> block = compound(blocks.get(i), "blocks[" + i + "]");
            List<Object> pos = list(block.get("pos"), "blocks[" + i + "].pos");
            if (pos.size() != 3) {
                throw new IOException("block position must have three integers at index " + i);
            }
            int x = integer(pos.get(0), "block x");
            int y = integer(pos.get(1), "block y");
            int z = integer(pos.get(2), "block z");
            // Each coordinate must lie in [0, size). For example, with width 4, x = 3 is accepted
            // and x = 4 is rejected.
            if (x < 0 || y < 0 || z < 0 || x >= dimensions.width()
                || y >= dimensions.height() || z >= dimensions.depth()) {
                throw new IOException("block position is outside structure size at index " + i);
            }
            if (!seen.add(x + "," + y + "," + z)) {
                throw new IOException("duplicate block position at index " + i);
            }
            int state = integer(block.get("state"), "blocks[" + i + "].state");
            // A state must index into the parsed palette. With an empty palette every block fails
            // here, which keeps the empty-palette allowance limited to empty parts.
            if (state < 0 || state >= palette.size()) {
                throw new IOException("block palette index is out of range at index " + i);
            }
            Object nbt = block.get("nbt");
            if (nbt != null) {
                Map<String, Object> blockEntity = compound(nbt, "blocks[" + i + "].nbt");
                Object id = blockEntity.get("id");
                // Block-entity ids use the same namespace:path pattern as palette names.
                if (!(id instanceof String blockEntityId) || !blockEntityId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                    throw new IOException("block entity requires a canonical resource id at index " + i);
                }
                if (FORBIDDEN_RUNTIME_BLOCK_ENTITIES.contains(blockEntityId)) {
                    throw new IOException("forbidden runtime block entity " + blockEntityId + " at index " + i);
                }
                validateBlockEntityPosition(blockEntity, i, x, y, z, relativePartOffset);
                // A block entity is counted only after its id and position checks pass.
                blockEntities++;
            }
        }
        // entities must be present, must be a list, and must be empty; a missing key fails inside
        // list().
        if (!list(root.get("entities"), "entities").isEmpty()) {
            throw new IOException("entities must be empty; runtime worldgen never places template entities");
        }
        // Palette order is kept and matches the block state indices. blockCount is the raw blocks
        // list size.
        return new Summary(dataVersion, dimensions, List.copyOf(palette), blocks.size(), blockEntities,
            forbidden.stream().sorted().toList());
    }

    private static void validateBlockEntityPosition(Map<String, Object> blockEntity, int blockIndex, int x, int y, int z,
        PartOffset relativePartOffset) throws IOException {
        boolean hasX = blockEntity.containsKey("x");
        boolean hasY = blockEntity.containsKey("y");
        boolean hasZ = blockEntity.containsKey("z");
        if (!hasX && !hasY && !hasZ) {
            return;
        }
        if (!hasX || !hasY || !hasZ) {
            throw new IOException("block entity coordinates must contain x, y and z together at index " + blockIndex);
        }
        int entityX = integer(blockEntity.get("x"), "blocks[" + blockIndex + "].nbt.x");
        int entityY = integer(blockEntity.get("y"), "blocks[" + blockIndex + "].nbt.y");
        int entityZ = integer(blockEntity.get("z"), "blocks[" + blockIndex + "].nbt.z");
        if (entityX == x && entityY == y && entityZ == z) {
            return;
        }
        // The sums are computed in long so a large offset cannot wrap around into a match. For
        // example, block (1,2,3) with offset (16,0,32) accepts entity coordinates (17,2,35).
        if (relativePartOffset != null
            && entityX == (long) x + relativePartOffset.x()
            && entityY == (long) y + relativePartOffset.y()
            && entityZ == (long) z + relativePartOffset.z()) {
            return;
        }
        throw new IOException("block entity coordinates do not match block position at index " + blockIndex);
    }

    /**
     * Created only by inspectCitiesPart; inspect passes null to mean no offset.
     */
    private record PartOffset(int x, int y, int z) {
    }

    public record Summary(
        int dataVersion,
        Geometry.Dimensions dimensions,
        List<String> palette,
        int blockCount,
        int blockEntityCount,
        List<String> forbiddenRuntimeBlocks
    ) {
    }

    /**
     * Recursive reader for NBT payloads over one shared stream. Tags 1 to 6 become boxed Byte,
     * Short, Integer, Long, Float and Double, tag 8 becomes a String, 7, 11 and 12 become
     * primitive arrays, 9 becomes an ArrayList and 10 becomes a TreeMap.
     */
    private static final class Parser {

        private final DataInputStream input;

        private Parser(DataInputStream input) {
            this.input = input;
        }

        private Object readPayload(int tag, int depth) throws IOException {
            // Checked on every payload, including scalars, but only the list and compound cases
            // pass on a raised depth.
            if (depth > MAX_DEPTH) {
                throw new IOException("NBT nesting exceeds limit");
            }
            return switch (tag) {
                case 1 -> input.readByte();
                case 2 -> input.readShort();
                case 3 -> input.readInt();
                case 4 -> input.readLong();
                case 5 -> input.readFloat();
                case 6 -> input.readDouble();
                case 7 -> readByteArray();
                case 8 -> input.readUTF();
                case 9 -> readList(depth + 1);
                case 10 -> readCompound(depth + 1);
                case 11 -> readIntArray();
                case 12 -> readLongArray();
                default -> throw new IOException("unsupported NBT tag type: " + tag);
            };
        }

        private Map<String, Object> readCompound(int depth) throws IOException {
            Map<String, Object> result = new TreeMap<>();
            // Entries run until tag 0. Each entry is a type byte, a name, then a payload at the
            // same depth as its siblings.
            for (int tag = input.readUnsignedByte(); tag != 0; tag = input.readUnsignedByte()) {
                String name = input.readUTF();
                Object value = readPayload(tag, depth);
                // No payload is ever null, so putIfAbsent returns non-null only for a repeated
                // key, which is rejected.
                if (result.putIfAbsent(name, value) != null) {
                    throw new IOException("duplicate NBT compound key: " + name);
                }
            }
            return result;
        }

        private List<Object> readList(int depth) throws IOException {
            // A list stores one element tag and a length. Every element is read with that tag.
            int elementTag = input.readUnsignedByte();
            int length = length(input.readInt());
            // Tag 0 is accepted only as the element type of an empty list.
            if (elementTag == 0 && length != 0) {
                throw new IOException("non-empty NBT list cannot use TAG_End");
            }
            // The length is already bounded by length(), so this preallocation is capped.
            List<Object> result = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                result.add(readPayload(elementTag, depth));
            }
            return result;
        }

        private byte[] readByteArray() throws IOException {
            byte[] result = new byte[length(input.readInt())];
            // readFully throws EOFException if fewer bytes remain than the declared length.
            input.readFully(result);
            return result;
        }

        private int[] readIntArray() throws IOException {
            int[] result = new int[length(input.readInt())];
            for (int index = 0; index < result.length; index++) {
                result[index] = input.readInt();
            }
            return result;
        }

        private long[] readLongArray() throws IOException {
            long[] result = new long[length(input.readInt())];
            for (int index = 0; index < result.length; index++) {
                result[index] = input.readLong();
            }
            return result;
        }

        private static int length(int value) throws IOException {
            // Negative lengths are rejected, as are lengths above MAX_COLLECTION_LENGTH, before
            // any allocation uses them.
            if (value < 0 || value > MAX_COLLECTION_LENGTH) {
                throw new IOException("NBT collection length exceeds limit: " + value);
            }
            return value;
        }
    }
}
