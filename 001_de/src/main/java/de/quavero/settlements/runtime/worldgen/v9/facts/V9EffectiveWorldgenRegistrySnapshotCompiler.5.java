/*
 * Immutable records describe a worldgen registry snapshot, its tags and its data maps, alongside a
 * private candidate that pairs a snapshot with canonical evidence and cost figures, an ordered
 * capture-phase enum and a checked failure carrying a reason. The record constructors copy their
 * lists but pass a null list through as null; only the private records reject null components.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.util.List;
import java.util.Objects;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    /**
     * The document and the evidence must be non-null, while the work-unit and byte figures are
     * stored unchecked.
     */
    private record Candidate(SnapshotDocument document, CanonicalEvidence canonicalEvidence,long logicalWorkUnits,long modeledOwnedPeakBytes) {
        private Candidate{Objects.requireNonNull(document,"immutable registry document");Objects.requireNonNull(canonicalEvidence,"canonical registry evidence");}
    }

    /**
     * Constants run in declaration order from start to complete, so ordinal() follows that
     * sequence.
     */
    enum CapturePhase {
        COMPILATION_START, DATA_PACK_DESCRIPTOR_DISCOVERY, DYNAMIC_REGISTRY_LOOKUP,
        DYNAMIC_VALUE_CODEC, EFFECTIVE_BIOME_MODIFIER, EFFECTIVE_STRUCTURE_MODIFIER,
        RESOLVED_TAG_CAPTURE, ALIAS_JOURNAL_CAPTURE, DATA_MAP_DESCRIPTOR_CAPTURE,
        DATA_MAP_VALUE_CODEC, STATIC_REGISTRY_DISCOVERY, STATIC_VALUE_ENCODING,
        CANONICALIZATION, EXACT_SOURCE_REVALIDATION, COMPILATION_COMPLETE
    }

    private record CaptureDiagnostic(String stableMarker) {
        /**
         * The null check runs before boundedDetail, so a null marker fails with the "stable
         * diagnostic marker" message.
         */
        private CaptureDiagnostic{stableMarker=boundedDetail(Objects.requireNonNull(stableMarker,"stable diagnostic marker"));}
    }

    private static final class UnknownFailure extends Exception {
        private final Reason reason;private UnknownFailure(Reason reason,String message){super(message);this.reason=requireFailureReason(reason);}
        private static UnknownFailure source(Reason reason,String message){return new UnknownFailure(reason,message);}
        private Reason reason(){return reason;}
    }


    record SnapshotDocument(int declaredRegistryCount,List<RegistryDocument> registries,int declaredReferencedRegistryCount,List<String> referencedRegistryIds) {
        /**
         * Sets zero declared referenced registries and an empty id list.
         */
        SnapshotDocument(int declaredRegistryCount,List<RegistryDocument> registries){
            this(declaredRegistryCount,registries,0,List.of());
        }
        /**
         * List.copyOf gives unmodifiable copies and throws on null elements; declared counts are
         * not compared with list sizes here.
         */
        SnapshotDocument{List<RegistryDocument> r=registries==null?null:List.copyOf(registries);List<String> ids=referencedRegistryIds==null?null:List.copyOf(referencedRegistryIds);registries=r;referencedRegistryIds=ids;}
    }

    record TagDocument(String tagId,int declaredMemberCount,List<String> orderedMemberIds) { TagDocument{orderedMemberIds=orderedMemberIds==null?null:List.copyOf(orderedMemberIds);} }
    record DataMapDocument(String typeId,boolean mandatorySync,boolean networkCodecPresent,int declaredValueCount,List<DataMapValueDocument> values) { DataMapDocument{values=values==null?null:List.copyOf(values);} }
}
