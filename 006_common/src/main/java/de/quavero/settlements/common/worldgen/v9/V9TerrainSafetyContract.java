/*
 * Decides whether terrain may be used. diagnose checks native terrain facts, planning overlay
 * facts and a carver disposition against a UseProfile, recording each failing check as a
 * BlockReason. The Diagnostic it returns holds a blocked flag, the reasons and a SHA-256 hash.
 * That hash covers a domain string, the format version, REVISION_ROOT, each input's versioned
 * canonical encoding and the reason ordinals. The records validate their fields in their
 * constructors, so malformed facts fail before any diagnosis. The shared putText and digest
 * helpers fix the byte layout that writeCanonical produces.
 */
package de.quavero.settlements.common.worldgen.v9;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Immutable source revision, safety diagnostic and terrain use profile for V9.
 *
 * <p>Native terrain facts, planning overlay facts and carver disposition are kept as separate
 * inputs. A diagnosis is blocked whenever the use profile does not allow the given facts; the
 * typed reasons and a hash over all inputs are part of the result.</p>
 */
public final class V9TerrainSafetyContract {
    /**
     * Written at the head of the diagnostic encoding; changing it changes every diagnostic hash.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Each of these versions leads its own record's canonical encoding, so bumping one changes
     * that record's semantic hash and all diagnostic hashes.
     */
    public static final int NATIVE_BASE_FACTS_VERSION = 1;
    public static final int PLANNING_OVERLAY_FACTS_VERSION = 1;
    public static final int TERRAIN_ADAPTATION_POLICY_VERSION = 1;
    /**
     * Computed once at class initialisation as the hex SHA-256 of the UTF-8 text, with no length
     * prefix. It is mixed into every diagnostic hash.
     */
    public static final String REVISION_ROOT = sha256Text(
            "");

    private static final String DIAGNOSTIC_DOMAIN =
            "";
    /**
     * Counted in UTF-8 bytes, not chars. For example 100 two-byte characters make 200 bytes, which
     * is rejected.
     */
    private static final int MAX_OWNERSHIP_ID_BYTES = 192;

    private V9TerrainSafetyContract() {
    }

    /**
     * Checks run in the same order as the BlockReason constants, so the list comes out in
     * declaration order with each reason at most once. Example: water and lava present under the
     * strict profile give [WATER, LAVA] with blocked true. Any null argument throws
     * NullPointerException before any check runs.
     */
    public static Diagnostic diagnose(NativeBaseTerrainFacts nativeFacts,
                                      PlanningOverlayFacts overlayFacts,
                                      CarverDisposition carverDisposition,
                                      UseProfile profile) {
        Objects.requireNonNull(nativeFacts, "native base terrain facts");
        Objects.requireNonNull(overlayFacts, "planning overlay facts");
        Objects.requireNonNull(carverDisposition, "carver disposition");
        Objects.requireNonNull(profile, "terrain use profile");

        ArrayList<BlockReason> reasons = new ArrayList<>();
        if (nativeFacts.water() && !profile.allowWater()) {
            reasons.add(BlockReason.WATER);
        }
        if (nativeFacts.lava() && !profile.allowLava()) {
            reasons.add(BlockReason.LAVA);
        }
        if (nativeFacts.ocean() && !profile.allowOcean()) {
            reasons.add(BlockReason.OCEAN);
        }
        // allowAquiferRisk waives both FLUID_CONTACT_RISK and UNKNOWN, and NONE never blocks.
        // Since the risk is a single value, at most one of these two reasons is added.
        if (nativeFacts.aquiferRisk() == AquiferRisk.FLUID_CONTACT_RISK
                && !profile.allowAquiferRisk()) {
            reasons.add(BlockReason.AQUIFER_RISK);
        }
        if (nativeFacts.aquiferRisk() == AquiferRisk.UNKNOWN && !profile.allowAquiferRisk()) {
            reasons.add(BlockReason.AQUIFER_UNKNOWN);
        }
        // No profile flag waives a foreign structure, global reservation or peer conflict.
        if (nativeFacts.foreignStructureConflict()) {
            reasons.add(BlockReason.FOREIGN_STRUCTURE);
        }
        if (profile.requiresInsideZone() && !overlayFacts.insideZone()) {
            reasons.add(BlockReason.OUTSIDE_ZONE);
        }
        if (overlayFacts.globalReservationConflict()) {
            reasons.add(BlockReason.GLOBAL_RESERVATION);
        }
        if (overlayFacts.peerConflict()) {
            reasons.add(BlockReason.PEER_CONFLICT);
        }
        if (profile.requiresReservationSafe() && !overlayFacts.reservedSafe()) {
            reasons.add(BlockReason.RESERVATION_UNSAFE);
        }
        // NATIVE_PRESERVED never blocks. The two carver reasons exclude each other, because the
        // disposition cannot be both values.
        if (profile.requiresCarverResolution()
                && carverDisposition == CarverDisposition.UNKNOWN) {
            reasons.add(BlockReason.CARVER_UNKNOWN);
        }
        // An empty ownership id means no owner, which the overlay record allows; here it blocks a
        // carver marked as owned and repaired.
        if (profile.requiresCarverResolution()
                && carverDisposition == CarverDisposition.DTC_OWNED_PROTECTED_AND_REPAIRED
                && overlayFacts.ownershipStableId().isEmpty()) {
            reasons.add(BlockReason.MISSING_OWNERSHIP);
        }

        // blocked is derived as "reasons not empty", which the Diagnostic constructor checks
        // again.
        List<BlockReason> frozen = List.copyOf(reasons);
        return new Diagnostic(!frozen.isEmpty(), frozen, diagnosticHash(
                nativeFacts, overlayFacts, carverDisposition, profile, frozen));
    }

