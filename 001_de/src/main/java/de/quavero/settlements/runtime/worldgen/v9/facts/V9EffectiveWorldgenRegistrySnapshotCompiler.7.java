/*
 * Models the compilation of a worldgen registry snapshot into a canonical document. CapturePhase
 * names the steps from start to completion, and BudgetStatus names the outcome of a resource
 * check. A SnapshotDocument holds declared counts next to immutable copies of its lists, and a
 * Candidate pairs one document with its canonical evidence and two cost figures. The failure
 * results never carry evidence, and LiveCompilation keeps the mutable state of one run.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.logging.LogUtils;
import de.calsator.neofab.neoforge.registries.DataPackRegistriesHooks;
import de.calsator.neofab.neoforge.registries.RegistryManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;

import org.slf4j.Logger;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Expanded, the values are 262,144; 8,388,608 (8 MiB); 524,288 (512 KiB); 128; and 134,217,728
     * (128 MiB) twice, with the byte sizes built from long factors.
     */
    private static final V9BoundedCanonicalOps.Limits DOCUMENT_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    262_144L,
                    8L * 1024L * 1024L,
                    512L * 1024L,
                    128,
                    128L * 1024L * 1024L,
                    128L * 1024L * 1024L);

    /**
     * Constants are declared from COMPILATION_START to COMPILATION_COMPLETE, so ordinal() follows
     * that order.
     */
    enum CapturePhase {
        COMPILATION_START,
        DATA_PACK_DESCRIPTOR_DISCOVERY,
        DYNAMIC_REGISTRY_LOOKUP,
        DYNAMIC_VALUE_CODEC,
        EFFECTIVE_BIOME_MODIFIER,
        EFFECTIVE_STRUCTURE_MODIFIER,
        RESOLVED_TAG_CAPTURE,
        ALIAS_JOURNAL_CAPTURE,
        DATA_MAP_DESCRIPTOR_CAPTURE,
        DATA_MAP_VALUE_CODEC,
        STATIC_REGISTRY_DISCOVERY,
        STATIC_VALUE_ENCODING,
        CANONICALIZATION,
        EXACT_SOURCE_REVALIDATION,
        COMPILATION_COMPLETE
    }

    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    private record Candidate(
            SnapshotDocument document,
            CanonicalEvidence canonicalEvidence,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes) {

        /**
         * A null document or null evidence throws a NullPointerException that names the missing
         * part, while the two cost numbers are stored with no range check.
         */
        private Candidate {
            document = Objects.requireNonNull(document, "immutable registry document");

            canonicalEvidence = Objects.requireNonNull(
                    canonicalEvidence,
                    "canonical registry evidence");
        }
    }

    record SnapshotDocument(
            int declaredRegistryCount,
            List<RegistryDocument> registries,
            int declaredReferencedRegistryCount,
            List<String> referencedRegistryIds) {

        /**
         * Gives a snapshot with no referenced registries by setting the referenced count to 0 and
         * the id list to empty.
         */
        SnapshotDocument(
                int declaredRegistryCount,
                List<RegistryDocument> registries) {

            this(declaredRegistryCount, registries, 0, List.of());
        }

        /**
         * List.copyOf makes unmodifiable copies, so later edits to the caller's lists never reach
         * the record, and it throws on a null element; a null list itself stays null.
         */
        SnapshotDocument {
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds =
                    referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
        }
    }

    /**
     * Only the types named in permits can implement this interface.
     */
    sealed interface CanonicalResult
            permits CanonicalReady,
                    CanonicalResourceUnknown,
                    CanonicalInvalid {

        CanonicalStatus status();

        Reason reason();

        Optional<CanonicalEvidence> evidence();

        String detail();
    }

    static final class CanonicalResourceUnknown
            implements CanonicalResult {

        private final Reason reason;
        private final String detail;

        /**
         * This constructor and the one in CanonicalInvalid pass their inputs through the same two
         * helpers, requireFailureReason and boundedDetail.
         */
        private CanonicalResourceUnknown(
                Reason reason,
                String detail) {

            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public CanonicalStatus status() {

            return CanonicalStatus.RESOURCE_UNKNOWN;
        }

        @Override
        public Reason reason() {

            return reason;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {

            // Evidence is empty whenever status() is RESOURCE_UNKNOWN, so evidence is present only
            // for a status this class never reports.
            return Optional.empty();
        }

        @Override
        public String detail() {

            return detail;
        }
    }

    static final class CanonicalInvalid
            implements CanonicalResult {

        private final Reason reason;
        private final String detail;

        private CanonicalInvalid(
                Reason reason,
                String detail) {

            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public CanonicalStatus status() {

            return CanonicalStatus.INVALID;
        }

        @Override
        public Reason reason() {

            return reason;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {

            return Optional.empty();
        }

        @Override
        public String detail() {

            return detail;
        }
    }

    private static final class LiveCompilation {

        private final CaptureContext captureContext = new CaptureContext();

        private final CaptureBudget budget = new CaptureBudget();

        private final List<RegistryObservation> observations =
                new ArrayList<>();

        /**
         * Because this is a set, a registry key that is looked up more than once is stored only
         * once.
         */
        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups =
                new HashSet<>();

        /**
         * These two totals start at zero and, unlike the other fields, are not final.
         */
        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;
    }

}
