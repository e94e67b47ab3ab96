/*
 * Turns the bytes of one structure file into a single CompoundTag. It detects gzip from the
 * leading magic bytes, caps the NBT heap at NBT_QUOTA and rejects any data after the frame. Every
 * failure is reported as a CatalogLoadException naming the file.
 */
package com.ixnovik.cities.catalog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

/** Reads the catalog's structure files. */
public final class CatalogLoader {
    /** Largest NBT heap one structure file may take. */
    static final long NBT_QUOTA = 64L * 1024 * 1024;

    private CatalogLoader() {
    }

    /**
     * Reads exactly one NBT frame, gzip-compressed (as structure files are) or raw. Bytes left
     * over after the frame, or a frame that does not parse, fail with the file's location.
     */
    public static CompoundTag readExactNbtFrame(byte[] bytes, Identifier path) {
        // Null and zero-length input are rejected before any stream is opened.
        if (bytes == null || bytes.length == 0) {
            throw new CatalogLoadException("Empty catalog NBT file: " + path);
        }
        // Gzip is recognised by the two bytes 0x1F 0x8B. A single-byte file is always read raw.
        boolean gzip = bytes.length > 1 && (bytes[0] & 0xFF) == 0x1F && (bytes[1] & 0xFF) == 0x8B;
        try (InputStream raw = new ByteArrayInputStream(bytes);
             InputStream in = gzip ? new GZIPInputStream(raw) : raw;
             DataInputStream data = new DataInputStream(in)) {
            // The accounter throws once the tag would exceed the quota, and the catch below wraps
            // that failure.
            CompoundTag tag = NbtIo.read(data, NbtAccounter.create(NBT_QUOTA));
            // For gzip input the check runs on the decompressed stream. Any byte left after the
            // frame fails, while -1 means the frame ended the data.
            if (data.read() != -1) {
                throw new CatalogLoadException("Catalog NBT file has trailing bytes after its frame: " + path);
            }
            return tag;
        } catch (IOException | RuntimeException exception) {
            // Lets this loader's own exceptions through unchanged, so the trailing-bytes message
            // is not replaced by the generic unreadable one.
            if (exception instanceof CatalogLoadException loadException) {
                throw loadException;
            }
            throw new CatalogLoadException("Unreadable catalog NBT file: " + path, exception);
        }
    }
}
