package de.quavero.settlements.common.worldgen.v9;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Compiles owner-disjoint terrain-repair plans into a chunk-sliced protection index. */
public final class V9WorldTerrainProtectionIndexCompiler extends Object {
    public static final int FORMAT_VERSION = 1;
    public static final int HARD_MAX_PLANS = 4_096;
    public static final int HARD_MAX_OWNERSHIP_BOXES = 16_384;
    public static final int HARD_MAX_OPERATIONS = 65_536;
    public static final int HARD_MAX_CHUNK_OPERATION_SLICES = 262_144;
    public static final long HARD_MAX_BYTES = 134_217_728L;
    public static final long HARD_MAX_LOGICAL_WORK_UNITS = 1_048_576L;

    public static final String COMPILER_REVISION_HASH =
        sha256Text("");

    private static final String INDEX_DOMAIN =
        "";

    private static final String AUTHORITY_DOMAIN =
        "";

    private static final String CAPABILITY_DOMAIN =
        "";

    private static final int MAX_TEXT_BYTES = 192;

    private static final Comparator<OwnedRepairPlan> PLAN_ORDER =
        Comparator.comparing(plan -> plan.ownership().stableId());

    private static final Comparator<RepairOperation> OPERATION_ORDER =
        Comparator.comparingInt((RepairOperation operation) ->
            operation.kind().phase())
            .thenComparing(RepairOperation::stableId)
            .thenComparing(RepairOperation::bounds);

    private static final Comparator<ChunkOperation> CHUNK_OPERATION_ORDER =
        Comparator.comparingInt((ChunkOperation operation) ->
            operation.kind().phase())
            .thenComparing(ChunkOperation::ownerStableId)
            .thenComparing(ChunkOperation::operationStableId)
            .thenComparing(ChunkOperation::worldBounds);

    private V9WorldTerrainProtectionIndexCompiler() {
        super();
    }

    public static CompilationResult compile(
        final Request request,
        final CompilerLimits limits
    ) {
        if (request == null || limits == null) {
            return new Rejected(
                RejectionReason.MALFORMED_REQUEST,
                "terrain protection request and limits are required"
            );
        }

        if (limits.maximumBytes() < 1L
            || limits.maximumLogicalWorkUnits() < 1L) {
            return new Rejected(
                RejectionReason.MALFORMED_REQUEST,
                "terrain protection limits must be positive"
            );
        }

        try {
            return compileChecked(request, limits);
        } catch (final ArithmeticException overflow) {
            return new ResourceUnknown(
                ResourceReason.ARITHMETIC_OVERFLOW,
                MemoryEstimate.overflow(),
                LogicalWork.overflow(),
                "terrain protection arithmetic overflowed"
            );
        }
    }