    /**
     * Hashes domain, format version and revision root, then the native facts, overlay facts,
     * carver ordinal and profile, each in canonical form, then the reason count and ordinals. Any
     * change to an input or to the reason list changes the hash.
     */
    private static String diagnosticHash(NativeBaseTerrainFacts nativeFacts,
                                         PlanningOverlayFacts overlayFacts,
                                         CarverDisposition carverDisposition,
                                         UseProfile profile,
                                         List<BlockReason> reasons) {
        return digest(output -> {
            putText(output, DIAGNOSTIC_DOMAIN);
            output.writeInt(FORMAT_VERSION);
            putText(output, REVISION_ROOT);
            nativeFacts.writeCanonical(output);
            overlayFacts.writeCanonical(output);
            // Ordinals are hashed, so reordering the enum constants would change existing hashes.
            output.writeInt(carverDisposition.ordinal());
            profile.writeCanonical(output);
            output.writeInt(reasons.size());
            for (BlockReason reason : reasons) {
                output.writeInt(reason.ordinal());
            }
        });
    }

    public enum AquiferRisk {
        NONE,
        FLUID_CONTACT_RISK,
        UNKNOWN
    }

    public enum CarverDisposition {
        NATIVE_PRESERVED,
        DTC_OWNED_PROTECTED_AND_REPAIRED,
        UNKNOWN
    }

    /**
     * Declared in the order diagnose checks them; their ordinals enter the diagnostic hash.
     */
    public enum BlockReason {
        WATER,
        LAVA,
        OCEAN,
        AQUIFER_RISK,
        AQUIFER_UNKNOWN,
        FOREIGN_STRUCTURE,
        OUTSIDE_ZONE,
        GLOBAL_RESERVATION,
        PEER_CONFLICT,
        RESERVATION_UNSAFE,
        CARVER_UNKNOWN,
        MISSING_OWNERSHIP
    }

    /**
     * Semantic native terrain summary; the slope must be non-negative.
     */
    public record NativeBaseTerrainFacts(
            int surfaceHalfY,
            int slope,
            int biomeCode,
            int hydrologyCode,
            boolean water,
            boolean lava,
            boolean ocean,
            AquiferRisk aquiferRisk,
            boolean foreignStructureConflict
    ) {
        /**
         * Rejects a negative slope with IllegalArgumentException, and a null aquifer risk with
         * NullPointerException.
         */
        public NativeBaseTerrainFacts {
            if (slope < 0) {
                throw new IllegalArgumentException("native terrain slope must be non-negative");
            }
            Objects.requireNonNull(aquiferRisk, "native aquifer risk");
        }

        /**
         * Covers only this record's encoding, with no domain or revision root, so it never equals
         * a diagnostic hash built from the same facts.
         */
        public String semanticHash() {
            return digest(this::writeCanonical);
        }

        /**
         * Booleans take one byte each and ints four; the field order is part of the hash.
         */
        private void writeCanonical(DataOutputStream output) throws IOException {
            output.writeInt(NATIVE_BASE_FACTS_VERSION);
            output.writeInt(surfaceHalfY);
            output.writeInt(slope);
            output.writeInt(biomeCode);
            output.writeInt(hydrologyCode);
            output.writeBoolean(water);
            output.writeBoolean(lava);
            output.writeBoolean(ocean);
            output.writeInt(aquiferRisk.ordinal());
            output.writeBoolean(foreignStructureConflict);
        }
    }

