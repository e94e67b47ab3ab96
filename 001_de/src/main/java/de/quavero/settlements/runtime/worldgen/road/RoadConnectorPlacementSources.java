/*
 * Keeps one process-wide registry of road placement sources and publishes it as an immutable
 * Snapshot that is swapped atomically, so readers never see a half-built map. register checks the
 * limits and adds a Registration, then rebuilds the snapshot and its SHA-256 fingerprint over each
 * source's id, contract version and cap. A caller builds a Context and passes it to
 * Snapshot.collect. collect runs every source in id order, enforces the per-source cap, the global
 * cap and unique instance ids, and returns Candidates stamped with the snapshot fingerprint.
 * Candidates.planningInputFingerprint then folds a connector fingerprint into one combined hash.
 */
package de.quavero.settlements.runtime.worldgen.road;

import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.Identifier;

public final class RoadConnectorPlacementSources {
    private static final RoadConnectorPlacementSources INSTANCE = new RoadConnectorPlacementSources();
    /**
     * Bounds both the cap that any single source may declare and the total number of candidates
     * that collect may return.
     */
    private static final int GLOBAL_CANDIDATE_LIMIT = 128;
    /**
     * Readers go through snapshot() without locking, and writes happen only inside the
     * synchronized register. The read, copy and replace sequence there therefore cannot lose a
     * concurrent registration.
     */
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(Snapshot.empty());

    public static RoadConnectorPlacementSources get() {
        return INSTANCE;
    }

    public synchronized void register(
        Identifier sourceId,
        int contractVersion,
        int maximumCandidates,
        Source source
    ) {
        Objects.requireNonNull(sourceId, "road placement source id");
        Objects.requireNonNull(source, "road placement source");
        // The contract version must lie in 1..1_000_000 and the cap in 0..128. A cap of 0
        // registers a source whose plan must return an empty list.
        if (contractVersion < 1
            || contractVersion > 1_000_000
            || maximumCandidates < 0
            || maximumCandidates > GLOBAL_CANDIDATE_LIMIT) {
            throw new IllegalArgumentException("road placement source limits are invalid");
        }
        Snapshot current = snapshot.get();
        Registration existing = current.registrations().get(sourceId);
        // A repeat call with the same version, the same cap and the very same Source instance
        // (compared with ==) is a no-op. Any difference throws, and that includes a different but
        // equivalent lambda.
        if (existing != null) {
            if (existing.contractVersion() == contractVersion
                && existing.maximumCandidates() == maximumCandidates
                && existing.source() == source) {
                return;
            }
            throw new IllegalStateException("duplicate road placement source " + sourceId);
        }
        var registrations = new LinkedHashMap<>(current.registrations());
        registrations.put(sourceId, new Registration(sourceId, contractVersion, maximumCandidates, source));
        // Snapshot.of re-sorts the registrations and recomputes the fingerprint, so the insertion
        // order of the copied map does not matter.
        snapshot.set(Snapshot.of(registrations.values()));
    }

    public Snapshot snapshot() {
        return snapshot.get();
    }

    @FunctionalInterface
    public interface Source {
        /**
         * Must return a non-null list with no null elements and no more than the registered
         * maximumCandidates entries. collect enforces each of these and throws on the first
         * breach.
         */
        List<PlacementCandidate> plan(Context context);
    }

    public record Context(
        long worldSeed,
        String dimensionId,
        ZoneLayoutSnapshot layout,
        List<WorldTraderAnchor> cityAnchors,
        RoadConnectorCatalog.Snapshot connectorCatalog
    ) {
        public Context {
            // The id must come back unchanged from Identifier.parse, so a bare path such as
            // overworld is rejected because it prints back with the minecraft namespace. Malformed
            // ids fail inside parse itself.
            if (dimensionId == null || !Identifier.parse(dimensionId).toString().equals(dimensionId)) {
                throw new IllegalArgumentException("road planning dimension id is not canonical");
            }
            Objects.requireNonNull(layout, "road planning layout");
            // List.copyOf rejects a null list or null elements and freezes the anchors. Exactly
            // five anchors are required.
            cityAnchors = List.copyOf(cityAnchors);
            if (cityAnchors.size() != 5) {
                throw new IllegalArgumentException("road sources require the five V10 city anchors");
            }
            cityAnchors.forEach(anchor -> Objects.requireNonNull(anchor, "V10 city anchor"));
            Objects.requireNonNull(connectorCatalog, "road connector catalog");
        }
    }

    public record Candidates(List<PlacementCandidate> placements, String sourceFingerprint) {
        public Candidates {
            placements = List.copyOf(placements);
            // Exactly 64 lowercase hex characters, the form that sha256 below produces.
            if (sourceFingerprint == null || !sourceFingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid road placement source fingerprint");
            }
        }

        public String planningInputFingerprint(String connectorFingerprint) {
            if (connectorFingerprint == null || !connectorFingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid road connector fingerprint");
            }
            // The newline keeps the connector and source hashes apart inside the input. The result
            // is again 64 lowercase hex characters.
            return sha256(connectorFingerprint + "\n" + sourceFingerprint);
        }
    }

