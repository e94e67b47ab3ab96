/*
 * Computes one lowercase hex SHA-256 over the schema name and every worldgen JSON file that the
 * resource manager lists. Each part is length-prefixed, and the files are taken in id order. The
 * same data in any pack order therefore gives the same 64-character root.
 */
package com.ixnovik.cities.natural.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The SHA-256 root of the biome/worldgen data a natural-city world depends on: every JSON file
 * under {@code worldgen/} of the given resources, sorted by id, hashed as id length, id, content
 * length and content.
 */
final class NaturalBiomeCandidateRoot {
    /**
     * Hashed first, so a new schema name changes every root even when the files are unchanged.
     */
    static final String SCHEMA = "dtc-cities:natural-biome-worldgen-root:v1";
    private static final String FOLDER = "worldgen";

    private NaturalBiomeCandidateRoot() {
    }

    static String sha256(MinecraftServer server, HolderLookup.Provider provider, ResourceManager resources) {
        Objects.requireNonNull(resources, "candidate resources");
        Map<Identifier, Resource> found = resources.listResources(FOLDER, id -> id.getPath().endsWith(".json"));
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        put(digest, SCHEMA.getBytes(StandardCharsets.UTF_8));
        // Sorted by id so the root does not depend on pack listing order.
        for (Map.Entry<Identifier, Resource> entry : new TreeMap<>(found).entrySet()) {
            put(digest, entry.getKey().toString().getBytes(StandardCharsets.UTF_8));
            // Reads each file whole. One unreadable file fails the whole root rather than hashing
            // a partial set.
            try (InputStream in = entry.getValue().open()) {
                put(digest, in.readAllBytes());
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable worldgen resource " + entry.getKey(), e);
            }
        }
        // HexFormat.of() prints lowercase, which matches the digest pattern checked elsewhere in
        // the package.
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void put(MessageDigest digest, byte[] bytes) {
        // The length prefix keeps neighbouring parts from running into each other.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }
}
