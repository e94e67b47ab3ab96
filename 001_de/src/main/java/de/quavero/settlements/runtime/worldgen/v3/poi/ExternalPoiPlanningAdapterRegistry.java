/*
 * Maps canonical integration ids to external POI planning adapters, each with a contract version,
 * in one shared instance or in isolated test instances. All access to the map goes through methods
 * synchronized on the registry, which reject duplicates, bad ids and non-positive versions.
 * Readers receive immutable lists sorted by id together with a SHA-256 fingerprint built over ids
 * and versions. Snapshot recomputes that fingerprint when it is built, so a mismatched pair cannot
 * be constructed.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Process-local registry of external POI planning adapters, keyed by canonical
 * integration id.
 *
 * <p>Readers take an immutable snapshot sorted by integration id, which keeps
 * iteration deterministic while the registration map stays guarded.</p>
 */
public final class ExternalPoiPlanningAdapterRegistry {
    private static final ExternalPoiPlanningAdapterRegistry INSTANCE =
            new ExternalPoiPlanningAdapterRegistry();
    /**
     * Insertion order is not exposed to readers, because snapshot re-sorts the entries; the map is
     * touched only inside synchronized methods.
     */
    private final Map<String, Registered> entries = new LinkedHashMap<>();

    private ExternalPoiPlanningAdapterRegistry() {}

    public static ExternalPoiPlanningAdapterRegistry get() { return INSTANCE; }

    /** Test-only isolated registry; production integrations use {@link #get()}. */
    public static ExternalPoiPlanningAdapterRegistry createForTests() {
        return new ExternalPoiPlanningAdapterRegistry();
    }

    /**
     * Registers the integration with contract version 1.
     */
    public synchronized void register(
            String integrationId, ExternalPoiPlanningAdapter adapter
    ) { register(integrationId, 1, adapter); }

    /** Registers one integration with an explicit external contract version. */
    public synchronized void register(
            String integrationId, int contractVersion,
            ExternalPoiPlanningAdapter adapter
    ) {
        String canonical = canonicalId(integrationId);
        if (contractVersion < 1) {
            throw new IllegalArgumentException(
                    "external POI contract version must be positive"
            );
        }
        Objects.requireNonNull(adapter, "external POI planning adapter");
        // putIfAbsent keeps the first adapter registered under an id, and a second registration
        // with the same id throws.
        if (entries.putIfAbsent(
                canonical, new Registered(contractVersion, adapter)
        ) != null) {
            throw new IllegalArgumentException("duplicate external POI integration " + canonical);
        }
    }

    /** Deterministic immutable view sorted by integration id. */
    public synchronized List<Entry> snapshot() {
        ArrayList<Entry> result =
                new ArrayList<>(entries.size());
        entries.forEach((id, registered) -> result.add(new Entry(
                id, registered.contractVersion(), registered.adapter()
        )));
        // The sort uses the natural string order of the ids, so output does not depend on
        // registration order.
        result.sort(Comparator.comparing(Entry::integrationId));
        return List.copyOf(result);
    }

    /** Read-only view together with its stable fingerprint. */
    public synchronized Snapshot snapshotAuthority() {
        // The list and its hash are taken under the same lock, so no registration can slip in
        // between them; the nested synchronized call is reentrant.
        List<Entry> captured = snapshot();
        return new Snapshot(captured, fingerprint(captured));
    }

    public synchronized String fingerprint() {
        return fingerprint(snapshot());
    }

    /**
     * The hash covers the header, then for each entry its length-prefixed id and four big-endian
     * version bytes. Adapter instances are not hashed, so replacing an adapter under the same id
     * and version leaves the value unchanged, while the entry order does change it.
     */
    private static String fingerprint(List<Entry> entries) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(
                    "DTC-EXTERNAL-POI-ADAPTERS\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8)
            );
            for (Entry entry : entries) {
                update(digest, entry.integrationId());
                // Version 2 contributes the bytes 00 00 00 02.
                digest.update((byte) (entry.contractVersion() >>> 24));
                digest.update((byte) (entry.contractVersion() >>> 16));
                digest.update((byte) (entry.contractVersion() >>> 8));
                digest.update((byte) entry.contractVersion());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** One captured adapter set with its deterministic fingerprint. */
    public record Snapshot(List<Entry> entries, String fingerprint) {
        public Snapshot {
            entries = List.copyOf(entries);
            // The value must be 64 lowercase hex digits and equal to the hash of the entries in
            // the order they are given, so an unsorted list with a hash of the sorted list is
            // rejected.
            if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")
                    || !fingerprint.equals(ExternalPoiPlanningAdapterRegistry.fingerprint(entries))) {
                throw new IllegalArgumentException(
                        "external POI adapter snapshot fingerprint differs"
                );
            }
        }
    }

    private record Registered(
            int contractVersion, ExternalPoiPlanningAdapter adapter
    ) {}

    /** One external adapter plus the contract version it was built against. */
    public record Entry(
            String integrationId, int contractVersion,
            ExternalPoiPlanningAdapter adapter
    ) {
        /**
         * Entry repeats the registration checks, so entries built directly outside the registry
         * follow the same rules.
         */
        public Entry {
            integrationId = canonicalId(integrationId);
            if (contractVersion < 1) {
                throw new IllegalArgumentException(
                        "external POI contract version must be positive"
                );
            }
            Objects.requireNonNull(adapter, "external POI planning adapter");
        }
    }

    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The four-byte length prefix keeps the encoding unambiguous: "a:b" is fed as 00 00 00 03
        // followed by its three bytes, so no two different id sequences produce the same byte
        // stream.
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    private static String canonicalId(String value) {
        Identifier parsed = Identifier.parse(value == null ? "" : value);
        // Only input that parses and prints back unchanged is accepted, which rejects null as well
        // as any id the parser would rewrite.
        if (!parsed.toString().equals(value)) {
            throw new IllegalArgumentException(
                    "external POI integration id must be canonical: " + value
            );
        }
        return value;
    }
}
