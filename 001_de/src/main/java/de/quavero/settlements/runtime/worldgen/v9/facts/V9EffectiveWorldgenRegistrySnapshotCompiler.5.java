package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.util.List;
import java.util.Objects;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * This is 134,217,728 logical work units, shared by counting, codec, lookup and sort charges.
     */
    private static final int MAX_CAPTURE_LOGICAL_WORK_UNITS = 1 << 27;
    /**
     * This is 128 MiB of modeled ownership, a modeled figure rather than measured heap.
     */
    private static final long MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES = 134_217_728L;
    private static final int MAX_RETAINED_IDENTIFIER_CHARS = 16_384;
    private static final long MODEL_REGISTRY_BASE_BYTES = 512L;
    private static final long MODEL_REGISTRY_VALUE_BYTES = 1_024L;
    private static final long MODEL_TAG_BYTES = 256L;
    private static final long MODEL_TAG_MEMBER_BYTES = 96L;
    private static final long MODEL_ALIAS_BYTES = 160L;
    private static final long MODEL_DATA_MAP_TYPE_BYTES = 320L;
    private static final long MODEL_DATA_MAP_VALUE_BYTES = 224L;
    private static final long MODEL_REFERENCED_REGISTRY_BYTES = 96L;
    /**
     * This is 128 KiB charged once for the document even when nothing else is counted.
     */
    private static final long MODEL_DOCUMENT_BASE_BYTES = 128L * 1_024L;

    /**
     * Only the document and evidence are null-checked here; the metrics are validated when a
     * Capability is built.
     */
    private record Candidate(SnapshotDocument document, CanonicalEvidence canonicalEvidence,long logicalWorkUnits,long modeledOwnedPeakBytes) {
        private Candidate{Objects.requireNonNull(document,"immutable registry document");Objects.requireNonNull(canonicalEvidence,"canonical registry evidence");}
    }

    enum CapturePhase {
        COMPILATION_START, DATA_PACK_DESCRIPTOR_DISCOVERY, DYNAMIC_REGISTRY_LOOKUP,
        DYNAMIC_VALUE_CODEC, EFFECTIVE_BIOME_MODIFIER, EFFECTIVE_STRUCTURE_MODIFIER,
        RESOLVED_TAG_CAPTURE, ALIAS_JOURNAL_CAPTURE, DATA_MAP_DESCRIPTOR_CAPTURE,
        DATA_MAP_VALUE_CODEC, STATIC_REGISTRY_DISCOVERY, STATIC_VALUE_ENCODING,
        CANONICALIZATION, EXACT_SOURCE_REVALIDATION, COMPILATION_COMPLETE
    }

    private record CaptureDiagnostic(String stableMarker) {
        /**
         * Markers are bounded again here, so any caller gets a capped length.
         */
        private CaptureDiagnostic{stableMarker=boundedDetail(Objects.requireNonNull(stableMarker,"stable diagnostic marker"));}
    }

    /**
     * This is a checked failure that always carries a validated Reason alongside its message.
     */
    private static final class UnknownFailure extends Exception {
        private final Reason reason;private UnknownFailure(Reason reason,String message){super(message);this.reason=requireFailureReason(reason);}
        private static UnknownFailure source(Reason reason,String message){return new UnknownFailure(reason,message);}
        private Reason reason(){return reason;}
    }

    /** Registry snapshot capability bound to the capture port's generation and the pack lock. */
    static final class Capability {
        private final String semanticRoot;
        private final String generationRoot;
        private final String packLockRoot;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final long logicalWorkUnits;
        private final long modeledOwnedPeakBytes;
        private final String capabilityRoot;
        /**
         * The metrics are range-checked here against the same caps the budget enforces, and all
         * four roots must be SHA-256 text.
         */
        private Capability(
                String semanticRootHash,
                String generationRootHash,
                String packLockRootHash,
                long sessionOrdinal,
                long loadGeneration,
                long reloadAttemptOrdinal,
                long logicalWorkUnits,
                long modeledOwnedPeakBytes,
                String capabilityRootHash
        ){this.semanticRoot=requireSha256(semanticRootHash);this.generationRoot=requireSha256(generationRootHash);this.packLockRoot=requireSha256(packLockRootHash);if(sessionOrdinal<1L||loadGeneration<1L||reloadAttemptOrdinal<1L||logicalWorkUnits<0L||logicalWorkUnits>MAX_CAPTURE_LOGICAL_WORK_UNITS||modeledOwnedPeakBytes<0L||modeledOwnedPeakBytes>MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES)throw new IllegalArgumentException("registry capability generation or metrics are invalid");this.sessionOrdinal=sessionOrdinal;this.loadGeneration=loadGeneration;this.reloadAttemptOrdinal=reloadAttemptOrdinal;this.logicalWorkUnits=logicalWorkUnits;this.modeledOwnedPeakBytes=modeledOwnedPeakBytes;this.capabilityRoot=requireSha256(capabilityRootHash);}
        /**
         * The capability hash binds the semantic root, port generation, pack lock, all three
         * ordinals and both metrics, joined by NUL separators. The constructor rejects ordinals
         * below 1, so issuing throws IllegalArgumentException for such a port.
         */
        private static Capability issue(V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port,V9DtcPackLockCompiler.DtcPackLock lock,Candidate candidate){
            CanonicalEvidence evidence=candidate.canonicalEvidence();
            String capabilityRootHash=sha256Text("DTC-V9-REGISTRY-SNAPSHOT-CAPABILITY-V5\0"+AUTHORITY_REVISION_HASH+"\0"+evidence.semanticRoot()+"\0"+port.generationRoot()+"\0"+lock.packLockRoot()+"\0"+port.sessionOrdinal()+"\0"+port.loadGeneration()+"\0"+port.reloadAttemptOrdinal()+"\0"+candidate.logicalWorkUnits()+"\0"+candidate.modeledOwnedPeakBytes());
            return new Capability(evidence.semanticRoot(),port.generationRoot(),lock.packLockRoot(),port.sessionOrdinal(),port.loadGeneration(),port.reloadAttemptOrdinal(),candidate.logicalWorkUnits(),candidate.modeledOwnedPeakBytes(),capabilityRootHash);
        }
        String semanticRoot(){return semanticRoot;}String generationRoot(){return generationRoot;}String packLockRoot(){return packLockRoot;}long sessionOrdinal(){return sessionOrdinal;}long loadGeneration(){return loadGeneration;}long reloadAttemptOrdinal(){return reloadAttemptOrdinal;}long logicalWorkUnits(){return logicalWorkUnits;}long modeledOwnedPeakBytes(){return modeledOwnedPeakBytes;}String capabilityRoot(){return capabilityRoot;}
    }
    /**
     * This holds the running counts for one capture. Each charge is made before the item is
     * retained or the operation runs, so a cap is hit before the memory is used.
     */
    private static final class CaptureBudget{
        private int registryCount;
        private int valueCount;
        private int tagCount;
        private int tagMemberCount;
        private int aliasCount;
        private int dataMapTypeCount;
        private int dataMapValueCount;
        private int codecOperationCount;
        private int referencedRegistryCount;
        private long retainedIdentifierChars;
        private long logicalWorkUnits;
        /**
         * Each counter is raised before the work and peak checks, so the peak check already
         * includes the new item. The cap itself is the largest count allowed.
         */
        private void chargeRegistryBeforeRetention()throws UnknownFailure{registryCount=increment(registryCount,1024,"registries");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeValueBeforeRetention()throws UnknownFailure{valueCount=increment(valueCount,100000,"registry values");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeTagBeforeRetention()throws UnknownFailure{tagCount=increment(tagCount,100000,"resolved tags");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeTagMemberBeforeRetention()throws UnknownFailure{tagMemberCount=increment(tagMemberCount,250000,"resolved tag members");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeAliasBeforeRetention()throws UnknownFailure{aliasCount=increment(aliasCount,100000,"registry aliases");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeDataMapBeforeRetention()throws UnknownFailure{dataMapTypeCount=increment(dataMapTypeCount,32768,"registered data maps");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeDataMapValueBeforeRetention()throws UnknownFailure{dataMapValueCount=increment(dataMapValueCount,250000,"effective data-map values");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        /**
         * Codec operations retain nothing, so only count and work are charged, not the modeled
         * peak.
         */
        private void chargeCodecBeforeOperation()throws UnknownFailure{codecOperationCount=increment(codecOperationCount,350000,"registry codec operations");chargeWorkBeforeOperation();}
        private void chargeRegistryLookupBeforeOperation()throws UnknownFailure{chargeWorkBeforeOperation();}
        private void chargeReferencedRegistryBeforeRetention()throws UnknownFailure{referencedRegistryCount=increment(referencedRegistryCount,1024,"codec holder registries");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        /**
         * The length must be 1 to 16,384, and the projected peak adds 2 bytes per char before
         * anything is committed. Work is charged before the char count moves, so a rejected
         * identifier leaves retainedIdentifierChars unchanged.
         */
        private void chargeIdentifierBeforeRetention(int length)throws UnknownFailure{if(length<1||length>MAX_RETAINED_IDENTIFIER_CHARS)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,"registry identifier exceeds the fixed text cap");long next=Math.addExact(retainedIdentifierChars,length);if(Math.addExact(modeledOwnedPeakBytes(),Math.multiplyExact(next-retainedIdentifierChars,2))>MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,"registry identifier retention exceeds the fixed modeled peak");chargeWorkBeforeOperation();retainedIdentifierChars=next;}
        /**
         * Batch checks run before a batch is allocated and change no counters. For example, with
         * 99,990 values counted, a request for 11 fails.
         */
        private void requireValueCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,valueCount,100000,"registry values");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_REGISTRY_VALUE_BYTES,"registry values");}
        private void requireTagMemberCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,tagMemberCount,250000,"resolved tag members");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_TAG_MEMBER_BYTES,"resolved tag members");}
        private void requireAliasCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,aliasCount,100000,"registry aliases");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_ALIAS_BYTES,"registry aliases");}
        private void requireDataMapCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,dataMapTypeCount,32768,"registered data maps");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_DATA_MAP_TYPE_BYTES,"registered data maps");}
        private void requireDataMapValueCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,dataMapValueCount,250000,"effective data-map values");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_DATA_MAP_VALUE_BYTES,"effective data-map values");}
        private void chargeWorkBeforeOperation()throws UnknownFailure{chargeWorkBeforeOperations(1L);}
        /**
         * Comparing against the remaining headroom rather than adding first keeps the check free
         * of long overflow. A negative unit count is rejected outright.
         */
        private void chargeWorkBeforeOperations(long units)throws UnknownFailure{if(units<0L||units>MAX_CAPTURE_LOGICAL_WORK_UNITS-logicalWorkUnits)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,"registry enumeration exhausted fixed logical work");logicalWorkUnits=Math.addExact(logicalWorkUnits,units);}
        // Sorting n entries is charged as 2 * n * ceil(log2 n) work units.
        private void chargeSortBeforeOperation(int count)throws UnknownFailure{if(count<0)throw UnknownFailure.source(Reason.ARITHMETIC_OVERFLOW,"registry sort count is negative");if(count<2)return;int bits=32-Integer.numberOfLeadingZeros(count-1);chargeWorkBeforeOperations(Math.multiplyExact(Math.multiplyExact(2L,count),bits));}
        /**
         * Each list costs one unit per entry plus its sort charge. For example, a registry with 5
         * values costs 5 + 2*5*3 = 35 units for that list. Tag members are counted but not sorted,
         * so their given order is kept.
         */
        private void chargeCanonicalDocumentBeforeOperation(SnapshotDocument document)throws UnknownFailure{long units=Math.addExact(document.registries().size(),document.referencedRegistryIds().size());chargeSortBeforeOperation(document.registries().size());chargeSortBeforeOperation(document.referencedRegistryIds().size());for(RegistryDocument registry:document.registries()){units=Math.addExact(units,registry.values().size());units=Math.addExact(units,registry.tags().size());units=Math.addExact(units,registry.aliases().size());units=Math.addExact(units,registry.dataMaps().size());chargeSortBeforeOperation(registry.values().size());chargeSortBeforeOperation(registry.tags().size());chargeSortBeforeOperation(registry.aliases().size());chargeSortBeforeOperation(registry.dataMaps().size());for(TagDocument tag:registry.tags())units=Math.addExact(units,tag.orderedMemberIds().size());for(DataMapDocument dataMap:registry.dataMaps()){units=Math.addExact(units,dataMap.values().size());chargeSortBeforeOperation(dataMap.values().size());}}chargeWorkBeforeOperations(units);}
        private int valueCount(){return valueCount;}private long logicalWorkUnits(){return logicalWorkUnits;}
        /** Modeled upper bound of the bytes owned by everything counted so far. */
        private long modeledOwnedPeakBytes(){
            long total=MODEL_DOCUMENT_BASE_BYTES;
            total=Math.addExact(total,Math.multiplyExact(registryCount,MODEL_REGISTRY_BASE_BYTES));
            total=Math.addExact(total,Math.multiplyExact(valueCount,MODEL_REGISTRY_VALUE_BYTES));
            total=Math.addExact(total,Math.multiplyExact(tagCount,MODEL_TAG_BYTES));
            total=Math.addExact(total,Math.multiplyExact(tagMemberCount,MODEL_TAG_MEMBER_BYTES));
            total=Math.addExact(total,Math.multiplyExact(aliasCount,MODEL_ALIAS_BYTES));
            total=Math.addExact(total,Math.multiplyExact(dataMapTypeCount,MODEL_DATA_MAP_TYPE_BYTES));
            total=Math.addExact(total,Math.multiplyExact(dataMapValueCount,MODEL_DATA_MAP_VALUE_BYTES));
            total=Math.addExact(total,Math.multiplyExact(referencedRegistryCount,MODEL_REFERENCED_REGISTRY_BYTES));
            return Math.addExact(total,Math.multiplyExact(retainedIdentifierChars,2));
        }
        /**
         * The check runs after counting, so a peak exactly equal to the 128 MiB cap still passes.
         */
        private void requireModeledPeakBeforeAllocation()throws UnknownFailure{if(modeledOwnedPeakBytes()>MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,"registry source retention exceeds fixed modeled peak");}
        private void requireProjectedModeledPeakBeforeAllocation(int count,long bytesEach,String label)throws UnknownFailure{if(count<0||bytesEach<0L)throw UnknownFailure.source(Reason.ARITHMETIC_OVERFLOW,label+" have an invalid modeled allocation");if(Math.addExact(modeledOwnedPeakBytes(),Math.multiplyExact(count,bytesEach))>MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,label+" exceed the fixed modeled peak");}
        private static int increment(int current,int cap,String label)throws UnknownFailure{if(current>=cap)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,label+" exceed the fixed capture cap");return Math.addExact(current,1);}
        /**
         * Subtracting from the cap avoids int overflow, and negative requests fail the same way.
         */
        private static void requireRemaining(int requested,int current,int cap,String label)throws UnknownFailure{if(requested<0||requested>cap-current)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,label+" exceed the fixed capture cap");}
    }
    private static final class CaptureContext{
        private CapturePhase phase=CapturePhase.COMPILATION_START;
        private CaptureCoordinates coordinates=CaptureCoordinates.EMPTY;
        private boolean exactRevalidation;
        /**
         * While exact revalidation is active, every entered phase reports as
         * EXACT_SOURCE_REVALIDATION, so diagnostics show the pass rather than the step. Null
         * coordinates become EMPTY.
         */
        private void enter(CapturePhase phase,CaptureCoordinates coordinates){CapturePhase requested=Objects.requireNonNull(phase,"capture phase");this.phase=exactRevalidation?CapturePhase.EXACT_SOURCE_REVALIDATION:requested;this.coordinates=Objects.requireNonNullElse(coordinates,CaptureCoordinates.EMPTY);}
        private void rephase(CapturePhase phase,String component){enter(phase,coordinates.withComponent(component));}
        private void beginExactRevalidation(){exactRevalidation=true;phase=CapturePhase.EXACT_SOURCE_REVALIDATION;coordinates=CaptureCoordinates.EMPTY;}
        /**
         * The flag is cleared first so the final phase is recorded as COMPILATION_COMPLETE.
         */
        private void complete(){exactRevalidation=false;enter(CapturePhase.COMPILATION_COMPLETE,CaptureCoordinates.EMPTY);}
        /**
         * The detail carries only class names, a sanitized message and a stack signature, each cut
         * to a fixed token width, and the whole result is bounded.
         */
        private CaptureDiagnostic diagnose(RuntimeException e){
            Objects.requireNonNull(e,"unexpected source failure");
            String className=diagnosticClassName(e.getClass());
            Throwable cause=e.getCause();
            String causeName=cause==null?"NONE":diagnosticClassName(cause.getClass());
            String stackSignature=diagnosticStackSignature(e);
            String detail=locationMarker()+" exception="+diagnosticToken(className,48)+" cause="+diagnosticToken(causeName,48)+" message="+diagnosticToken(sanitizeDiagnosticMessage(e.getMessage()),48)+" stack="+stackSignature;
            return new CaptureDiagnostic(boundedDetail(detail));
        }
        private String locationMarker(){return "phase="+phase.name()+" registry="+diagnosticToken(coordinates.registryId(),32)+" value="+diagnosticToken(coordinates.valueId(),32)+" tag="+diagnosticToken(coordinates.tagId(),32)+" dataMap="+diagnosticToken(coordinates.dataMapId(),32)+" component="+diagnosticToken(coordinates.componentClass(),48)+" staticEncoder="+diagnosticToken(coordinates.staticEncoderType(),32);}
    }


    record SnapshotDocument(int declaredRegistryCount,List<RegistryDocument> registries,int declaredReferencedRegistryCount,List<String> referencedRegistryIds) {
        /**
         * This builds a document with no referenced registries and a declared count of 0.
         */
        SnapshotDocument(int declaredRegistryCount,List<RegistryDocument> registries){
            this(declaredRegistryCount,registries,0,List.of());
        }
        /**
         * Lists are copied into unmodifiable form, and null stays null rather than becoming empty.
         */
        SnapshotDocument{List<RegistryDocument> r=registries==null?null:List.copyOf(registries);List<String> ids=referencedRegistryIds==null?null:List.copyOf(referencedRegistryIds);registries=r;referencedRegistryIds=ids;}
    }

    /**
     * The member order is kept as given, and a null list stays null.
     */
    record TagDocument(String tagId,int declaredMemberCount,List<String> orderedMemberIds) { TagDocument{orderedMemberIds=orderedMemberIds==null?null:List.copyOf(orderedMemberIds);} }
    record DataMapDocument(String typeId,boolean mandatorySync,boolean networkCodecPresent,int declaredValueCount,List<DataMapValueDocument> values) { DataMapDocument{values=values==null?null:List.copyOf(values);} }
}
