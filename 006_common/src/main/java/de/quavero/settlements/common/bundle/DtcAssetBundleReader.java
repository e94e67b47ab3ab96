/*
 * Reads a bundle ZIP fully into memory and rejects anything that is not the exact canonical form
 * the writer produces. The read loop checks each entry as it streams: entry count, no directories,
 * a safe path, strictly ascending names, case-insensitive uniqueness, the STORED method, the fixed
 * timestamp, and per-entry and total size limits. Only after every entry is buffered are the
 * manifest and checksum file required, every checksum verified, the manifest parsed and its
 * declared layout matched against the actual entries. The returned bundle holds the parsed
 * manifest and all remaining entries, without manifest.json and SHA256SUMS.txt.
 */
package de.quavero.settlements.common.bundle;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetManifest;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.SafePaths;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Strict {@code .dtcasset} reader: checksums, schema, paths, limits, and ZIP determinism. */
public final class DtcAssetBundleReader {
    /**
     * Defaults allow at most 512 entries, 128 MiB for one entry and 512 MiB uncompressed in total.
     */
    public static final Limits DEFAULT_LIMITS = new Limits(512, 128L * 1024L * 1024L, 512L * 1024L * 1024L);

    /**
     * A line must be exactly 64 lowercase hex digits, two spaces, then a non-empty path; uppercase
     * hex or a single space fails the match.
     */
    private static final Pattern SUM_LINE = Pattern.compile("([0-9a-f]{64})  (.+)");
    /**
     * Must equal the writer's FIXED_TIMESTAMP; if the two differ, no bundle the writer produces
     * can be read.
     */
    private static final LocalDateTime FIXED_TIMESTAMP = LocalDateTime.of(1980, 1, 1, 0, 0);

    private final Limits limits;

    public DtcAssetBundleReader() {
        this(DEFAULT_LIMITS);
    }

    public DtcAssetBundleReader(Limits limits) {
        this.limits = limits;
    }

