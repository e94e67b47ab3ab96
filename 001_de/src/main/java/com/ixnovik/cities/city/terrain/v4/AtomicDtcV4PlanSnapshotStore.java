/*
 * Keeps the world's single V4 plan snapshot as one JSON file under the world's data directory.
 * load returns empty while no file exists and otherwise decodes the file. publishNew encodes the
 * snapshot, writes a temporary sibling and moves it into place, refusing whenever a snapshot is
 * already there.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The world's authoritative V4 plan snapshot on disk. A plan is published once, atomically (a
 * reader sees no file or the whole file), and never replaced afterwards.
 */
public final class AtomicDtcV4PlanSnapshotStore {
    private static final String FILE_NAME = "dtc_v4_plan_snapshot.json";

    private final Path path;

    public AtomicDtcV4PlanSnapshotStore(MinecraftServer server) {
        this.path = Objects.requireNonNull(server, "server")
            .getWorldPath(LevelResource.DATA)
            .resolve("b7_cities")
            .resolve(FILE_NAME);
    }

    public Path path() {
        return path;
    }

    /** The published snapshot, or empty when the world has none yet. */
    public Optional<DtcV4PlanSnapshotCodec.Snapshot> load() {
        // A missing file means nothing is published yet; a present but unreadable file is an
        // error, never an empty result.
        if (!Files.exists(path)) return Optional.empty();
        try {
            return Optional.of(DtcV4PlanSnapshotCodec.decode(Files.readString(path, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new DtcV4PlanPersistenceException("Cannot read the V4 plan snapshot " + path, e);
        }
    }

    /** Writes the snapshot beside its place and moves it there; fails if one is already published. */
    public void publishNew(DtcV4PlanSnapshotCodec.Snapshot snapshot) {
        // Encoding happens before any file work, so a snapshot that fails to encode leaves the
        // disk untouched.
        String json = DtcV4PlanSnapshotCodec.encode(Objects.requireNonNull(snapshot, "snapshot"));
        // Checked early so that the common refusal happens before the temporary file is written.
        if (Files.exists(path)) {
            throw new DtcV4PlanPersistenceException("A V4 plan snapshot is already published: " + path);
        }
        Path temporary = path.resolveSibling(FILE_NAME + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(temporary, json, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Without REPLACE_EXISTING, this plain move throws FileAlreadyExistsException
                // instead of overwriting a snapshot that appeared meanwhile.
                Files.move(temporary, path);
            }
        } catch (FileAlreadyExistsException e) {
            throw new DtcV4PlanPersistenceException("A V4 plan snapshot is already published: " + path, e);
        } catch (IOException e) {
            throw new DtcV4PlanPersistenceException("Cannot publish the V4 plan snapshot " + path, e);
        } finally {
            try {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failure it removes the leftover.
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // The temporary file is only a leftover; the published snapshot is what counts.
            }
        }
    }
}
