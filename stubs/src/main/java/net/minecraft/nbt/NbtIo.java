// Stand-in for the game's class (see README: stubs/): reads and writes binary NBT (optionally gzip-compressed).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    /**
     * This overload leaves the decompressing wrappers, and so the caller's stream, open; the
     * game's version reads inside try-with-resources and closes them.
     */
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        write(tag, data);
        data.flush();
        data.close();
    }

    /** A named root tag: type byte, (empty) name, payload; the root must be a compound. */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        Tag tag = readPayload(input, type, accounter);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    /** An unnamed tag: type byte and payload. */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            tag.write(output);
        }
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(input, type, accounter);
    }

    static Tag readPayload(DataInput input, byte type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accounter.accountBytes(9);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accounter.accountBytes(10);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accounter.accountBytes(12);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(16);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(12);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(16);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int length = input.readInt();
                checkLength(length);
                accounter.accountBytes(24L + length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                accounter.accountBytes(36);
                String value = input.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_LIST:
                return readList(input, accounter);
            case Tag.TAG_COMPOUND:
                return readCompound(input, accounter);
            case Tag.TAG_INT_ARRAY: {
                int length = input.readInt();
                checkLength(length);
                accounter.accountBytes(24L + 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = input.readInt();
                checkLength(length);
                accounter.accountBytes(24L + 8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static void checkLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Negative array length " + length);
        }
    }

    private static ListTag readList(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(37);
        accounter.pushDepth();
        try {
            byte elementType = input.readByte();
            int length = input.readInt();
            if (elementType == Tag.TAG_END && length > 0) {
                throw new IOException("Missing type on ListTag");
            }
            checkLength(length);
            accounter.accountBytes(4L * length);
            List<Tag> elements = new ArrayList<>(Math.min(length, 512));
            for (int i = 0; i < length; i++) {
                Tag element = readPayload(input, elementType, accounter);
                elements.add(element instanceof CompoundTag compound ? ListTag.unwrap(compound) : element);
            }
            return new ListTag(elements);
        } finally {
            accounter.popDepth();
        }
    }

    private static CompoundTag readCompound(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(48);
        accounter.pushDepth();
        try {
            CompoundTag compound = new CompoundTag();
            byte type;
            while ((type = input.readByte()) != Tag.TAG_END) {
                String key = input.readUTF();
                accounter.accountBytes(28L + 2L * key.length());
                Tag tag = readPayload(input, type, accounter);
                if (compound.put(key, tag) == null) {
                    accounter.accountBytes(36);
                }
            }
            return compound;
        } finally {
            accounter.popDepth();
        }
    }
}
