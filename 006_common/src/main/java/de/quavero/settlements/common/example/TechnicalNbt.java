/*
 * Builds a gzip-compressed NBT structure template by hand with DataOutputStream. It writes a
 * nameless root compound holding DataVersion, size, palette, blocks and an empty entities list.
 * The palette is gathered before writing, so each block can store its palette index as its state.
 * Tag bytes are the NBT type ids held in the constants. DataOutputStream writes big-endian ints
 * and length-prefixed modified UTF-8 strings, the layout NBT uses for names and string values.
 */
package de.quavero.settlements.common.example;

import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Dimensions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** Writes the minimal gzipped structure template (size, palette, blocks, no entities) for the example bundles. */
final class TechnicalNbt {
    /**
     * Written unchanged into the DataVersion tag.
     */
    private static final int DATA_VERSION = 4440;
    private static final int TAG_END = 0;
    private static final int TAG_INT = 3;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;

    private TechnicalNbt() {
    }

    /** Palette entries follow the first use of each block id, blocks follow the map's order. */
    static byte[] structureTemplate(Dimensions size, Map<BlockPosition, String> blocks) {
        // contains and indexOf are linear scans. Example: values stone, dirt, stone give palette
        // [stone, dirt] and states 0, 1, 0.
        List<String> palette = new ArrayList<>();
        for (String block : blocks.values()) {
            if (!palette.contains(block)) {
                palette.add(block);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of the try block flushes its trailer, which is why
        // toByteArray runs only after the block.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(TAG_COMPOUND);
            // The root compound has an empty name.
            out.writeUTF("");
            out.writeByte(TAG_INT);
            out.writeUTF("DataVersion");
            out.writeInt(DATA_VERSION);
            out.writeByte(TAG_LIST);
            out.writeUTF("size");
            // Three ints in the order width, height, depth.
            intList(out, size.width(), size.height(), size.depth());
            out.writeByte(TAG_LIST);
            out.writeUTF("palette");
            // A list header is the element type then the count; each compound element ends with
            // its own TAG_END, because list elements carry no name.
            out.writeByte(TAG_COMPOUND);
            out.writeInt(palette.size());
            for (String name : palette) {
                out.writeByte(TAG_STRING);
                out.writeUTF("Name");
                out.writeUTF(name);
                out.writeByte(TAG_END);
            }
            out.writeByte(TAG_LIST);
            out.writeUTF("blocks");
            out.writeByte(TAG_COMPOUND);
            out.writeInt(blocks.size());
            for (Map.Entry<BlockPosition, String> block : blocks.entrySet()) {
                out.writeByte(TAG_LIST);
                out.writeUTF("pos");
                intList(out, block.getKey().x(), block.getKey().y(), block.getKey().z());
                out.writeByte(TAG_INT);
                out.writeUTF("state");
                // Never -1, because every block value was added to the palette above.
                out.writeInt(palette.indexOf(block.getValue()));
                out.writeByte(TAG_END);
            }
            out.writeByte(TAG_LIST);
            out.writeUTF("entities");
            // An empty list is written with element type TAG_END and length 0.
            out.writeByte(TAG_END);
            out.writeInt(0);
            // Closes the root compound opened at the start.
            out.writeByte(TAG_END);
        } catch (IOException exception) {
            // Wraps the checked exception from the stream API so callers need no throws clause.
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes only the list body (element type, count, values); the caller writes the list tag and
     * name first.
     */
    private static void intList(DataOutputStream out, int... values) throws IOException {
        out.writeByte(TAG_INT);
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }
}
