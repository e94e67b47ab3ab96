/*
 * Computes one SHA-256 "macro root" over the owned terrain repair plans of a ready structural
 * oracle, together with the oracle's source binding and a writer closure root.
 * fromStructuralOracle copies the plans, sorts them and totals their volumes and operations. It
 * then hands the frozen list to macroRoot, which streams a length-prefixed binary encoding through
 * writePlan, writeBox and putText into a digest. Operations are sorted per plan only while
 * encoding, so the stored plans keep their operation lists as given. All fields are final and the
 * plan list is an unmodifiable copy.
 */
package de.quavero.settlements.common.worldgen.v9;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Freezes the V9 terrain repair plans into one deterministic program root.
 * Neither ownership declaration order nor repair-operation discovery order can change
 * the program root. Plans are ordered by owner stable id; operations by repair phase,
 * then stable id, then bounds.
 */
public final class V9TerrainMacroProgram {
    public static final int FORMAT_VERSION = 1;

    private static final String DOMAIN =
            "";

    /**
     * Plans compare by the owner's stable id alone. List.sort is stable, so plans that share an id
     * keep the order the oracle gave them.
     */
    private static final Comparator<V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan> PLAN_ORDER =
            Comparator.comparing(plan -> plan.ownership().stableId());
    /**
     * Operations compare first by the numeric phase of their kind, so a phase 0 operation precedes
     * any phase 2 one whatever their ids. Ties fall to stable id, then to bounds. The bounds step
     * compiles only because the Box type is Comparable.
     */
    private static final Comparator<V9WorldTerrainProtectionIndexCompiler.RepairOperation> OPERATION_ORDER =
            Comparator.comparingInt((V9WorldTerrainProtectionIndexCompiler.RepairOperation operation) ->
                            operation.kind().phase())
                    .thenComparing(V9WorldTerrainProtectionIndexCompiler.RepairOperation::stableId)
                    .thenComparing(V9WorldTerrainProtectionIndexCompiler.RepairOperation::bounds);

    private final V9WorldTerrainProtectionIndexCompiler.SourceBinding sourceBinding;
    /**
     * Sorted by PLAN_ORDER and unmodifiable; the operation lists inside each plan are not
     * reordered here.
     */
    private final List<V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan> plans;
    private final String writerClosureRoot;
    /**
     * Sum over all plans, computed once in fromStructuralOracle rather than on each call.
     */
    private final int ownershipVolumeCount;
    private final int operationCount;
    /**
     * Lowercase hex SHA-256 computed by macroRoot, which is 64 characters long.
     */
    private final String macroRoot;

    private V9TerrainMacroProgram(
            V9WorldTerrainProtectionIndexCompiler.SourceBinding sourceBinding,
            List<V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan> plans,
            String writerClosureRoot,
            int ownershipVolumeCount,
            int operationCount,
            String macroRoot) {
        this.sourceBinding = sourceBinding;
        this.plans = plans;
        this.writerClosureRoot = writerClosureRoot;
        this.ownershipVolumeCount = ownershipVolumeCount;
        this.operationCount = operationCount;
        this.macroRoot = macroRoot;
    }

    /**
     * Throws NullPointerException for a null oracle, and rejects a null or non-matching closure
     * root through requireSha256. Example: two plans with 3 and 2 volumes and 4 and 1 operations
     * yield ownershipVolumeCount 5 and operationCount 5.
     */
    public static V9TerrainMacroProgram fromStructuralOracle(
            V9WorldTerrainProtectionIndexCompiler.Ready oracle,
            String writerClosureRoot) {
        Objects.requireNonNull(oracle, "structural terrain oracle");
        String closure = requireSha256(writerClosureRoot, "writer closure root");
        // The copy is sorted, so the oracle's own list keeps its order.
        ArrayList<V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan> canonical =
                new ArrayList<>(oracle.plans());
        canonical.sort(PLAN_ORDER);
        List<V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan> frozen = List.copyOf(canonical);
        int volumeCount = 0;
        int operationCount = 0;
        for (V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan plan : frozen) {
            // addExact throws ArithmeticException if a total would pass Integer.MAX_VALUE, rather
            // than wrapping to a negative count.
            volumeCount = Math.addExact(volumeCount, plan.ownership().volumes().size());
            operationCount = Math.addExact(operationCount, plan.repair().operations().size());
        }
        // The root is hashed from the sorted list, so the same plans supplied in any order give
        // the same root.
        String root = macroRoot(oracle.sourceBinding(), frozen, closure);
        return new V9TerrainMacroProgram(
                oracle.sourceBinding(), frozen, closure, volumeCount, operationCount, root);
    }

    public V9WorldTerrainProtectionIndexCompiler.SourceBinding sourceBinding() {
        return sourceBinding;
    }

    public List<V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan> plans() {
        return plans;
    }

    public String writerClosureRoot() {
        return writerClosureRoot;
    }

    public int planCount() {
        return plans.size();
    }

    public int ownershipVolumeCount() {
        return ownershipVolumeCount;
    }

    public int operationCount() {
        return operationCount;
    }

