/*
 * Saves a manifest as JSON in a report directory, one file per requested settlement UUID. It
 * writes to a temporary file in the same directory and then atomically renames it over any earlier
 * report for that settlement.
 */
package de.quavero.settlements.runtime.repair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

public final class RoadRepairDryRunManifestWriter {
    public Path write(Path reportDirectory, RoadRepairDryRunManifest manifest) throws IOException {
        Objects.requireNonNull(reportDirectory, "reportDirectory");
        Objects.requireNonNull(manifest, "manifest");
        Path normalizedDirectory = reportDirectory.toAbsolutePath().normalize();
        Files.createDirectories(normalizedDirectory);
        String fileName = "road-repair-dryrun-" + manifest.requestedSettlementUuid() + ".json";
        // Guards that the resolved target sits directly inside the normalized directory.
        Path target = normalizedDirectory.resolve(fileName).normalize();
        if (!target.getParent().equals(normalizedDirectory))
            throw new IOException("road-repair report escaped its output directory");
        // The temporary file lives in the target directory, so the move is a rename on the same
        // filesystem.
        Path temporary = Files.createTempFile(normalizedDirectory, "." + fileName + ".", ".tmp");
        boolean moved = false;
        try {
            Files.write(temporary, manifest.canonicalJsonBytes());
            // With `ATOMIC_MOVE`, readers see either the old report or the complete new one; a
            // filesystem without atomic rename makes this throw.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            moved = true;
            return target;
        } finally {
            // On any failure the temporary file is removed while the original exception still
            // propagates.
            if (!moved) Files.deleteIfExists(temporary);
        }
    }
}
