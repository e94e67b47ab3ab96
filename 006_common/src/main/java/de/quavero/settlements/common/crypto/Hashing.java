/*
 * Produces SHA-256 digests of byte arrays and files as lowercase hex, checks strings for that
 * form, and compares a digest against an expected one in constant time. Each call takes a fresh
 * MessageDigest from digest(), because a MessageDigest carries state between update calls. Only
 * the Pattern and the HexFormat are shared between calls.
 */
package de.quavero.settlements.common.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

/** SHA-256 helpers; digests are always 64 lowercase hex characters. */
public final class Hashing {
    /**
     * 32 digest bytes at two hex digits each; uppercase digits fail the match.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");
    private static final HexFormat HEX = HexFormat.of();

    private Hashing() {
    }

    public static String sha256(byte[] bytes) {
        return HEX.formatHex(digest().digest(bytes));
    }

    /** Streams the file, so large files are not loaded whole. */
    public static String sha256(Path file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream input = Files.newInputStream(file)) {
            // Reads in 16 KiB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buffer = new byte[16_384];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
        }
        return HEX.formatHex(digest.digest());
    }

    /** True for exactly 64 lowercase hex digits. */
    public static boolean isSha256(String value) {
        return value != null && SHA_256.matcher(value).matches();
    }

    /** Compares the digest of the bytes with an expected lowercase digest in constant time. */
    public static boolean matches(byte[] bytes, String expectedSha256) {
        // A null array or malformed expected value yields false instead of an exception from
        // parseHex.
        if (bytes == null || !isSha256(expectedSha256)) {
            return false;
        }
        // Compares raw bytes; isEqual takes the same time wherever the arrays differ.
        return MessageDigest.isEqual(digest().digest(bytes), HEX.parseHex(expectedSha256));
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
