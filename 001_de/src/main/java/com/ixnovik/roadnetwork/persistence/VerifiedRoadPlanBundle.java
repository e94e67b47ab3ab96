/*
 * Holds a road plan whose manifest, chunk archive and material palette agree with a preflight
 * root. The constructor throws when the recomputed root differs, so every instance has passed that
 * check. Each part derives its own root by hashing a canonical text with a fixed prefix, and the
 * preflight root hashes those three roots together. The static sha256 helper also serves state,
 * marker and column roots.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A committed road plan whose parts have been checked against each other: the manifest names the
 * world, the chunk archive holds one slice per chunk, the palette maps write roles to blocks, and the
 * preflight binds the three by their root hashes.
 */
public record VerifiedRoadPlanBundle(
        Manifest manifest,
        ChunkArchive chunkArchive,
        MaterialPalette materialPalette,
        ArchivePreflight archivePreflight
) {
    public VerifiedRoadPlanBundle {
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(chunkArchive, "chunkArchive");
        Objects.requireNonNull(materialPalette, "materialPalette");
        Objects.requireNonNull(archivePreflight, "archivePreflight");
        // Only the combined root is checked here; per-slice roots are checked later through
        // matchesSlice.
        if (!archivePreflight.matches(manifest, chunkArchive, materialPalette)) {
            throw new IllegalArgumentException("ROAD_PLAN_BUNDLE_PREFLIGHT_MISMATCH");
        }
    }

    public record Manifest(long worldSeed, String dimension, String worldIdentityRootSha256) {
        public Manifest {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(worldIdentityRootSha256, "worldIdentityRootSha256");
        }

        public String rootSha256() {
            return sha256("manifest|" + worldSeed + '|' + dimension + '|' + worldIdentityRootSha256);
        }
    }

    public record ChunkArchive(Map<ChunkKey, PreparedChunkSlice> slices) {
        public ChunkArchive {
            slices = Map.copyOf(slices);
            slices.forEach((key, slice) -> {
                // Each key must equal its slice's own chunk, so a slice can never be filed under
                // another chunk.
                if (!key.equals(slice.chunk())) {
                    throw new IllegalArgumentException("ROAD_PLAN_ARCHIVE_KEY_MISMATCH");
                }
            });
        }

        public Optional<PreparedChunkSlice> slice(ChunkKey chunk) {
            return Optional.ofNullable(slices.get(chunk));
        }

        /** Slice roots in chunk order, so the plan root does not depend on map order. */
        public String planRootSha256() {
            StringBuilder canonical = new StringBuilder("archive");
            TreeMap<String, String> ordered = new TreeMap<>();
            // Keys become "x,z" text and sort as strings, not numbers. Chunks (2,5) and (10,2)
            // with slice roots r2 and r1 give "archive|10,2=r1|2,5=r2".
            slices.forEach((key, slice) -> ordered.put(key.x() + "," + key.z(), slice.rootSha256()));
            ordered.forEach((key, root) -> canonical.append('|').append(key).append('=').append(root));
            return sha256(canonical.toString());
        }
    }

    /** Block id per write role; roles without an entry fall back to the default material. */
    public record MaterialPalette(Map<PreparedBlockWrite.MaterialRole, String> materials, String defaultMaterial) {
        public MaterialPalette {
            materials = Map.copyOf(materials);
            Objects.requireNonNull(defaultMaterial, "defaultMaterial");
        }

        public String materialFor(PreparedBlockWrite write) {
            // Excavation writes always place air, whatever the palette holds.
            if (write.phase() == com.ixnovik.roadnetwork.materialization.WritePhase.EXCAVATE) {
                return "minecraft:air";
            }
            return materials.getOrDefault(write.materialRole(), defaultMaterial);
        }

        public String rootSha256() {
            // Copying into a TreeMap sorts the roles, so the root does not depend on the order of
            // the given map.
            return sha256("palette|" + new TreeMap<>(materials) + '|' + defaultMaterial);
        }
    }

    /** The root over all three parts, and the slice roots the archive held when it was checked. */
    public record ArchivePreflight(String rootSha256, Map<ChunkKey, String> sliceRoots) {
        public ArchivePreflight {
            Objects.requireNonNull(rootSha256, "rootSha256");
            sliceRoots = Map.copyOf(sliceRoots);
        }

        public boolean matches(Manifest manifest, ChunkArchive archive, MaterialPalette palette) {
            return manifest != null && archive != null && palette != null
                    && rootSha256.equals(root(manifest, archive, palette));
        }

        /** A slice matches only if this preflight names it, under the same root. */
        public boolean matchesSlice(PreparedChunkSlice slice) {
            // A slice the preflight never named finds no root there and fails.
            return slice != null && slice.rootSha256().equals(sliceRoots.get(slice.chunk()));
        }

        private static String root(Manifest manifest, ChunkArchive archive, MaterialPalette palette) {
            // Changing the seed, the dimension, the world root, any slice root or any palette
            // entry changes this root.
            return sha256("preflight|" + manifest.rootSha256() + '|' + archive.planRootSha256()
                    + '|' + palette.rootSha256());
        }
    }

    public static String sha256(String text) {
        try {
            // Returns the 64-character lowercase hex SHA-256 of the text's UTF-8 bytes.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }
}
