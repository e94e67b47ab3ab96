/*
 * Writes a bundle as a ZIP whose entries are all STORED with one fixed timestamp and sorted by
 * path, so the same content always gives the same bytes. write first validates the manifest layout
 * with the reader's rules and recomputes the content hash, then adds SHA256SUMS.txt, writes
 * everything to a temporary file in the target directory and moves it into place. checksumFile is
 * public and produces the line format the reader's SUM_LINE pattern parses.
 */
package de.quavero.settlements.common.bundle;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.SafePaths;
import de.quavero.settlements.common.validation.SerializedDefinitionChecks;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the canonical deterministic {@code .dtcasset} ZIP. */
public final class DtcAssetBundleWriter {
    /**
     * Must equal the reader's FIXED_TIMESTAMP, or the reader rejects every entry written here.
     */
    private static final LocalDateTime FIXED_TIMESTAMP = LocalDateTime.of(1980, 1, 1, 0, 0);

    /**
     * Refuses to replace an existing file and requires the .dtcasset extension; all validation
     * runs before any bytes are written.
     */
    public void write(Path output, DtcAssetBundle bundle) throws IOException {
        Path absolute = output.toAbsolutePath().normalize();
        if (!absolute.getFileName().toString().endsWith(".dtcasset")) {
            throw new IllegalArgumentException("bundle output must end with .dtcasset");
        }
        if (Files.exists(absolute)) {
            throw new FileAlreadyExistsException(absolute.toString());
        }
        Path parent = absolute.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("bundle output requires a parent directory");
        }
        // The parent must exist before the temporary file is created in it, which keeps the later
        // move inside one directory.
        Files.createDirectories(parent);

        // The TreeMap gives the ascending order the reader requires; since 'S' (0x53) sorts before
        // lowercase letters, SHA256SUMS.txt is written before manifest.json.
        Map<String, byte[]> entries = new TreeMap<>(bundle.materializedEntries());
        validateRequiredEntries(bundle, entries);
        validateContentHash(bundle, entries);
        // The checksum is computed only after validation; put replaces any SHA256SUMS.txt that
        // materializedEntries already contained, and checksumFile ignores that entry.
        entries.put(BundlePaths.SHA256_SUMS, checksumFile(entries));

