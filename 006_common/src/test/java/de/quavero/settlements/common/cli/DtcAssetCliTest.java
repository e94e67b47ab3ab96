/*
 * Drives DtcAssetCli.run in process, capturing stdout and stderr and working in a temporary
 * directory. It covers create-example-bundle, validate, import and hash, with exit code 0 for
 * success and 2, 3 or 4 in the error cases asserted below. Example bundles are made through the
 * tool itself, so most tests also depend on create-example-bundle. One test rebuilds a bundle with
 * an edited definition and fresh checksums, so only asset validation can reject it.
 */
package de.quavero.settlements.common.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.bundle.DtcAssetBundleReader;
import de.quavero.settlements.common.bundle.DtcAssetBundleWriter;
import de.quavero.settlements.common.crypto.Hashing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each command of the asset tool and its error paths, through DtcAssetCli.run. */
class DtcAssetCliTest {
    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * These buffers are reused across calls; run() resets them so out() shows only the latest
     * command.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private int run(String... args) {
        out.reset();
        err.reset();
        // Autoflushing UTF-8 streams ensure the buffers hold all output and decode correctly.
        return DtcAssetCli.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    private String out() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private Path example(String type) {
        Path bundle = dir.resolve(type + ".dtcasset");
        // Fails the test at once if creation fails, so later assertions never run against a
        // missing bundle.
        assertEquals(0, run("create-example-bundle", type, bundle.toString()));
        return bundle;
    }

    @Test
    void createExampleBundlePrintsPathAndHash() throws IOException {
        Path bundle = example("road");
        // Expects the normalized absolute path and then the file's hash, each on its own line;
        // replacing the platform separator makes the comparison independent of line endings.
        assertEquals(bundle.toAbsolutePath().normalize() + "\n" + Hashing.sha256(bundle) + "\n",
                out().replace(System.lineSeparator(), "\n"));
    }

    @Test
    void validateReportsEachBundleAsJson() {
        example("building");
        example("road");
        assertEquals(0, run("validate", dir.toString()));
        // Matches JSON fragments rather than whole reports, so other fields and their order may
        // change freely.
        assertTrue(out().contains("\"asset_id\":\"test_house\""), out());
        assertTrue(out().contains("\"asset_id\":\"test_road_straight\""), out());
        assertTrue(out().contains("Validated 2 asset(s); invalid=0"), out());
    }

    @Test
    void importWritesRuntimeFilesAndReport() {
        Path bundle = example("building");
        Path runtime = dir.resolve("runtime");
        Path reports = dir.resolve("reports");
        assertEquals(0, run("import", bundle.toString(), runtime.toString(), reports.toString()));
        // Import places the definition and each structure part under the runtime root, and the
        // report under the reports folder.
        assertTrue(Files.isRegularFile(runtime.resolve("data/b7_settlements/building/test_house.json")));
        assertTrue(Files.isRegularFile(runtime.resolve("data/b7_settlements/structure/building/test_house/part_0.nbt")));
        assertTrue(Files.isRegularFile(reports.resolve("building-test_house-import.json")));
        // The same id cannot be imported twice.
        assertEquals(3, run("import", bundle.toString(), runtime.toString(), reports.toString()));
    }

    @Test
    void hashPrintsSha256() throws IOException {
        Path file = Files.writeString(dir.resolve("a.txt"), "abc");
        assertEquals(0, run("hash", file.toString()));
        // The expected value is the SHA-256 of the three bytes "abc"; strip drops the trailing
        // line separator.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", out().strip());
    }

    @Test
    void usageErrorsAndFailuresUseTheDocumentedExitCodes() {
        assertEquals(2, run());
        assertEquals(2, run("unknown"));
        assertEquals(2, run("validate"));
        // A missing file argument for hash or import gives 3 here, not the 2 of a missing or
        // unknown command.
        assertEquals(3, run("hash"));
        assertEquals(3, run("import", "a.dtcasset"));
        // "house" is not an accepted example type, so creation fails with 3.
        assertEquals(3, run("create-example-bundle", "house", dir.resolve("x.dtcasset").toString()));
        assertEquals(3, run("hash", dir.resolve("missing.bin").toString()));
        assertEquals(3, run("validate", dir.resolve("missing.dtcasset").toString()));
    }

    @Test
    void bundleWithBrokenAssetFailsWithExitFour() throws IOException {
        Path bundle = example("building");
        // The TreeMap copy is mutable and sorted, so entries can be replaced and are written in
        // key order.
        Map<String, byte[]> entries = new TreeMap<>(new DtcAssetBundleReader().read(bundle).entries());
        JsonObject definition = JsonParser.parseString(
                new String(entries.get("runtime/definition.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // A weight of 0.0 is what the assertion below expects to raise BUILDING_WEIGHT.
        definition.addProperty("weight", 0.0D);
        entries.put("runtime/definition.json", (definition + "\n").getBytes(StandardCharsets.UTF_8));
        // Reuses the original manifest bytes although the definition changed; the test expects
        // CONTENT_HASH_MISMATCH from this.
        entries.put("manifest.json", manifest(bundle));
        // Checksums are recomputed over the edited entries, so the archive's own sums match and
        // the failure comes from validation.
        entries.put("SHA256SUMS.txt", DtcAssetBundleWriter.checksumFile(entries));
        Path broken = dir.resolve("broken.dtcasset");
        writeStoredZip(broken, entries);

        // Validation problems give 4, while importing the same bundle gives 3.
        assertEquals(4, run("validate", broken.toString()));
        assertTrue(out().contains("BUILDING_WEIGHT"), out());
        assertTrue(out().contains("CONTENT_HASH_MISMATCH"), out());
        assertEquals(3, run("import", broken.toString(), dir.resolve("rt").toString(), dir.resolve("rep").toString()));
    }

    private static byte[] manifest(Path bundle) throws IOException {
        try (var zip = new java.util.zip.ZipFile(bundle.toFile())) {
            // Reads the manifest bytes straight from the original archive, unchanged.
            return zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes();
        }
    }

    /** Same archive form as the bundle writer: sorted STORED entries with the fixed timestamp. */
    private static void writeStoredZip(Path target, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
            for (Map.Entry<String, byte[]> item : entries.entrySet()) {
                CRC32 crc = new CRC32();
                crc.update(item.getValue());
                ZipEntry entry = new ZipEntry(item.getKey());
                // STORED entries need size, compressed size and CRC set before putNextEntry,
                // otherwise ZipOutputStream throws ZipException.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(item.getValue().length);
                entry.setCompressedSize(item.getValue().length);
                entry.setCrc(crc.getValue());
                // A fixed timestamp keeps the archive bytes independent of when the test runs.
                entry.setTimeLocal(LocalDateTime.of(1980, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                zip.write(item.getValue());
                zip.closeEntry();
            }
        }
    }
}