    private static CompilationResult compileChecked(
        final Request request,
        final CompilerLimits limits
    ) {
        final ArrayList<OwnedRepairPlan> canonicalPlans =
            new ArrayList<OwnedRepairPlan>(request.plans());

        if (canonicalPlans.isEmpty()) {
            return new Rejected(
                RejectionReason.MALFORMED_REQUEST,
                "terrain protection requires at least one owned repair plan"
            );
        }

        if (canonicalPlans.size() > HARD_MAX_PLANS) {
            return new ResourceUnknown(
                ResourceReason.DOMAIN_LIMIT,
                MemoryEstimate.overflow(),
                LogicalWork.overflow(),
                "terrain protection plan count exceeds hard cap"
            );
        }

        canonicalPlans.sort(PLAN_ORDER);

        long ownershipBoxCount = 0L;
        long operationCount = 0L;
        long validationUnits = canonicalPlans.size();
        String previousId = null;

        for (final OwnedRepairPlan plan : canonicalPlans) {
            if (plan == null) {
                return rejected("terrain protection plan is null");
            }

            final String stableId = plan.ownership().stableId();

            if (stableId.equals(previousId)) {
                return new Rejected(
                    RejectionReason.DUPLICATE_ID,
                    "duplicate terrain ownership id " + stableId
                );
            }

            previousId = stableId;

            if (!stableId.equals(plan.repair().ownerStableId())) {
                return new Rejected(
                    RejectionReason.IDENTITY_MISMATCH,
                    "repair envelope owner differs from ownership envelope"
                );
            }

            ownershipBoxCount = Math.addExact(
                ownershipBoxCount,
                plan.ownership().volumes().size()
            );
            operationCount = Math.addExact(
                operationCount,
                plan.repair().operations().size()
            );
            validationUnits = Math.addExact(
                validationUnits,
                Math.addExact(
                    plan.ownership().volumes().size(),
                    plan.repair().operations().size()
                )
            );
        }

        if (ownershipBoxCount > HARD_MAX_OWNERSHIP_BOXES
            || operationCount > HARD_MAX_OPERATIONS) {
            return new ResourceUnknown(
                ResourceReason.DOMAIN_LIMIT,
                MemoryEstimate.overflow(),
                LogicalWork.overflow(),
                "terrain protection geometry exceeds hard cap"
            );
        }

        for (int leftIndex = 0; leftIndex < canonicalPlans.size();
            leftIndex++) {
            final OwnedRepairPlan left = canonicalPlans.get(leftIndex);
            final Rejected local = validatePlan(left);

            if (local != null) {
                return local;
            }

            for (int rightIndex = leftIndex + 1; rightIndex
                < canonicalPlans.size(); rightIndex++) {
                final OwnedRepairPlan right =
                    canonicalPlans.get(rightIndex);

                for (final Box leftBox : left.ownership().volumes()) {
                    for (final Box rightBox
                        : right.ownership().volumes()) {
                        validationUnits = Math.addExact(
                            validationUnits,
                            1L
                        );

                        if (leftBox.intersects(rightBox)) {
                            return new Rejected(
                                RejectionReason.OWNERSHIP_OVERLAP,
                                "terrain ownership overlap between "
                                    + left.ownership().stableId()
                                    + " and "
                                    + right.ownership().stableId()
                            );
                        }
                    }
                }
            }
        }

        long chunkOperationSliceCount = 0L;

        for (final OwnedRepairPlan plan : canonicalPlans) {
            for (final RepairOperation operation
                : plan.repair().operations()) {
                final long xChunks = inclusiveChunkSpan(
                    operation.bounds().minX(),
                    operation.bounds().maxX()
                );
                final long zChunks = inclusiveChunkSpan(
                    operation.bounds().minZ(),
                    operation.bounds().maxZ()
                );

                chunkOperationSliceCount = Math.addExact(
                    chunkOperationSliceCount,
                    Math.multiplyExact(xChunks, zChunks)
                );
            }
        }

        if (chunkOperationSliceCount
            > HARD_MAX_CHUNK_OPERATION_SLICES) {
            return new ResourceUnknown(
                ResourceReason.DOMAIN_LIMIT,
                MemoryEstimate.overflow(),
                LogicalWork.overflow(),
                "terrain protection chunk-slice count exceeds hard cap"
            );
        }

        final long splitUnits = chunkOperationSliceCount;
        final long hashUnits = Math.addExact(
            7L,
            Math.addExact(
                canonicalPlans.size(),
                Math.addExact(
                    ownershipBoxCount,
                    Math.addExact(operationCount, chunkOperationSliceCount)
                )
            )
        );
        final LogicalWork work = new LogicalWork(
            validationUnits,
            splitUnits,
            hashUnits
        );
        final MemoryEstimate memory = estimateMemory(
            canonicalPlans.size(),
            ownershipBoxCount,
            operationCount,
            chunkOperationSliceCount
        );
        final long effectiveBytes = Math.min(
            limits.maximumBytes(),
            HARD_MAX_BYTES
        );
        final long effectiveWork = Math.min(
            limits.maximumLogicalWorkUnits(),
            HARD_MAX_LOGICAL_WORK_UNITS
        );

        if (memory.peakBytes() > effectiveBytes) {
            return new ResourceUnknown(
                ResourceReason.MEMORY,
                memory,
                work,
                "terrain protection modeled peak exceeds byte limit"
            );
        }

        if (work.totalUnits() > effectiveWork) {
            return new ResourceUnknown(
                ResourceReason.WORK,
                memory,
                work,
                "terrain protection logical work exceeds limit"
            );
        }

        final TreeMap<Long, ArrayList<ChunkOperation>> mutableIndex =
            new TreeMap<Long, ArrayList<ChunkOperation>>();

        for (final OwnedRepairPlan plan : canonicalPlans) {
            final ArrayList<RepairOperation> operations =
                new ArrayList<RepairOperation>(
                    plan.repair().operations()
                );
            operations.sort(OPERATION_ORDER);

            for (final RepairOperation operation : operations) {
                splitOperation(
                    plan.ownership().stableId(),
                    operation,
                    mutableIndex
                );
            }
        }

        final ArrayList<ChunkSlice> slices =
            new ArrayList<ChunkSlice>(mutableIndex.size());
        final LinkedHashMap<Long, ChunkSlice> lookup =
            new LinkedHashMap<Long, ChunkSlice>(mutableIndex.size());

        for (final Map.Entry<Long, ArrayList<ChunkOperation>> entry
            : mutableIndex.entrySet()) {
            final ArrayList<ChunkOperation> operations = entry.getValue();
            operations.sort(CHUNK_OPERATION_ORDER);

            final int chunkX = unpackChunkX(entry.getKey());
            final int chunkZ = unpackChunkZ(entry.getKey());
            final ChunkSlice slice = new ChunkSlice(
                chunkX,
                chunkZ,
                List.copyOf(operations)
            );
            slices.add(slice);
            lookup.put(entry.getKey(), slice);
        }

        final String indexRoot = indexRoot(
            request.sourceBinding(),
            canonicalPlans,
            slices
        );
        final String authorityHash = authorityHash(
            request.sourceBinding(),
            indexRoot,
            slices.size()
        );
        final Capability capability = Capability.issue(
            authorityHash,
            indexRoot,
            memory,
            work
        );

        return new Ready(
            request.sourceBinding(),
            List.copyOf(canonicalPlans),
            List.copyOf(slices),
            Map.copyOf(lookup),
            indexRoot,
            authorityHash,
            memory,
            work,
            capability
        );
    }

