/*
 * Writes one repair Inspection as pretty-printed JSON into a report directory and returns the
 * written path. The file name is built from the repair kind, the mode and the POI UUID, and the
 * JSON is first written to a temporary file that is then moved over the target, so readers never
 * see a half-written report.
 */
package de.quavero.settlements.runtime.repair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;

public final class LegacyCityRepairManifestWriter {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    public Path write(Path reportDirectory, LegacyCityRepairService.Inspection inspection) throws IOException {
        Objects.requireNonNull(reportDirectory, "reportDirectory");
        Objects.requireNonNull(inspection, "inspection");
        // Normalizing here lets the escape check below compare this path directly with the
        // target's parent.
        Path directory = reportDirectory.toAbsolutePath().normalize();
        Files.createDirectories(directory);
        String fileName = "city-repair-" + inspection.repair().toLowerCase(Locale.ROOT)
                + "-" + inspection.mode().toLowerCase(Locale.ROOT)
                + "-" + inspection.poiUuid() + ".json";
        Path target = directory.resolve(fileName).normalize();
        // Rejects any name whose parts (repair, mode or UUID) would put the file outside this
        // directory or in a subdirectory of it.
        if (!target.getParent().equals(directory)) {
            throw new IOException("repair report escaped output directory");
        }
        // The temporary file sits in the same directory, so the atomic move never has to cross
        // file systems.
        Path temporary = Files.createTempFile(directory, "." + fileName + ".", ".tmp");
        boolean moved = false;
        try {
            Files.writeString(temporary, GSON.toJson(inspection)
                    + System.lineSeparator(), StandardCharsets.UTF_8);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            moved = true;
        } finally {
            // If writing or moving fails, the temporary file is removed and the exception still
            // propagates.
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
        return target;
    }
}