        Path temporary = Files.createTempFile(parent, ".dtcasset-", ".tmp");
        try {
            try (ZipOutputStream zip =
                    new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                for (Map.Entry<String, byte[]> item : entries.entrySet()) {
                    writeStored(zip, item.getKey(), item.getValue());
                }
            }
            try {
                // An atomic move is tried first; the plain move is the fallback for file systems
                // that do not support it.
                Files.move(temporary, absolute, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // Without REPLACE_EXISTING this throws FileAlreadyExistsException if the target
                // appeared since the earlier check.
                Files.move(temporary, absolute);
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the partial archive.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Emits one line per entry other than SHA256SUMS.txt, sorted by path: digest, two spaces,
     * path, LF, e.g. a 64-hex-digit digest, two spaces, manifest.json and a newline.
     */
    public static byte[] checksumFile(Map<String, byte[]> entries) {
        StringBuilder result = new StringBuilder();
        entries.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(BundlePaths.SHA256_SUMS))
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> result
                        .append(Hashing.sha256(entry.getValue()))
                        .append("  ")
                        .append(entry.getKey())
                        .append('\n'));
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Mirrors the reader's verifyManifestLayout but throws IllegalArgumentException, and adds the
     * case-insensitive duplicate check that the reader applies during its read loop.
     */
    private static void validateRequiredEntries(DtcAssetBundle bundle, Map<String, byte[]> entries) {
        if (bundle.manifest().schemaVersion() != 1
                && bundle.manifest().schemaVersion() != 2
                && bundle.manifest().schemaVersion() != 3) {
            throw new IllegalArgumentException("only bundle schema_version 1, 2 and 3 are supported");
        }
        require(entries, BundlePaths.MANIFEST);
        requireFixed(
                bundle.manifest().sourceStructurePath(), BundlePaths.SOURCE_STRUCTURE, "source_structure_path");
        requireFixed(
                bundle.manifest().editorMetadataPath(), BundlePaths.EDITOR_METADATA, "editor_metadata_path");
        requireFixed(
                bundle.manifest().runtimeDefinitionPath(), BundlePaths.RUNTIME_DEFINITION, "runtime_definition_path");
        requireFixed(
                bundle.manifest().validationReportPath(), BundlePaths.VALIDATION_REPORT, "validation_report_path");
        requireFixed(
                bundle.manifest().dependencyReportPath(), BundlePaths.DEPENDENCY_REPORT, "dependency_report_path");
        require(entries, BundlePaths.SOURCE_STRUCTURE);
        require(entries, BundlePaths.EDITOR_METADATA);
        require(entries, BundlePaths.RUNTIME_DEFINITION);
        require(entries, BundlePaths.VALIDATION_REPORT);
        require(entries, BundlePaths.DEPENDENCY_REPORT);
        if (bundle.manifest().runtimeStructures().isEmpty()) {
            throw new IllegalArgumentException("manifest has no runtime structures");
        }
        Set<String> declared = new HashSet<>();
        for (int index = 0; index < bundle.manifest().runtimeStructures().size(); index++) {
            StructurePart part = bundle.manifest().runtimeStructures().get(index);
            String expected = BundlePaths.runtimeStructure(index);
            if (part.index() != index || !part.bundlePath().equals(expected) || !declared.add(part.bundlePath())) {
                throw new IllegalArgumentException("invalid runtime structure part at index " + index);
            }
            // require runs only after the part's path has matched its expected name, so a missing
            // entry is reported by that name.
            require(entries, expected);
        }
        Set<String> actual = entries.keySet().stream()
                .filter(path -> path.startsWith(BundlePaths.RUNTIME_STRUCTURES_PREFIX))
                .collect(Collectors.toSet());
        if (!actual.equals(declared)) {
            throw new IllegalArgumentException("missing or unlisted runtime structure parts");
        }
        // Without this check the writer could produce an archive the reader rejects for names that
        // differ only in case.
        Set<String> caseFolded = new HashSet<>();
        for (String path : entries.keySet()) {
            if (!caseFolded.add(path.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("case-insensitive duplicate bundle entry: " + path);
            }
        }
    }

    /**
     * Decodes the runtime definition, requires SerializedDefinitionChecks to report no problems,
     * requires its parts and hash to equal the manifest's, then recomputes the hash from the
     * definition and the part bytes.
     */
    private static void validateContentHash(DtcAssetBundle bundle, Map<String, byte[]> entries) {
        byte[] definitionBytes = entries.get(BundlePaths.RUNTIME_DEFINITION);
        AssetDefinition definition = DtcJson.decodeAssetDefinition(definitionBytes);
        if (!SerializedDefinitionChecks.validate(definitionBytes, definition).isEmpty()) {
            throw new IllegalArgumentException(
                    "runtime definition loses known enum semantics when decoded");
        }
        if (!definition.structureParts().equals(bundle.manifest().runtimeStructures())) {
            throw new IllegalArgumentException("manifest and definition structure parts differ");
        }
        if (!definition.contentHash().equals(bundle.manifest().contentHash())) {
            throw new IllegalArgumentException("manifest and definition content hashes differ");
        }
        // LinkedHashMap keeps the order from the sort, so ContentHash.compute receives the part
        // payloads in index order 0, 1, 2 and so on.
        Map<String, byte[]> payloads = new LinkedHashMap<>();
        definition.structureParts().stream()
                .sorted(Comparator.comparingInt(part -> part.index()))
                .forEach(part -> payloads.put(part.bundlePath(), entries.get(part.bundlePath())));
        String computed = ContentHash.compute(definition, payloads);
        // A bundle is written only when the recomputed hash equals the declared one, so part bytes
        // edited after hashing are rejected.
        if (!computed.equals(definition.contentHash())) {
            throw new IllegalArgumentException(
                    "content_hash does not match canonical definition and runtime structures");
        }
    }

    private static void requireFixed(String actual, String expected, String field) {
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException(field + " must be " + expected);
        }
    }

    /**
     * SafePaths.requireBundlePath throws its own IllegalArgumentException for an unsafe path
     * before the presence check.
     */
    private static void require(Map<String, byte[]> entries, String path) {
        SafePaths.requireBundlePath(path);
        if (!entries.containsKey(path)) {
            throw new IllegalArgumentException("required bundle entry missing: " + path);
        }
    }

    /**
     * A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
     * ZipOutputStream throws ZipException; the sizes are equal because the bytes are not
     * compressed.
     */
    private static void writeStored(ZipOutputStream zip, String path, byte[] bytes) throws IOException {
        SafePaths.requireBundlePath(path);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        ZipEntry entry = new ZipEntry(path);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCompressedSize(bytes.length);
        entry.setCrc(crc.getValue());
        // Every entry gets the same timestamp, which the reader compares against its own
        // FIXED_TIMESTAMP.
        entry.setTimeLocal(FIXED_TIMESTAMP);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }
}