    /**
     * Planning-phase facts. The ownership stable id may be empty.
     */
    public record PlanningOverlayFacts(
            int macroZoneOrdinal,
            boolean insideZone,
            boolean globalReservationConflict,
            boolean peerConflict,
            boolean reservedSafe,
            String ownershipStableId
    ) {
        /**
         * Accepts a macro-zone ordinal from 0 to 4, so -1 and 5 both throw
         * IllegalArgumentException. The ownership id is checked before any field is assigned.
         */
        public PlanningOverlayFacts(int macroZoneOrdinal,
                                    boolean insideZone,
                                    boolean globalReservationConflict,
                                    boolean peerConflict,
                                    boolean reservedSafe,
                                    String ownershipStableId) {
            if (macroZoneOrdinal < 0 || macroZoneOrdinal >= 5) {
                throw new IllegalArgumentException("overlay macro-zone ordinal must be 0..4");
            }
            // Empty is allowed, so the id only has to be non-null, free of U+0000 and at most 192
            // UTF-8 bytes.
            ownershipStableId = requireText(ownershipStableId, "ownership stable id", true);
            this.macroZoneOrdinal = macroZoneOrdinal;
            this.insideZone = insideZone;
            this.globalReservationConflict = globalReservationConflict;
            this.peerConflict = peerConflict;
            this.reservedSafe = reservedSafe;
            this.ownershipStableId = ownershipStableId;
        }

        public String semanticHash() {
            return digest(this::writeCanonical);
        }

        private void writeCanonical(DataOutputStream output) throws IOException {
            output.writeInt(PLANNING_OVERLAY_FACTS_VERSION);
            output.writeInt(macroZoneOrdinal);
            output.writeBoolean(insideZone);
            output.writeBoolean(globalReservationConflict);
            output.writeBoolean(peerConflict);
            output.writeBoolean(reservedSafe);
            putText(output, ownershipStableId);
        }
    }

    /**
     * Terrain use allowed for a placement. The strict profile allows no water, lava, ocean or
     * aquifer risk and requires every zone, reservation and carver check.
     */
    public record UseProfile(
            boolean allowWater,
            boolean allowLava,
            boolean allowOcean,
            boolean allowAquiferRisk,
            boolean requiresInsideZone,
            boolean requiresReservationSafe,
            boolean requiresCarverResolution
    ) {
        /**
         * Every allow flag is false and every requires flag is true, so all twelve block reasons
         * can be raised under this profile.
         */
        public static UseProfile strictOwnedConstruction() {
            return new UseProfile(false, false, false, false, true, true, true);
        }

        /**
         * UseProfile has no semanticHash; its encoding appears only inside the diagnostic hash.
         */
        private void writeCanonical(DataOutputStream output) throws IOException {
            output.writeInt(TERRAIN_ADAPTATION_POLICY_VERSION);
            output.writeBoolean(allowWater);
            output.writeBoolean(allowLava);
            output.writeBoolean(allowOcean);
            output.writeBoolean(allowAquiferRisk);
            output.writeBoolean(requiresInsideZone);
            output.writeBoolean(requiresReservationSafe);
            output.writeBoolean(requiresCarverResolution);
        }
    }

    public record Diagnostic(boolean blocked, List<BlockReason> reasons, String diagnosticHash) {
        /**
         * Copies reasons into an unmodifiable list, throwing on null. The hash must pass
         * requireSha256, and blocked must equal "reasons not empty", so a blocked result without
         * reasons, or the reverse, cannot be built.
         */
        public Diagnostic {
            reasons = List.copyOf(Objects.requireNonNull(reasons, "diagnostic reasons"));
            diagnosticHash = requireSha256(diagnosticHash, "diagnostic hash");
            if (blocked != !reasons.isEmpty()) {
                throw new IllegalArgumentException(
                        "blocked diagnostic must equal non-empty typed reasons");
            }
        }
    }

    @FunctionalInterface
    private interface Writer {
        void write(DataOutputStream output) throws IOException;
    }

    /**
     * Throws NullPointerException on null. Throws IllegalArgumentException when the value is empty
     * and empty is not allowed, holds a U+0000 character, or exceeds MAX_OWNERSHIP_ID_BYTES in
     * UTF-8.
     */
    private static String requireText(String value, String label, boolean emptyAllowed) {
        Objects.requireNonNull(value, label);
        if ((!emptyAllowed && value.isEmpty()) || value.indexOf(0) >= 0
                || value.getBytes(StandardCharsets.UTF_8).length > MAX_OWNERSHIP_ID_BYTES) {
            throw new IllegalArgumentException(label + " is malformed");
        }
        return value;
    }

    /**
     * A null value throws NullPointerException; a value that does not fully match the pattern
     * throws IllegalArgumentException.
     */
    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.matches("")) {
            throw new IllegalArgumentException(label + " must be lowercase SHA-256");
        }
        return value;
    }

    /**
     * Hashes the raw UTF-8 bytes without a length prefix, unlike digest with putText.
     */
    private static String sha256Text(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Buffers the whole encoding in memory, then hashes it once. Closing the DataOutputStream
     * before toByteArray makes sure every written byte is flushed.
     */
    private static String digest(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                writer.write(output);
            }
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(bytes.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Same layout as the macro program's putText: a 4-byte byte length, then UTF-8 bytes. An empty
     * id therefore writes only a zero length.
     */
    private static void putText(DataOutputStream output, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(encoded.length);
        output.write(encoded);
    }
}
