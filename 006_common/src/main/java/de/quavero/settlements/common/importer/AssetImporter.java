/*
 * Installs a validated asset bundle into a runtime resource tree and writes an import report
 * alongside it. importBundle reads and validates the bundle, decodes its runtime definition, and
 * checks the namespace and the dependency report. It also refuses any id that already exists under
 * any asset type. It then gathers every output file (definition, structure parts and report) into
 * an ordered map of target to bytes, plus a map of target to the root that target must stay
 * inside. installTransactionally checks every target first, stages each payload as a temporary
 * file, then moves them into place, deleting files already moved if a later step fails.
 */
package de.quavero.settlements.common.importer;

import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.bundle.DtcAssetBundleReader;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.DependencyReport;
import de.quavero.settlements.common.model.ImportReport;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.util.SafePaths;
import de.quavero.settlements.common.validation.BundleValidator;
import de.quavero.settlements.common.validation.ValidationReport;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class AssetImporter {
    private final DtcAssetBundleReader reader;
    private final BundleValidator validator;

    public AssetImporter() { this(new DtcAssetBundleReader(), new BundleValidator()); }

    public AssetImporter(DtcAssetBundleReader reader, BundleValidator validator) {
        this.reader = reader;
        this.validator = validator;
    }

    /**
     * Returns the same report it writes to disk. Every check runs before anything is written, so
     * an exception thrown before installTransactionally leaves the resource tree untouched.
     */
    public ImportReport importBundle(Path bundlePath, Path runtimeResourceRoot, Path reportDirectory) throws IOException {
        DtcAssetBundle bundle = reader.read(bundlePath);
        ValidationReport validation = validator.validate(bundle);
        // The full validation report travels with the exception so callers can list each failure.
        if (!validation.valid()) throw new AssetImportException("bundle validation failed", validation);
        // The definition bytes are kept exactly as read and later written unchanged, so the
        // installed file is byte-identical to the bundle entry rather than a re-encoded copy.
        byte[] originalDefinition = bundle.requireEntry(bundle.manifest().runtimeDefinitionPath());
        AssetDefinition definition = DtcJson.decodeAssetDefinition(originalDefinition);
        AssetIds.ParsedAssetId id;
        // A parse failure and a wrong namespace both surface as the same checked "invalid runtime
        // asset id" error.
        try {
            id = AssetIds.parse(definition.assetId());
            if (!RuntimeAssetLayout.NAMESPACE.equals(id.namespace())) {
                throw new IllegalArgumentException("asset namespace must be " + RuntimeAssetLayout.NAMESPACE);
            }
        } catch (IllegalArgumentException exception) {
            throw new AssetImportException("invalid runtime asset id", exception);
        }
        validateDependencyReport(bundle, definition);
        RuntimeAssetLayout layout = new RuntimeAssetLayout(runtimeResourceRoot);
        // The scan reads the definitions already installed, so it must run before any file of this
        // import exists.
        rejectDuplicateId(layout, definition);
        // Insertion order fixes the install order: the definition first, then the structure parts
        // by index, then the report.
        LinkedHashMap<Path, byte[]> writes = new LinkedHashMap<>();
        LinkedHashMap<Path, Path> writeRoots = new LinkedHashMap<>();
        Path definitionTarget = layout.definition(definition.assetType(), id);
        writes.put(definitionTarget, originalDefinition);
        writeRoots.put(definitionTarget, layout.resourceRoot());
        List<Path> structureTargets = new ArrayList<>();
        // Parts are sorted by index so the target order is stable. Two parts with the same index
        // map to the same file and stop the import with an unchecked exception.
        bundle.manifest().runtimeStructures().stream().sorted(Comparator.comparingInt(StructurePart::index)).forEach(part -> {
            Path target = layout.structurePart(definition.assetType(), id, part.index());
            if (writes.putIfAbsent(target, bundle.requireEntry(part.bundlePath())) != null) {
                throw new IllegalArgumentException("duplicate structure target: " + target);
            }
            writeRoots.put(target, layout.resourceRoot());
            structureTargets.add(target);
        });
        // Hashes the whole bundle file, so the report ties the installed files to one exact
        // bundle.
        String bundleHash = Hashing.sha256(bundlePath);
        Path reportRoot = reportDirectory.toAbsolutePath().normalize();
        // Slashes in the id path are flattened so the report is a single file directly under the
        // report directory; for example, id path "shops/bakery" gives "<type
        // dir>-shops_bakery-import.json".
        String reportName = definition.assetType().directoryName() + "-" + id.path().replace('/', '_') + "-import.json";
        Path reportTarget = reportRoot.resolve(reportName).normalize();
        // Normalizing and then checking the prefix rejects a name that would still climb out of
        // the report directory through ".." segments.
        if (!reportTarget.startsWith(reportRoot)) throw new AssetImportException("unsafe report target");
        // Paths stored in the report are relative to the resource root and use forward slashes
        // whatever the host separator is.
        ImportReport report = new ImportReport(1, definition.assetId(), definition.assetType(), bundleHash,
                slash(runtimeResourceRoot.toAbsolutePath().normalize().relativize(definitionTarget)),
                structureTargets.stream().map(target -> slash(runtimeResourceRoot.toAbsolutePath().normalize().relativize(target))).toList(),
                definition.dependencyMods(), ValidationStatus.VALID);
        // The report goes through the same transaction and is moved last, so it ends up on disk
        // only if every asset file was installed.
        writes.put(reportTarget, DtcJson.toJsonBytes(report));
        // The report is checked against the report directory rather than the resource root,
        // because it lives outside the runtime tree.
        writeRoots.put(reportTarget, reportRoot);
        installTransactionally(writes, writeRoots);
        return report;
    }

    /**
     * Accepts the bundle only when its dependency report lists the same dependencies as the
     * definition's dependencyMods and shows every one of them as available.
     */
    private static void validateDependencyReport(DtcAssetBundle bundle, AssetDefinition definition) throws AssetImportException {
        DependencyReport report;
        // Decoding errors are unchecked, so they are wrapped to keep this method's failures a
        // single checked type.
        try { report = DtcJson.fromJson(bundle.requireEntry(bundle.manifest().dependencyReportPath()), DependencyReport.class); }
        catch (RuntimeException exception) { throw new AssetImportException("invalid dependency report", exception); }
        if (!report.declaredDependencies().equals(definition.dependencyMods())) {
            throw new AssetImportException("dependency report does not match definition");
        }
        // Rejects the bundle when any declared dependency is unavailable, any is listed as
        // missing, or the status is neither VALID nor VALID_WITH_WARNINGS, so warnings alone do
        // not block the import.
        if (!report.availableDependencies().equals(report.declaredDependencies()) ||
                !report.missingDependencies().isEmpty() || (
                report.status() != ValidationStatus.VALID && report.status() != ValidationStatus.VALID_WITH_WARNINGS)) {
            throw new AssetImportException("bundle has unresolved dependencies: " + report.missingDependencies());
        }
    }

    /**
     * Compares canonical ids, so two spellings that canonicalize to the same id count as
     * duplicates. Every asset type's tree is scanned, so an id cannot be reused across types.
     */
    private static void rejectDuplicateId(RuntimeAssetLayout layout, AssetDefinition incoming) throws IOException {
        String incomingCanonical = AssetIds.parse(incoming.assetId()).canonical();
        for (AssetType type : AssetType.values()) {
            Path root = layout.definitionRoot(type);
            // A type with no directory yet has no definitions to clash with.
            if (!Files.isDirectory(root)) continue;
            // Checked before walking, so the scan never reads through a linked directory.
            SafePaths.requireNoSymbolicLinks(layout.resourceRoot(), root);
            try (Stream<Path> files = Files.walk(root)) {
                // Only regular .json files that are not symbolic links are read; all other entries
                // are ignored.
                for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && path.getFileName().toString().endsWith(".json")).toList()) {
                    SafePaths.requireNoSymbolicLinks(layout.resourceRoot(), file);
                    AssetDefinition existing;
                    // An existing definition that cannot be decoded aborts the import instead of
                    // being skipped, since its id cannot be ruled out.
                    try { existing = DtcJson.decodeAssetDefinition(Files.readString(file)); }
                    catch (RuntimeException exception) { throw new AssetImportException("existing definition is invalid: " + file, exception); }
                    if (AssetIds.parse(existing.assetId()).canonical().equals(incomingCanonical)) {
                        throw new FileAlreadyExistsException("asset id already exists at " + file);
                    }
                }
            }
        }
    }

    /**
     * Works in three phases: it checks every target, stages each payload in a temporary file, then
     * moves the temporary files into place, so a failure while staging leaves no final file at
     * all.
     */
    private static void installTransactionally(Map<Path, byte[]> writes, Map<Path, Path> writeRoots) throws IOException {
        Set<Path> unique = new HashSet<>();
        for (Path target : writes.keySet()) {
            // Targets are compared after normalization, so "a/../b.json" and "b.json" count as the
            // same file.
            Path absolute = target.toAbsolutePath().normalize();
            if (!unique.add(absolute)) throw new AssetImportException("duplicate import target: " + absolute);
            Path root = requiredRoot(writeRoots, target);
            SafePaths.requireNoSymbolicLinks(root, absolute);
            // Refuses to overwrite anything. NOFOLLOW_LINKS makes a dangling link at the target
            // count as existing.
            if (Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)) {
                throw new FileAlreadyExistsException(absolute.toString());
            }
        }
        List<PendingFile> pending = new ArrayList<>();
        List<Path> installed = new ArrayList<>();
        try {
            for (Map.Entry<Path, byte[]> item : writes.entrySet()) {
                Path target = item.getKey().toAbsolutePath().normalize();
                Path root = requiredRoot(writeRoots, item.getKey());
                // The link check runs both before and after createDirectories, because the
                // directories it creates become part of the path that must stay free of links.
                SafePaths.requireNoSymbolicLinks(root, target);
                Files.createDirectories(target.getParent());
                SafePaths.requireNoSymbolicLinks(root, target);
                // The temporary file sits in the target's own directory, so the final move stays
                // on one file store and can be atomic.
                Path temporary = Files.createTempFile(target.getParent(), ".dtc-import-", ".tmp");
                Files.write(temporary, item.getValue());
                pending.add(new PendingFile(temporary, target));
            }
            for (PendingFile file : pending) {
                SafePaths.requireNoSymbolicLinks(requiredRoot(writeRoots, file.target()), file.target());
                // Falls back to a plain move when the file store cannot move atomically. Without
                // REPLACE_EXISTING, the plain move fails if the target appeared in the meantime.
                try { Files.move(file.temporary(), file.target(), StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException exception) { Files.move(file.temporary(), file.target()); }
                // A target is recorded only after its move succeeds, so rollback deletes only
                // files that this call placed.
                installed.add(file.target());
            }
        } catch (IOException | RuntimeException exception) {
            // Roll back files already moved into place.
            for (Path path : installed.reversed()) {
                // Deletes in reverse install order. A failed delete is ignored so that the
                // original exception is the one rethrown.
                try { Files.deleteIfExists(path); } catch (IOException ignored) { }
            }
            throw exception;
        } finally {
            // Runs on success too. Temporary files that were already moved no longer exist, so
            // only leftovers from a failed run are removed.
            for (PendingFile file : pending) {
                try { Files.deleteIfExists(file.temporary()); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Looks up the allowed root by the exact key first, then by comparing normalized absolute
     * paths, so a caller may pass either form of the target.
     */
    private static Path requiredRoot(Map<Path, Path> roots, Path target) {
        Path direct = roots.get(target);
        if (direct != null) return direct;
        Path absolute = target.toAbsolutePath().normalize();
        return roots.entrySet().stream()
                .filter(entry -> entry.getKey().toAbsolutePath().normalize().equals(absolute))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("missing allowed root for import target: " + target));
    }

    /**
     * Turns Windows separators into forward slashes; for example, "data\x\y.json" becomes
     * "data/x/y.json".
     */
    private static String slash(Path path) { return path.toString().replace('\\', '/'); }
    /**
     * Pairs a staged temporary file with the final path it will be moved to.
     */
    private record PendingFile(Path temporary, Path target) { }
}