    public String macroRoot() {
        return macroRoot;
    }

    /**
     * Fixed byte layout: header text and integers, format version, compiler revision hash, closure
     * root, then the seven source-binding roots in this exact order, then the plans. Each string
     * is length-prefixed, so "ab" followed by "c" encodes differently from "a" followed by "bc".
     * Reordering or adding any field changes every root.
     */
    private static String macroRoot(
            V9WorldTerrainProtectionIndexCompiler.SourceBinding source,
            List<V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan> plans,
            String writerClosureRoot) {
        return digest(output -> {
            putText(output, "");
            output.writeInt(1);
            output.writeInt(FORMAT_VERSION);
            putText(output, V9WorldTerrainProtectionIndexCompiler.COMPILER_REVISION_HASH);
            putText(output, writerClosureRoot);
            putText(output, source.effectivePlanningSnapshotRoot());
            putText(output, source.nativeBaseTerrainFactsRoot());
            putText(output, source.planningOverlayRoot());
            putText(output, source.cityFinalRoot());
            putText(output, source.roadNetworkFinalRoot());
            putText(output, source.terrainAdaptationPolicyRoot());
            putText(output, source.terrainSafetyRevisionRoot());
            // The count comes before the plans so that encodings with different numbers of plans
            // cannot run into each other.
            output.writeInt(plans.size());
            for (V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan plan : plans) {
                writePlan(output, plan);
            }
        });
    }

    /**
     * Writes the ownership first: id, owner kind ordinal, then volumes in their given order, which
     * is unsorted and so affects the root. Then it writes the repair: owner id, three block limits
     * as 8-byte longs, six material ids, and the operations sorted by OPERATION_ORDER. Enum
     * ordinals are hashed, so reordering enum constants changes roots.
     */
    private static void writePlan(
            DataOutputStream output,
            V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan plan) throws IOException {
        V9WorldTerrainProtectionIndexCompiler.TerrainOwnershipEnvelope ownership = plan.ownership();
        putText(output, ownership.stableId());
        output.writeInt(ownership.ownerKind().ordinal());
        output.writeInt(ownership.volumes().size());
        for (V9WorldTerrainProtectionIndexCompiler.Box volume : ownership.volumes()) {
            writeBox(output, volume);
        }

        V9WorldTerrainProtectionIndexCompiler.FoundationRepairEnvelope repair = plan.repair();
        putText(output, repair.ownerStableId());
        output.writeLong(repair.maximumFillBlocks());
        output.writeLong(repair.maximumCutBlocks());
        output.writeLong(repair.maximumExcavateBlocks());
        V9WorldTerrainProtectionIndexCompiler.MaterialProfile material = repair.materialProfile();
        putText(output, material.foundationMaterialId());
        putText(output, material.cellarShellMaterialId());
        putText(output, material.roadBedMaterialId());
        putText(output, material.bridgeMaterialId());
        putText(output, material.fluidBarrierMaterialId());
        putText(output, material.airMaterialId());

        // Sorting a copy leaves the plan's own operation list untouched.
        ArrayList<V9WorldTerrainProtectionIndexCompiler.RepairOperation> operations =
                new ArrayList<>(repair.operations());
        operations.sort(OPERATION_ORDER);
        output.writeInt(operations.size());
        for (V9WorldTerrainProtectionIndexCompiler.RepairOperation operation : operations) {
            putText(output, operation.stableId());
            output.writeInt(operation.kind().ordinal());
            writeBox(output, operation.bounds());
            putText(output, operation.materialId());
        }
    }

    /**
     * Six 4-byte big-endian ints, minimum corner before maximum corner, 24 bytes per box.
     */
    static void writeBox(DataOutputStream output,
                         V9WorldTerrainProtectionIndexCompiler.Box box) throws IOException {
        output.writeInt(box.minX());
        output.writeInt(box.minY());
        output.writeInt(box.minZ());
        output.writeInt(box.maxX());
        output.writeInt(box.maxY());
        output.writeInt(box.maxZ());
    }

    /**
     * Writes a 4-byte byte count, then the UTF-8 bytes. For example "é" writes length 2 followed
     * by two bytes, and an empty string writes only a length of 0. A null value throws
     * NullPointerException.
     */
    static void putText(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * Bytes pass through a DigestOutputStream over a null sink, so they are hashed as written and
     * never buffered. The try-with-resources closes the stream before digest() is read. SHA-256 is
     * required on every Java platform, so both checked exceptions are rewrapped as
     * IllegalStateException.
     */
    static String digest(Encoder encoder) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DataOutputStream output =
                         new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                encoder.write(output);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * A null value throws NullPointerException naming the label; a value that does not fully match
     * the pattern throws IllegalArgumentException.
     */
    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.matches("")) {
            throw new IllegalArgumentException(label + " must be lowercase SHA-256");
        }
        return value;
    }

    /**
     * Lets callers pass a lambda that writes fields. It is package-private, like digest, writeBox
     * and putText, so code in this package can reuse the same encoding.
     */
    @FunctionalInterface
    interface Encoder {
        void write(DataOutputStream output) throws IOException;
    }
}