    private static Rejected validatePlan(
        final OwnedRepairPlan plan
    ) {
        final TerrainOwnershipEnvelope ownership = plan.ownership();
        final FoundationRepairEnvelope repair = plan.repair();

        if (ownership.volumes().isEmpty() || repair.operations().isEmpty()) {
            return rejected(
                "ownership and repair geometry must both be non-empty"
            );
        }

        final HashMap<String, RepairOperation> ids =
            new HashMap<String, RepairOperation>();
        long fill = 0L;
        long cut = 0L;
        long excavate = 0L;

        for (final RepairOperation operation : repair.operations()) {
            if (ids.put(operation.stableId(), operation) != null) {
                return new Rejected(
                    RejectionReason.DUPLICATE_ID,
                    "duplicate repair operation id "
                        + operation.stableId()
                );
            }

            boolean contained = false;

            for (final Box candidate : ownership.volumes()) {
                if (candidate.contains(operation.bounds())) {
                    contained = true;
                    break;
                }
            }

            if (!contained) {
                return new Rejected(
                    RejectionReason.OUTSIDE_OWNERSHIP,
                    "repair operation "
                        + operation.stableId()
                        + " escapes ownership "
                        + ownership.stableId()
                );
            }

            if (!repair.materialProfile().accepts(
                operation.kind(),
                operation.materialId()
            )) {
                return new Rejected(
                    RejectionReason.MATERIAL_PROFILE_MISMATCH,
                    "repair operation material differs from profile"
                );
            }

            if ((operation.kind() == OperationKind.ROAD_BED
                || operation.kind() == OperationKind.ROAD_CLEARANCE)
                && Math.min(
                    operation.bounds().xSize(),
                    operation.bounds().zSize()
                ) < 5L) {
                return new Rejected(
                    RejectionReason.ROAD_WIDTH,
                    "road protection must preserve a five-block width"
                );
            }

            final long volume = operation.bounds().volume();

            switch (operation.kind().budgetKind()) {
                case FILL -> {
                    fill = Math.addExact(fill, volume);
                }
                case CUT -> {
                    cut = Math.addExact(cut, volume);
                }
                case EXCAVATE -> {
                    excavate = Math.addExact(excavate, volume);
                }
            }
        }

        if (fill > repair.maximumFillBlocks()
            || cut > repair.maximumCutBlocks()
            || excavate > repair.maximumExcavateBlocks()) {
            return new Rejected(
                RejectionReason.REPAIR_BUDGET,
                "repair geometry exceeds its fixed fill/cut/excavate budget"
            );
        }

        return null;
    }

    private static MemoryEstimate estimateMemory(
        final long planCount,
        final long ownershipBoxCount,
        final long operationCount,
        final long chunkOperationSliceCount
    ) {
        final long requestBytes = Math.addExact(
            512L,
            Math.multiplyExact(planCount, 32L)
        );
        final long retainedPlanBytes = Math.addExact(
            Math.multiplyExact(planCount, 256L),
            Math.addExact(
                Math.multiplyExact(ownershipBoxCount, 64L),
                Math.multiplyExact(operationCount, 160L)
            )
        );
        final long retainedIndexUpperBoundBytes = Math.addExact(
            Math.multiplyExact(chunkOperationSliceCount, 128L),
            Math.multiplyExact(chunkOperationSliceCount, 112L)
        );
        final long compilerScratchBytes = Math.addExact(
            32_768L,
            Math.addExact(
                Math.multiplyExact(planCount, 64L),
                Math.multiplyExact(chunkOperationSliceCount, 48L)
            )
        );
        final long peakBytes = Math.addExact(
            requestBytes,
            Math.addExact(
                retainedPlanBytes,
                Math.addExact(
                    retainedIndexUpperBoundBytes,
                    compilerScratchBytes
                )
            )
        );
        return new MemoryEstimate(
            requestBytes,
            retainedPlanBytes,
            retainedIndexUpperBoundBytes,
            compilerScratchBytes,
            peakBytes
        );
    }