    public record Snapshot(Map<Identifier, Registration> registrations, String fingerprint) {
        public Snapshot {
            // Map.copyOf keeps no iteration order, so both the fingerprint and collect sort by id
            // themselves.
            registrations = Map.copyOf(registrations);
            if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid road placement snapshot fingerprint");
            }
        }

        private static Snapshot empty() {
            return of(List.of());
        }

        /**
         * Sorting by the id string makes the fingerprint independent of registration order. For
         * example, sources a:x (version 1, cap 4) and b:y (version 2, cap 0) hash the text
         * "a:x\n1\n4\nb:y\n2\n0\n". The Source objects themselves are not hashed.
         */
        static Snapshot of(Iterable<Registration> values) {
            var ordered = new ArrayList<Registration>();
            values.forEach(ordered::add);
            ordered.sort(Comparator.comparing(value -> value.sourceId().toString()));
            var indexed = new LinkedHashMap<Identifier, Registration>();
            var identity = new StringBuilder();
            for (Registration registration : ordered) {
                // putIfAbsent returns the earlier entry when an id repeats in the input, so a
                // duplicate fails here.
                if (indexed.putIfAbsent(registration.sourceId(), registration) != null) {
                    throw new IllegalArgumentException(
                        "duplicate road placement source " + registration.sourceId()
                    );
                }
                identity.append(registration.sourceId()).append('\n')
                    .append(registration.contractVersion()).append('\n')
                    .append(registration.maximumCandidates()).append('\n');
            }
            return new Snapshot(Map.copyOf(indexed), sha256(identity.toString()));
        }

        /**
         * Runs every source against the same context and throws on the first violation, so no
         * partial result is ever returned.
         */
        public Candidates collect(Context context) {
            Objects.requireNonNull(context, "road placement context");
            var collected = new ArrayList<PlacementCandidate>();
            Set<String> instanceIds = new HashSet<>();
            registrations.values().stream()
                .sorted(Comparator.comparing(value -> value.sourceId().toString()))
                .forEach(registration -> {
                    // List.copyOf throws on a null result or on a null element before any
                    // candidate is checked, and it also detaches the result from the source's
                    // list.
                    List<PlacementCandidate> supplied = List.copyOf(Objects.requireNonNull(
                        registration.source().plan(context),
                        "road placement source result"
                    ));
                    // Each source's own cap is checked before its candidates are merged.
                    if (supplied.size() > registration.maximumCandidates()) {
                        throw new IllegalStateException(
                            "road placement source " + registration.sourceId()
                                + " exceeded its candidate cap"
                        );
                    }
                    // Candidates are sorted by instanceId within each source, so the output order
                    // does not depend on the order the source returned them in. Instance ids must
                    // be unique across all sources together.
                    supplied.stream()
                        .sorted(Comparator.comparing(PlacementCandidate::instanceId))
                        .forEach(candidate -> {
                            Objects.requireNonNull(candidate, "road placement candidate");
                            if (!instanceIds.add(candidate.instanceId())) {
                                throw new IllegalStateException(
                                    "duplicate road placement instance " + candidate.instanceId()
                                );
                            }
                            collected.add(candidate);
                        });
                });
            // The global cap is checked only after every source has run. For example, two sources
            // each capped at 100 that supply 70 apiece total 140 and fail here.
            if (collected.size() > GLOBAL_CANDIDATE_LIMIT) {
                throw new IllegalStateException("global road placement candidate cap exceeded");
            }
            // The fingerprint attached is the registration snapshot's fingerprint, not a hash of
            // the returned candidates.
            return new Candidates(List.copyOf(collected), fingerprint);
        }
    }

    public record Registration(
        Identifier sourceId,
        int contractVersion,
        int maximumCandidates,
        Source source
    ) {
        public Registration {
            Objects.requireNonNull(sourceId, "road placement source id");
            Objects.requireNonNull(source, "road placement source");
            // Only the lower bounds are checked here, and the upper limits are enforced in
            // register.
            if (contractVersion < 1 || maximumCandidates < 0) {
                throw new IllegalArgumentException("invalid road placement source registration");
            }
        }
    }

    public record PlacementCandidate(
        String instanceId,
        String profileId,
        String structureRegistryId,
        int anchorX,
        int anchorY,
        int anchorZ,
        int rotationQuarterTurns
    ) {
        public PlacementCandidate {
            // The instance id must be non-empty and use only lowercase letters, digits, '.', '_'
            // and '-'.
            if (instanceId == null || !instanceId.matches("[a-z0-9._-]+")) {
                throw new IllegalArgumentException("invalid placed structure instance id");
            }
            // Both ids must be canonical as in Context, and the rotation must lie in 0..3 quarter
            // turns. The anchor coordinates are not range-checked.
            if (profileId == null || !Identifier.parse(profileId).toString().equals(profileId)
                || structureRegistryId == null
                || !Identifier.parse(structureRegistryId).toString().equals(structureRegistryId)
                || rotationQuarterTurns < 0 || rotationQuarterTurns > 3) {
                throw new IllegalArgumentException("invalid V10 road placement candidate");
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters. Every Java platform is
     * required to provide SHA-256.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