    /**
     * Every check throws BundleFormatException, and the first failure aborts the read, so a
     * partially valid archive never yields a bundle.
     */
    public DtcAssetBundle read(Path input) throws IOException {
        Path absolute = input.toAbsolutePath().normalize();
        if (!Files.isRegularFile(absolute)) {
            throw new NoSuchFileException(absolute.toString());
        }
        TreeMap<String, byte[]> entries = new TreeMap<>();
        Set<String> caseInsensitiveNames = new HashSet<>();
        long totalBytes = 0;
        int count = 0;
        String previous = null;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(absolute)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                count++;
                if (count > limits.maxEntries()) {
                    throw new BundleFormatException("too many ZIP entries");
                }
                if (entry.isDirectory()) {
                    throw new BundleFormatException("directory entries are not allowed");
                }
                String name;
                try {
                    name = SafePaths.requireBundlePath(entry.getName());
                } catch (IllegalArgumentException exception) {
                    throw new BundleFormatException("unsafe ZIP entry: " + entry.getName(), exception);
                }
                // compareTo orders by UTF-16 code units, the same order as the writer's TreeMap; a
                // repeated name compares as 0, so exact duplicates fail here before the
                // case-folded check.
                if (previous != null && previous.compareTo(name) >= 0) {
                    throw new BundleFormatException("ZIP entries are not strictly sorted: " + name);
                }
                previous = name;
                // Lowercasing with Locale.ROOT catches names that differ only in case, e.g.
                // Manifest.json next to manifest.json.
                if (!caseInsensitiveNames.add(name.toLowerCase(Locale.ROOT))) {
                    throw new BundleFormatException("duplicate ZIP entry: " + name);
                }
                if (entry.getMethod() != ZipEntry.STORED) {
                    throw new BundleFormatException("bundle entry is not deterministically STORED: " + name);
                }
                // getTimeLocal returns null when the entry has no time, and equals then fails, so
                // a missing timestamp is also rejected.
                if (!FIXED_TIMESTAMP.equals(entry.getTimeLocal())) {
                    throw new BundleFormatException("bundle entry has a non-deterministic timestamp: " + name);
                }
                // getSize is the header's claim and is -1 when unknown; it only allows an early
                // rejection, while readLimited enforces the limit on the bytes actually read.
                if (entry.getSize() > limits.maxEntryBytes()) {
                    throw new BundleFormatException("bundle entry exceeds size limit: " + name);
                }
                byte[] bytes = readLimited(zip, limits.maxEntryBytes(), name);
                // Math.addExact throws ArithmeticException on long overflow; the outer catch turns
                // it into a format error.
                totalBytes = Math.addExact(totalBytes, bytes.length);
                if (totalBytes > limits.maxTotalBytes()) {
                    throw new BundleFormatException("bundle exceeds total uncompressed size limit");
                }
                entries.put(name, bytes);
                zip.closeEntry();
            }
        } catch (ArithmeticException exception) {
            throw new BundleFormatException("bundle size overflow", exception);
        }

        // Both files must be present before verifyChecksums, which reads SHA256SUMS.txt without a
        // null check.
        require(entries, BundlePaths.MANIFEST);
        require(entries, BundlePaths.SHA256_SUMS);
        // Checksums are verified before the manifest is parsed, so the JSON decoder only sees
        // bytes that match their recorded hash.
        verifyChecksums(entries);
        AssetManifest manifest;
        try {
            manifest = DtcJson.fromJson(entries.get(BundlePaths.MANIFEST), AssetManifest.class);
        } catch (RuntimeException exception) {
            throw new BundleFormatException("invalid manifest.json", exception);
        }
        verifyManifestLayout(manifest, entries);
        // The copy leaves entries unchanged; the payload excludes the two files whose content the
        // bundle already holds in other forms.
        TreeMap<String, byte[]> payload = new TreeMap<>(entries);
        payload.remove(BundlePaths.MANIFEST);
        payload.remove(BundlePaths.SHA256_SUMS);
        return new DtcAssetBundle(manifest, payload);
    }

    /**
     * Copies the current entry in 16 KiB chunks and checks the running total before each write, so
     * the output never holds more than limit bytes, even if the header understates the size.
     */
    private static byte[] readLimited(ZipInputStream zip, long limit, String name) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16_384];
        long total = 0;
        int read;
        while ((read = zip.read(buffer)) >= 0) {
            // A zero-length read is skipped; only -1 ends the entry.
            if (read == 0) {
                continue;
            }
            total += read;
            if (total > limit) {
                throw new BundleFormatException("bundle entry exceeds size limit: " + name);
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Parses SHA256SUMS.txt, requires it to list every other entry exactly once in ascending path
     * order, then checks each recorded digest against the entry's bytes with Hashing.matches.
     */
    private static void verifyChecksums(Map<String, byte[]> entries) throws BundleFormatException {
        String sums = new String(entries.get(BundlePaths.SHA256_SUMS), StandardCharsets.UTF_8);
        // split drops trailing empty strings, so the required final LF produces no extra line;
        // blank lines in the middle are skipped by the loop.
        if (!sums.endsWith("\n")) {
            throw new BundleFormatException("SHA256SUMS.txt must end with LF");
        }
        TreeMap<String, String> expected = new TreeMap<>();
        String previous = null;
        for (String line : sums.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            Matcher matcher = SUM_LINE.matcher(line);
            if (!matcher.matches()) {
                throw new BundleFormatException("invalid SHA256SUMS line");
            }
            String name = matcher.group(2);
            try {
                SafePaths.requireBundlePath(name);
            } catch (IllegalArgumentException exception) {
                throw new BundleFormatException("unsafe checksum path", exception);
            }
            if (name.equals(BundlePaths.SHA256_SUMS)) {
                throw new BundleFormatException("checksum file cannot hash itself");
            }
            // The ascending order required here is the order the writer's checksumFile emits;
            // equal names compare as 0 and also fail here.
            if (previous != null && previous.compareTo(name) >= 0) {
                throw new BundleFormatException("checksums are not sorted");
            }
            previous = name;
            if (expected.putIfAbsent(name, matcher.group(1)) != null) {
                throw new BundleFormatException("duplicate checksum path");
            }
        }
        // Set equality fails in both directions: an archive entry with no checksum line, or a line
        // naming an absent entry.
        Set<String> actualNames = new HashSet<>(entries.keySet());
        actualNames.remove(BundlePaths.SHA256_SUMS);
        if (!actualNames.equals(expected.keySet())) {
            throw new BundleFormatException("checksum list does not exactly cover bundle entries");
        }
        for (Map.Entry<String, String> item : expected.entrySet()) {
            if (!Hashing.matches(entries.get(item.getKey()), item.getValue())) {
                throw new BundleFormatException("checksum mismatch: " + item.getKey());
            }
        }
    }

    /**
     * Accepts schema versions 1 to 3 only, pins all five fixed paths, requires those entries, then
     * requires the runtime parts to form a gap-free numbered sequence that matches the archive
     * exactly.
     */
    private static void verifyManifestLayout(AssetManifest manifest, Map<String, byte[]> entries)
            throws BundleFormatException {
        if (manifest.schemaVersion() != 1 && manifest.schemaVersion() != 2 && manifest.schemaVersion() != 3) {
            throw new BundleFormatException("unsupported bundle schema_version: " + manifest.schemaVersion());
        }
        requireFixed(
                manifest.sourceStructurePath(), BundlePaths.SOURCE_STRUCTURE, "source_structure_path");
        requireFixed(
                manifest.editorMetadataPath(), BundlePaths.EDITOR_METADATA, "editor_metadata_path");
        requireFixed(
                manifest.runtimeDefinitionPath(), BundlePaths.RUNTIME_DEFINITION, "runtime_definition_path");
        requireFixed(
                manifest.validationReportPath(), BundlePaths.VALIDATION_REPORT, "validation_report_path");
        requireFixed(
                manifest.dependencyReportPath(), BundlePaths.DEPENDENCY_REPORT, "dependency_report_path");
        require(entries, BundlePaths.SOURCE_STRUCTURE);
        require(entries, BundlePaths.EDITOR_METADATA);
        require(entries, BundlePaths.RUNTIME_DEFINITION);
        require(entries, BundlePaths.VALIDATION_REPORT);
        require(entries, BundlePaths.DEPENDENCY_REPORT);
        if (manifest.runtimeStructures().isEmpty()) {
            throw new BundleFormatException("manifest has no runtime structure parts");
        }
        Set<String> declared = new HashSet<>();
        // Position i must hold index i at runtime/structures/part_i.nbt, e.g. parts indexed [0, 2]
        // fail at position 1 because part_1.nbt was expected.
        for (int index = 0; index < manifest.runtimeStructures().size(); index++) {
            StructurePart part = manifest.runtimeStructures().get(index);
            require(entries, part.bundlePath());
            String expected = BundlePaths.runtimeStructure(index);
            if (part.index() != index || !part.bundlePath().equals(expected) || !declared.add(part.bundlePath())) {
                throw new BundleFormatException("invalid runtime structure path: " + part.bundlePath());
            }
        }
        // Any entry under runtime/structures/ that the manifest does not list fails, e.g. an extra
        // part_5.nbt or a non-.nbt file in that folder.
        Set<String> actual = entries.keySet().stream()
                .filter(path -> path.startsWith(BundlePaths.RUNTIME_STRUCTURES_PREFIX))
                .collect(Collectors.toSet());
        if (!actual.equals(declared)) {
            throw new BundleFormatException("bundle has missing or unlisted runtime structure parts");
        }
    }

    /**
     * A null actual value fails too, because expected.equals(null) is false.
     */
    private static void requireFixed(String actual, String expected, String field) throws BundleFormatException {
        if (!expected.equals(actual)) {
            throw new BundleFormatException(field + " must be " + expected);
        }
    }

    /**
     * The path is checked for safety first because part paths come from the manifest, not from the
     * fixed constants.
     */
    private static void require(Map<String, byte[]> entries, String path) throws BundleFormatException {
        try {
            SafePaths.requireBundlePath(path);
        } catch (IllegalArgumentException exception) {
            throw new BundleFormatException("unsafe required entry path", exception);
        }
        if (!entries.containsKey(path)) {
            throw new BundleFormatException("required bundle entry missing: " + path);
        }
    }

    /**
     * The compact constructor rejects zero or negative limits and a per-entry limit above the
     * total limit.
     */
    public record Limits(int maxEntries, long maxEntryBytes, long maxTotalBytes) {
        public Limits {
            if (maxEntries <= 0 || maxEntryBytes <= 0 || maxTotalBytes <= 0 || maxEntryBytes > maxTotalBytes) {
                throw new IllegalArgumentException("invalid bundle read limits");
            }
        }
    }
}