    private static void splitOperation(
        final String ownerStableId,
        final RepairOperation operation,
        final TreeMap<Long, ArrayList<ChunkOperation>> index
    ) {
        final Box bounds = operation.bounds();
        final int minChunkX = Math.floorDiv(bounds.minX(), 16);
        final int maxChunkX = Math.floorDiv(bounds.maxX(), 16);
        final int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
        final int maxChunkZ = Math.floorDiv(bounds.maxZ(), 16);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            final int worldMinX = Math.max(bounds.minX(), chunkX * 16);
            final int worldMaxX = Math.min(
                bounds.maxX(),
                chunkX * 16 + 15
            );

            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                final int worldMinZ = Math.max(
                    bounds.minZ(),
                    chunkZ * 16
                );
                final int worldMaxZ = Math.min(
                    bounds.maxZ(),
                    chunkZ * 16 + 15
                );
                final Box clipped = new Box(
                    worldMinX,
                    bounds.minY(),
                    worldMinZ,
                    worldMaxX,
                    bounds.maxY(),
                    worldMaxZ
                );
                final ChunkOperation chunkOperation = new ChunkOperation(
                    ownerStableId,
                    operation.stableId(),
                    operation.kind(),
                    clipped,
                    Math.floorMod(worldMinX, 16),
                    Math.floorMod(worldMaxX, 16),
                    Math.floorMod(worldMinZ, 16),
                    Math.floorMod(worldMaxZ, 16),
                    operation.materialId()
                );

                index.computeIfAbsent(
                    packChunk(chunkX, chunkZ),
                    ignored -> new ArrayList<ChunkOperation>()
                ).add(chunkOperation);
            }
        }
    }

    private static long inclusiveChunkSpan(
        final int minimum,
        final int maximum
    ) {
        return Math.addExact(
            Math.subtractExact(
                (long) Math.floorDiv(maximum, 16),
                (long) Math.floorDiv(minimum, 16)
            ),
            1L
        );
    }

    private static String indexRoot(
        final SourceBinding source,
        final List<OwnedRepairPlan> plans,
        final List<ChunkSlice> slices
    ) {
        return digest(output -> {
            putText(output, INDEX_DOMAIN);
            output.writeInt(FORMAT_VERSION);
            source.writeCanonical(output);
            output.writeInt(plans.size());

            for (final OwnedRepairPlan plan : plans) {
                plan.writeCanonical(output);
            }

            output.writeInt(slices.size());

            for (final ChunkSlice slice : slices) {
                slice.writeCanonical(output);
            }
        });
    }

    private static String authorityHash(
        final SourceBinding source,
        final String indexRoot,
        final int chunkCount
    ) {
        return digest(output -> {
            putText(output, AUTHORITY_DOMAIN);
            output.writeInt(FORMAT_VERSION);
            putText(output, COMPILER_REVISION_HASH);
            source.writeCanonical(output);
            putText(output, indexRoot);
            output.writeInt(chunkCount);
        });
    }

    private static Rejected rejected(final String detail) {
        return new Rejected(
            RejectionReason.MALFORMED_REQUEST,
            detail
        );
    }

    public enum RejectionReason {
        MALFORMED_REQUEST,
        DUPLICATE_ID,
        IDENTITY_MISMATCH,
        OWNERSHIP_OVERLAP,
        OUTSIDE_OWNERSHIP,
        MATERIAL_PROFILE_MISMATCH,
        ROAD_WIDTH,
        REPAIR_BUDGET
    }

    public enum ResourceReason {
        MEMORY,
        WORK,
        DOMAIN_LIMIT,
        ARITHMETIC_OVERFLOW
    }

    public enum OwnerKind {
        CITY,
        BUILDING,
        CELLAR,
        PRIMARY_TRADER,
        SECONDARY_TRADER,
        GATEWAY,
        ROAD,
        BRIDGE,
        SPAWN_RALLY
    }

    public enum OperationKind {
        FOUNDATION_FILL(
            0,
            BudgetKind.FILL,
            MaterialRole.FOUNDATION
        ),
        CELLAR_GUARD_SHELL(
            1,
            BudgetKind.FILL,
            MaterialRole.CELLAR_SHELL
        ),
        CELLAR_INTERIOR_CLEAR(
            2,
            BudgetKind.EXCAVATE,
            MaterialRole.AIR
        ),
        FLUID_GUARD(
            3,
            BudgetKind.FILL,
            MaterialRole.FLUID_BARRIER
        ),
        ROAD_BED(
            4,
            BudgetKind.FILL,
            MaterialRole.ROAD
        ),
        ROAD_CLEARANCE(
            5,
            BudgetKind.CUT,
            MaterialRole.AIR
        ),
        GATEWAY_ACCESS(
            6,
            BudgetKind.FILL,
            MaterialRole.ROAD
        ),
        TRADER_ACCESS(
            7,
            BudgetKind.FILL,
            MaterialRole.ROAD
        ),
        BRIDGE_ABUTMENT(
            8,
            BudgetKind.FILL,
            MaterialRole.BRIDGE
        ),
        BRIDGE_PIER_ANCHOR(
            9,
            BudgetKind.FILL,
            MaterialRole.BRIDGE
        ),
        BRIDGE_DECK(
            10,
            BudgetKind.FILL,
            MaterialRole.BRIDGE
        ),
        SPAWN_RALLY_CORRIDOR(
            11,
            BudgetKind.FILL,
            MaterialRole.ROAD
        );

        private final int phase;
        private final BudgetKind budgetKind;
        private final MaterialRole materialRole;

        OperationKind(
            final int requestedPhase,
            final BudgetKind requestedBudgetKind,
            final MaterialRole requestedMaterialRole
        ) {
            phase = requestedPhase;
            budgetKind = requestedBudgetKind;
            materialRole = requestedMaterialRole;
        }

        public int phase() {
            return phase;
        }

        private BudgetKind budgetKind() {
            return budgetKind;
        }

        private MaterialRole materialRole() {
            return materialRole;
        }
    }

    public sealed interface CompilationResult
        permits Ready, Rejected, ResourceUnknown {
    }

    public static final class Ready extends Object
        implements CompilationResult {
        private final SourceBinding sourceBinding;
        private final List<OwnedRepairPlan> plans;
        private final List<ChunkSlice> chunkSlices;
        private final Map<Long, ChunkSlice> chunkLookup;
        private final String indexRoot;
        private final String authorityHash;
        private final MemoryEstimate memoryEstimate;
        private final LogicalWork logicalWork;
        private final Capability capability;

        private Ready(
            final SourceBinding requestedSourceBinding,
            final List<OwnedRepairPlan> requestedPlans,
            final List<ChunkSlice> requestedChunkSlices,
            final Map<Long, ChunkSlice> requestedChunkLookup,
            final String requestedIndexRoot,
            final String requestedAuthorityHash,
            final MemoryEstimate requestedMemoryEstimate,
            final LogicalWork requestedLogicalWork,
            final Capability requestedCapability
        ) {
            super();
            sourceBinding = requestedSourceBinding;
            plans = requestedPlans;
            chunkSlices = requestedChunkSlices;
            chunkLookup = requestedChunkLookup;
            indexRoot = requestedIndexRoot;
            authorityHash = requestedAuthorityHash;
            memoryEstimate = requestedMemoryEstimate;
            logicalWork = requestedLogicalWork;
            capability = requestedCapability;
        }

        public SourceBinding sourceBinding() {
            return sourceBinding;
        }

        public List<OwnedRepairPlan> plans() {
            return plans;
        }

        public List<ChunkSlice> chunkSlices() {
            return chunkSlices;
        }

        public int chunkCount() {
            return chunkSlices.size();
        }

        public ChunkSlice sliceAtOrNull(
            final int chunkX,
            final int chunkZ
        ) {
            return chunkLookup.get(packChunk(chunkX, chunkZ));
        }

        public String indexRoot() {
            return indexRoot;
        }

        public String authorityHash() {
            return authorityHash;
        }

        public MemoryEstimate memoryEstimate() {
            return memoryEstimate;
        }

        public LogicalWork logicalWork() {
            return logicalWork;
        }

        public Capability capability() {
            return capability;
        }
    }

    public record Rejected(
        RejectionReason reason,
        String detail
    ) implements CompilationResult {
        public Rejected {
            Objects.requireNonNull(
                reason,
                "terrain protection rejection"
            );
            detail = requireText(
                detail,
                "terrain protection rejection detail"
            );
        }
    }

    public record ResourceUnknown(
        ResourceReason reason,
        MemoryEstimate requiredMemory,
        LogicalWork requiredWork,
        String detail
    ) implements CompilationResult {
        public ResourceUnknown {
            Objects.requireNonNull(
                reason,
                "terrain protection resource reason"
            );
            Objects.requireNonNull(
                requiredMemory,
                "terrain protection required memory"
            );
            Objects.requireNonNull(
                requiredWork,
                "terrain protection required work"
            );
            detail = requireText(
                detail,
                "terrain protection resource detail"
            );
        }
    }

    public record CompilerLimits(
        long maximumBytes,
        long maximumLogicalWorkUnits
    ) {
        public static CompilerLimits hardDefaults() {
            return new CompilerLimits(
                HARD_MAX_BYTES,
                HARD_MAX_LOGICAL_WORK_UNITS
            );
        }
    }

    public record Request(
        SourceBinding sourceBinding,
        List<OwnedRepairPlan> plans
    ) {
        public Request {
            Objects.requireNonNull(
                sourceBinding,
                "terrain protection source binding"
            );
            Objects.requireNonNull(
                plans,
                "terrain protection plans"
            );
            if (plans.size() > HARD_MAX_PLANS) {
                plans = List.of();
            } else {
                plans = List.copyOf(plans);
            }
        }
    }

    public record SourceBinding(
        String effectivePlanningSnapshotRoot,
        String nativeBaseTerrainFactsRoot,
        String planningOverlayRoot,
        String cityFinalRoot,
        String roadNetworkFinalRoot,
        String terrainAdaptationPolicyRoot,
        String terrainSafetyRevisionRoot
    ) {
        public SourceBinding {
            effectivePlanningSnapshotRoot = requireSha256(
                effectivePlanningSnapshotRoot,
                "effective planning snapshot root"
            );
            nativeBaseTerrainFactsRoot = requireSha256(
                nativeBaseTerrainFactsRoot,
                "native base terrain facts root"
            );
            planningOverlayRoot = requireSha256(
                planningOverlayRoot,
                "planning overlay root"
            );
            cityFinalRoot = requireSha256(
                cityFinalRoot,
                "city final root"
            );
            roadNetworkFinalRoot = requireSha256(
                roadNetworkFinalRoot,
                "road-network final root"
            );
            terrainAdaptationPolicyRoot = requireSha256(
                terrainAdaptationPolicyRoot,
                "terrain adaptation policy root"
            );
            terrainSafetyRevisionRoot = requireSha256(
                terrainSafetyRevisionRoot,
                "terrain safety revision root"
            );
            if (!terrainSafetyRevisionRoot.equals(
                V9TerrainSafetyContract.REVISION_ROOT
            )) {
                throw new IllegalArgumentException(
                    "terrain safety revision is not installed"
                );
            }
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            putText(output, effectivePlanningSnapshotRoot);
            putText(output, nativeBaseTerrainFactsRoot);
            putText(output, planningOverlayRoot);
            putText(output, cityFinalRoot);
            putText(output, roadNetworkFinalRoot);
            putText(output, terrainAdaptationPolicyRoot);
            putText(output, terrainSafetyRevisionRoot);
        }
    }

    public record LogicalWork(
        long validationUnits,
        long chunkSplitUnits,
        long hashUnits
    ) {
        public long totalUnits() {
            return Math.addExact(
                validationUnits,
                Math.addExact(chunkSplitUnits, hashUnits)
            );
        }

        private static LogicalWork overflow() {
            return new LogicalWork(
                Long.MAX_VALUE,
                0L,
                0L
            );
        }
    }

    public record OwnedRepairPlan(
        TerrainOwnershipEnvelope ownership,
        FoundationRepairEnvelope repair
    ) {
        public OwnedRepairPlan {
            Objects.requireNonNull(
                ownership,
                "terrain ownership envelope"
            );
            Objects.requireNonNull(
                repair,
                "foundation repair envelope"
            );
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            ownership.writeCanonical(output);
            repair.writeCanonical(output);
        }
    }

    public record TerrainOwnershipEnvelope(
        String stableId,
        OwnerKind ownerKind,
        List<Box> volumes
    ) {
        public TerrainOwnershipEnvelope {
            stableId = requireStableId(
                stableId,
                "terrain ownership stable id"
            );
            Objects.requireNonNull(
                ownerKind,
                "terrain ownership kind"
            );
            Objects.requireNonNull(
                volumes,
                "terrain ownership volumes"
            );
            if (volumes.size() > HARD_MAX_OWNERSHIP_BOXES) {
                throw new IllegalArgumentException(
                    "terrain ownership volume count exceeds hard cap"
                );
            }
            volumes = volumes.stream()
                .sorted()
                .toList();

            for (int index = 1; index < volumes.size(); index++) {
                if (volumes.get(index - 1)
                    .intersects(volumes.get(index))) {
                    throw new IllegalArgumentException(
                        "one ownership envelope contains overlapping volumes"
                    );
                }
            }
        }

        public String envelopeHash() {
            return digest(this::writeCanonical);
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            putText(output, stableId);
            output.writeInt(ownerKind.ordinal());
            output.writeInt(volumes.size());

            for (final Box volume : volumes) {
                volume.writeCanonical(output);
            }
        }
    }

    public record FoundationRepairEnvelope(
        String ownerStableId,
        long maximumFillBlocks,
        long maximumCutBlocks,
        long maximumExcavateBlocks,
        MaterialProfile materialProfile,
        List<RepairOperation> operations
    ) {
        public FoundationRepairEnvelope {
            ownerStableId = requireStableId(
                ownerStableId,
                "repair owner stable id"
            );

            if (maximumFillBlocks < 0L
                || maximumCutBlocks < 0L
                || maximumExcavateBlocks < 0L) {
                throw new IllegalArgumentException(
                    "repair budgets must be non-negative"
                );
            }

            Objects.requireNonNull(
                materialProfile,
                "repair material profile"
            );
            Objects.requireNonNull(
                operations,
                "repair operations"
            );
            if (operations.size() > HARD_MAX_OPERATIONS) {
                throw new IllegalArgumentException(
                    "repair operation count exceeds hard cap"
                );
            }
            operations = List.copyOf(operations);
        }

        public String repairHash() {
            return digest(this::writeCanonical);
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            putText(output, ownerStableId);
            output.writeLong(maximumFillBlocks);
            output.writeLong(maximumCutBlocks);
            output.writeLong(maximumExcavateBlocks);
            materialProfile.writeCanonical(output);
            final ArrayList<RepairOperation> canonical =
                new ArrayList<RepairOperation>(operations);
            canonical.sort(OPERATION_ORDER);
            output.writeInt(canonical.size());

            for (final RepairOperation operation : canonical) {
                operation.writeCanonical(output);
            }
        }
    }

    public record RepairOperation(
        String stableId,
        OperationKind kind,
        Box bounds,
        String materialId
    ) {
        public RepairOperation {
            stableId = requireStableId(
                stableId,
                "repair operation stable id"
            );
            Objects.requireNonNull(
                kind,
                "repair operation kind"
            );
            Objects.requireNonNull(
                bounds,
                "repair operation bounds"
            );
            materialId = requireResourceId(
                materialId,
                "repair material id"
            );
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            putText(output, stableId);
            output.writeInt(kind.ordinal());
            bounds.writeCanonical(output);
            putText(output, materialId);
        }
    }

    public record MaterialProfile(
        String foundationMaterialId,
        String cellarShellMaterialId,
        String roadBedMaterialId,
        String bridgeMaterialId,
        String fluidBarrierMaterialId,
        String airMaterialId
    ) {
        public MaterialProfile {
            foundationMaterialId = requireResourceId(
                foundationMaterialId,
                "foundation material id"
            );
            cellarShellMaterialId = requireResourceId(
                cellarShellMaterialId,
                "cellar-shell material id"
            );
            roadBedMaterialId = requireResourceId(
                roadBedMaterialId,
                "road-bed material id"
            );
            bridgeMaterialId = requireResourceId(
                bridgeMaterialId,
                "bridge material id"
            );
            fluidBarrierMaterialId = requireResourceId(
                fluidBarrierMaterialId,
                "fluid-barrier material id"
            );
            airMaterialId = requireResourceId(
                airMaterialId,
                "air material id"
            );

            if (!airMaterialId.equals("minecraft:air")) {
                throw new IllegalArgumentException(
                    "terrain repair air material must be minecraft:air"
                );
            }
        }

        private boolean accepts(
            final OperationKind kind,
            final String materialId
        ) {
            return switch (kind.materialRole()) {
                case FOUNDATION -> materialId.equals(foundationMaterialId);
                case CELLAR_SHELL -> materialId.equals(cellarShellMaterialId);
                case ROAD -> materialId.equals(roadBedMaterialId);
                case BRIDGE -> materialId.equals(bridgeMaterialId);
                case FLUID_BARRIER -> materialId.equals(fluidBarrierMaterialId);
                case AIR -> materialId.equals(airMaterialId);
            };
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            putText(output, foundationMaterialId);
            putText(output, cellarShellMaterialId);
            putText(output, roadBedMaterialId);
            putText(output, bridgeMaterialId);
            putText(output, fluidBarrierMaterialId);
            putText(output, airMaterialId);
        }
    }

    private enum BudgetKind {
        FILL,
        CUT,
        EXCAVATE
    }

    private enum MaterialRole {
        FOUNDATION,
        CELLAR_SHELL,
        ROAD,
        BRIDGE,
        FLUID_BARRIER,
        AIR
    }

    public record Box(
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
    ) implements Comparable<Box> {
        public Box {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException(
                    "terrain protection box is inverted"
                );
            }
        }

        public boolean contains(final Box other) {
            return minX <= other.minX
                && maxX >= other.maxX
                && minY <= other.minY
                && maxY >= other.maxY
                && minZ <= other.minZ
                && maxZ >= other.maxZ;
        }

        public boolean intersects(final Box other) {
            return minX <= other.maxX
                && maxX >= other.minX
                && minY <= other.maxY
                && maxY >= other.minY
                && minZ <= other.maxZ
                && maxZ >= other.minZ;
        }

        public long xSize() {
            return Math.addExact(
                Math.subtractExact((long) maxX, (long) minX),
                1L
            );
        }

        public long ySize() {
            return Math.addExact(
                Math.subtractExact((long) maxY, (long) minY),
                1L
            );
        }

        public long zSize() {
            return Math.addExact(
                Math.subtractExact((long) maxZ, (long) minZ),
                1L
            );
        }

        public long volume() {
            return Math.multiplyExact(
                Math.multiplyExact(xSize(), ySize()),
                zSize()
            );
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            output.writeInt(minX);
            output.writeInt(minY);
            output.writeInt(minZ);
            output.writeInt(maxX);
            output.writeInt(maxY);
            output.writeInt(maxZ);
        }

        @Override
        public int compareTo(final Box other) {
            int compared = Integer.compare(minX, other.minX);

            if (compared != 0) {
                return compared;
            }

            compared = Integer.compare(minY, other.minY);

            if (compared != 0) {
                return compared;
            }

            compared = Integer.compare(minZ, other.minZ);

            if (compared != 0) {
                return compared;
            }

            compared = Integer.compare(maxX, other.maxX);

            if (compared != 0) {
                return compared;
            }

            compared = Integer.compare(maxY, other.maxY);

            if (compared != 0) {
                return compared;
            }

            return Integer.compare(maxZ, other.maxZ);
        }
    }

    public record ChunkOperation(
        String ownerStableId,
        String operationStableId,
        OperationKind kind,
        Box worldBounds,
        int localMinX,
        int localMaxX,
        int localMinZ,
        int localMaxZ,
        String materialId
    ) {
        public ChunkOperation {
            ownerStableId = requireStableId(
                ownerStableId,
                "chunk operation owner id"
            );
            operationStableId = requireStableId(
                operationStableId,
                "chunk operation id"
            );
            Objects.requireNonNull(kind, "chunk operation kind");
            Objects.requireNonNull(
                worldBounds,
                "chunk operation bounds"
            );
            materialId = requireResourceId(
                materialId,
                "chunk operation material id"
            );

            if (localMinX < 0
                || localMaxX > 15
                || localMinZ < 0
                || localMaxZ > 15
                || localMinX > localMaxX
                || localMinZ > localMaxZ) {
                throw new IllegalArgumentException(
                    "chunk operation local bounds are malformed"
                );
            }
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            putText(output, ownerStableId);
            putText(output, operationStableId);
            output.writeInt(kind.ordinal());
            worldBounds.writeCanonical(output);
            output.writeInt(localMinX);
            output.writeInt(localMaxX);
            output.writeInt(localMinZ);
            output.writeInt(localMaxZ);
            putText(output, materialId);
        }
    }

    public static final class ChunkSlice extends Object {
        private final int chunkX;
        private final int chunkZ;
        private final List<ChunkOperation> operations;

        private ChunkSlice(
            final int requestedChunkX,
            final int requestedChunkZ,
            final List<ChunkOperation> requestedOperations
        ) {
            super();
            chunkX = requestedChunkX;
            chunkZ = requestedChunkZ;
            operations = List.copyOf(requestedOperations);
        }

        public int chunkX() {
            return chunkX;
        }

        public int chunkZ() {
            return chunkZ;
        }

        public List<ChunkOperation> operations() {
            return operations;
        }

        public boolean protectedAt(
            final int localX,
            final int y,
            final int localZ
        ) {
            if (localX < 0
                || localX > 15
                || localZ < 0
                || localZ > 15) {
                return false;
            }

            for (final ChunkOperation operation : operations) {
                if (localX >= operation.localMinX()
                    && localX <= operation.localMaxX()
                    && localZ >= operation.localMinZ()
                    && localZ <= operation.localMaxZ()
                    && y >= operation.worldBounds().minY()
                    && y <= operation.worldBounds().maxY()) {
                    return true;
                }
            }

            return false;
        }

        private void writeCanonical(
            final DataOutputStream output
        ) throws IOException {
            output.writeInt(chunkX);
            output.writeInt(chunkZ);
            output.writeInt(operations.size());

            for (final ChunkOperation operation : operations) {
                operation.writeCanonical(output);
            }
        }
    }

    public record MemoryEstimate(
        long requestBytes,
        long retainedPlanBytes,
        long retainedIndexUpperBoundBytes,
        long compilerScratchBytes,
        long peakBytes
    ) {
        private static MemoryEstimate overflow() {
            return new MemoryEstimate(
                Long.MAX_VALUE,
                0L,
                0L,
                0L,
                Long.MAX_VALUE
            );
        }
    }

    public static final class Capability extends Object {
        private final String authorityHash;
        private final String indexRoot;
        private final MemoryEstimate memoryEstimate;
        private final LogicalWork logicalWork;
        private final String capabilityHash;

        private Capability(
            final String requestedAuthorityHash,
            final String requestedIndexRoot,
            final MemoryEstimate requestedMemoryEstimate,
            final LogicalWork requestedLogicalWork,
            final String requestedCapabilityHash
        ) {
            super();
            authorityHash = requestedAuthorityHash;
            indexRoot = requestedIndexRoot;
            memoryEstimate = requestedMemoryEstimate;
            logicalWork = requestedLogicalWork;
            capabilityHash = requestedCapabilityHash;
        }

        private static Capability issue(
            final String authorityHash,
            final String indexRoot,
            final MemoryEstimate memoryEstimate,
            final LogicalWork logicalWork
        ) {
            final String hash = digest(output -> {
                putText(output, CAPABILITY_DOMAIN);
                output.writeInt(FORMAT_VERSION);
                putText(output, authorityHash);
                putText(output, indexRoot);
                output.writeLong(memoryEstimate.peakBytes());
                output.writeLong(logicalWork.validationUnits());
                output.writeLong(logicalWork.chunkSplitUnits());
                output.writeLong(logicalWork.hashUnits());
                output.writeLong(logicalWork.totalUnits());
            });
            return new Capability(
                authorityHash,
                indexRoot,
                memoryEstimate,
                logicalWork,
                hash
            );
        }

        public String authorityHash() {
            return authorityHash;
        }

        public String indexRoot() {
            return indexRoot;
        }

        public MemoryEstimate memoryEstimate() {
            return memoryEstimate;
        }

        public LogicalWork logicalWork() {
            return logicalWork;
        }

        public String capabilityHash() {
            return capabilityHash;
        }
    }

    // Chunk X in the low 32 bits, chunk Z in the high 32 bits.
    private static long packChunk(
        final int chunkX,
        final int chunkZ
    ) {
        return (chunkX & 0xffff_ffffL)
            | ((chunkZ & 0xffff_ffffL) << 32);
    }

    private static int unpackChunkX(final long packed) {
        return (int) packed;
    }

    private static int unpackChunkZ(final long packed) {
        return (int) (packed >>> 32);
    }

    private static String requireStableId(
        final String value,
        final String label
    ) {
        final String bounded = requireText(value, label);

        if (!bounded.matches("")) {
            throw new IllegalArgumentException(
                label + " is malformed"
            );
        }

        return bounded;
    }

    private static String requireResourceId(
        final String value,
        final String label
    ) {
        final String bounded = requireText(value, label);

        if (!bounded.matches(
            ""
        )) {
            throw new IllegalArgumentException(
                label + " is malformed"
            );
        }

        return bounded;
    }

    private static String requireText(
        final String value,
        final String label
    ) {
        Objects.requireNonNull(value, label);
        final int bytes =
            value.getBytes(StandardCharsets.UTF_8).length;

        if (value.isBlank()
            || value.indexOf('\u0000') >= 0
            || bytes > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException(
                label + " is malformed"
            );
        }

        return value;
    }

    private static String requireSha256(
        final String value,
        final String label
    ) {
        Objects.requireNonNull(value, label);

        if (!value.matches("")) {
            throw new IllegalArgumentException(
                label + " must be lowercase SHA-256"
            );
        }

        return value;
    }

    private static String sha256Text(final String value) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(StandardCharsets.UTF_8)
                )
            );
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String digest(final Writer writer) {
        try {
            final ByteArrayOutputStream bytes =
                new ByteArrayOutputStream();
            try (DataOutputStream output =
                new DataOutputStream(bytes)) {
                writer.write(output);
            }
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256")
                    .digest(bytes.toByteArray())
            );
        } catch (final IOException
            | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void putText(
        final DataOutputStream output,
        final String value
    ) throws IOException {
        final byte[] encoded =
            value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(encoded.length);
        output.write(encoded);
    }

    @FunctionalInterface
    private interface Writer {
        void write(DataOutputStream output)
            throws IOException;
    }
}
