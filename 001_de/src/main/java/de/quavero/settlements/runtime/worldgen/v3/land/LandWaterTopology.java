/*
 * Holds a land/water layout for one world seed, checks it when built, and answers per-block water
 * questions from it. The canonical constructor accepts exactly two combinations: a version-1
 * topology under synthetic authority, whose ocean wedge, rivers, lakes, certificates and audit
 * must meet fixed bounds, or a version-2 topology under delegated-native authority, which must
 * carry no water fields and an all-zero audit. Under synthetic authority, samplePacked classifies
 * a block by the ocean signed distance, then rivers, then lakes, and packs class, depth and score
 * into one long that sample and the static accessors decode. guaranteesDrySquare and
 * guaranteedLand answer only for synthetic authority, and canonicalBytes and canonicalHash give a
 * stable codec encoding of the whole record.
 */
package de.quavero.settlements.runtime.worldgen.v3.land;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Every instance, whether built directly, through the 10-argument constructor or through CODEC,
 * passes the canonical constructor's checks, so code holding one can rely on those rules.
 */
public record LandWaterTopology(
        int schemaVersion,
        int topologyVersion,
        String contractId,
        NatureAuthority natureAuthority,
        long worldSeed,
        int topologyAttempt,
        OceanField oceanField,
        List<RiverField> rivers,
        List<LakeField> lakes,
        List<LandComponentCertificate> landCertificates,
        TopologyAudit audit) {
    /**
     * Only schema 1 exists; the codec caps schema_version at this value and the constructor
     * rejects anything else.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int TOPOLOGY_VERSION = 2;
    /**
     * Required contract id for topology version 2; version 1 must instead carry the v1 contract
     * string checked in the constructor.
     */
    public static final String CONTRACT_ID = "b7_settlements:city_world/land_water_v2";
    /**
     * Minimum transition width for every land certificate, enforced by the certificate constructor
     * and again by the synthetic certificate check.
     */
    public static final int REQUIRED_TRANSITION_BLOCKS = 112;
    /**
     * Minimum certificate half extent; with 640 a certified square spans from center-640 to
     * center+640 on each axis.
     */
    public static final int REQUIRED_CERTIFICATE_HALF_EXTENT_BLOCKS = 640;

    /**
     * Field order here must match the canonical constructor's parameter order because apply passes
     * the values positionally. A missing nature_authority decodes as SYNTHETIC_V1, so older data
     * without that field is read as a synthetic topology. The codec also bounds topology_attempt
     * to 0..64, which the constructor itself does not check.
     */
    public static final Codec<LandWaterTopology> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(LandWaterTopology::schemaVersion),
            Codec.intRange(1, TOPOLOGY_VERSION).fieldOf("topology_version").forGetter(LandWaterTopology::topologyVersion),
            Codec.STRING.fieldOf("contract_id").forGetter(LandWaterTopology::contractId),
            NatureAuthority.CODEC.optionalFieldOf("nature_authority", NatureAuthority.SYNTHETIC_V1)
                    .forGetter(LandWaterTopology::natureAuthority),
            Codec.LONG.fieldOf("world_seed").forGetter(LandWaterTopology::worldSeed),
            Codec.intRange(0, 64).fieldOf("topology_attempt").forGetter(LandWaterTopology::topologyAttempt),
            OceanField.CODEC.fieldOf("ocean_field").forGetter(LandWaterTopology::oceanField),
            RiverField.CODEC.listOf().fieldOf("rivers").forGetter(LandWaterTopology::rivers),
            LakeField.CODEC.listOf().fieldOf("lakes").forGetter(LandWaterTopology::lakes),
            LandComponentCertificate.CODEC.listOf().fieldOf("land_certificates")
                    .forGetter(LandWaterTopology::landCertificates),
            TopologyAudit.CODEC.fieldOf("audit").forGetter(LandWaterTopology::audit)
    ).apply(instance, LandWaterTopology::new));

    /**
     * Defaults the authority to SYNTHETIC_V1, so this constructor only succeeds for topology
     * version 1 with the v1 contract id; a version-2 call through it always throws.
     */
    public LandWaterTopology(int schemaVersion,
                             int topologyVersion,
                             String contractId,
                             long worldSeed,
                             int topologyAttempt,
                             OceanField oceanField,
                             List<RiverField> rivers,
                             List<LakeField> lakes,
                             List<LandComponentCertificate> landCertificates,
                             TopologyAudit audit) {
        this(schemaVersion, topologyVersion, contractId, NatureAuthority.SYNTHETIC_V1, worldSeed,
                topologyAttempt, oceanField, rivers, lakes, landCertificates, audit);
    }

    /**
     * Parameters are normalized in place before the fields are assigned at the end, so every check
     * below sees the copied and sorted lists rather than the caller's ones.
     */
    public LandWaterTopology(int schemaVersion,
                             int topologyVersion,
                             String contractId,
                             NatureAuthority natureAuthority,
                             long worldSeed,
                             int topologyAttempt,
                             OceanField oceanField,
                             List<RiverField> rivers,
                             List<LakeField> lakes,
                             List<LandComponentCertificate> landCertificates,
                             TopologyAudit audit) {
        // A null authority fails here, before the version check compares it by identity.
        natureAuthority = Objects.requireNonNull(natureAuthority, "nature authority");
        // Version 2 is valid only together with the current contract id and delegated-native
        // authority; for example version 2 with SYNTHETIC_V1 matches neither branch and throws.
        boolean validCurrent = topologyVersion == TOPOLOGY_VERSION && CONTRACT_ID.equals(contractId)
                && natureAuthority == NatureAuthority.DELEGATED_NATIVE;
        // Version 1 topologies are only accepted with the synthetic authority.
        boolean validLegacy = topologyVersion == 1
                && "b7_settlements:city_world/land_water_v1".equals(contractId)
                && natureAuthority == NatureAuthority.SYNTHETIC_V1;
        // The schema must be exactly 1, and at least one of the two authority combinations must
        // hold.
        if (schemaVersion != CURRENT_SCHEMA_VERSION || !(validCurrent || validLegacy)) {
            throw new IllegalArgumentException("unsupported CITY-WORLD-V3 land/water topology");
        }
        oceanField = Objects.requireNonNull(oceanField, "ocean field");
        // Null river and lake lists become empty; non-null lists are copied into unmodifiable
        // lists, so later changes by the caller do not reach this record.
        rivers = rivers == null ? List.of() : List.copyOf(rivers);
        lakes = lakes == null ? List.of() : List.copyOf(lakes);
        // Certificates are sorted by zone progression index, so the stored order and the encoded
        // bytes do not depend on the order the caller supplied. A null element fails inside the
        // comparator.
        landCertificates = landCertificates == null ? List.of() : landCertificates.stream()
                .sorted(Comparator.comparingInt(certificate -> certificate.zone().progressionIndex()))
                .toList();
        audit = Objects.requireNonNull(audit, "land/water topology audit");
        // A null certificate list has become empty by now and is judged by this same count check.
        if (landCertificates.size() != MacroZone.values().length) {
            throw new IllegalArgumentException("land/water topology requires five certificates");
        }
        // After sorting, the certificate at position i must have progression index i, so a
        // duplicate or a gap fails; indices 0,1,1,3,4 put index 1 at position 2 and throw.
        for (int index = 0; index < landCertificates.size(); index++) {
            LandComponentCertificate certificate = landCertificates.get(index);
            boolean invalidOrigin = certificate.zone().progressionIndex() != index;
            // Synthetic certificates must claim connectivity, dryness and all four rotations, and
            // carry at least the required transition width.
            boolean invalidSynthetic = natureAuthority == NatureAuthority.SYNTHETIC_V1
                    && (!certificate.connected()
                    || !certificate.analyticallyDry()
                    || !certificate.supportsAllFourRotations()
                    || certificate.transitionBlocks() < REQUIRED_TRANSITION_BLOCKS);
            // Delegated-native certificates must not claim connectivity, dryness or rotation proof.
            boolean invalidDelegated = natureAuthority == NatureAuthority.DELEGATED_NATIVE
                    && (certificate.connected() || certificate.analyticallyDry()
                    || certificate.supportsAllFourRotations());
            if (invalidOrigin || invalidSynthetic || invalidDelegated) {
                throw new IllegalArgumentException("invalid mandatory land certificate");
            }
        }
        // Synthetic audits must report at most 15% ocean, no closed ocean paths, no non-zero
        // winding components, at most 0.375 angular ocean share, at least four dry passages, and
        // one certified zone per MacroZone constant.
        boolean invalidAudit = natureAuthority == NatureAuthority.SYNTHETIC_V1
                && (audit.oceanFraction() > 0.15D
                || audit.closedOceanPaths() != 0
                || audit.nonZeroWindingComponents() != 0
                || audit.maximumOceanAngularShare() > 0.375D
                || audit.dryPassageCount() < 4
                || audit.certifiedMandatoryZones() != MacroZone.values().length);
        // Delegated-native topologies must carry no synthetic water fields and an all-zero audit.
        boolean invalidMixedAuthority = natureAuthority == NatureAuthority.DELEGATED_NATIVE
                && (oceanField.mode() != OceanMode.DELEGATED_NATIVE
                || !rivers.isEmpty()
                || !lakes.isEmpty()
                || audit.gridStepBlocks() != 0
                || audit.angularSamplesPerBand() != 0
                || audit.sampledCells() != 0
                || audit.oceanCells() != 0
                || audit.riverCells() != 0
                || audit.scenicWaterCells() != 0
                || audit.oceanFraction() != 0.0D
                || audit.oceanComponents() != 0
                || audit.closedOceanPaths() != 0
                || audit.nonZeroWindingComponents() != 0
                || audit.maximumOceanAngularShare() != 0.0D
                || audit.dryPassageCount() != 0
                || audit.certifiedMandatoryZones() != 0);
        // Both audit failures share one message, so the exception text does not tell which
        // authority rule was broken.
        if (invalidAudit || invalidMixedAuthority) {
            throw new IllegalArgumentException("land/water ring exclusion audit failed");
        }
        // Fields are assigned only after every check has passed, so a rejected topology never
        // exists as an object.
        this.schemaVersion = schemaVersion;
        this.topologyVersion = topologyVersion;
        this.contractId = contractId;
        this.natureAuthority = natureAuthority;
        this.worldSeed = worldSeed;
        this.topologyAttempt = topologyAttempt;
        this.oceanField = oceanField;
        this.rivers = rivers;
        this.lakes = lakes;
        this.landCertificates = landCertificates;
        this.audit = audit;
    }

    /**
     * Decodes the packed long with the same masks and shifts as the static accessors below.
     */
    public Sample sample(int blockX, int blockZ) {
        long packed = samplePacked(blockX, blockZ);
        return new Sample(
                WaterClass.values()[(int) (packed & 7L)],
                (int) ((packed >>> 3) & 63L),
                (int) (packed >> 9));
    }

    /**
     * Throws for delegated-native authority because such a topology holds no water fields to
     * sample.
     */
    public long samplePacked(int blockX, int blockZ) {
        if (natureAuthority == NatureAuthority.DELEGATED_NATIVE) {
            throw new IllegalStateException("delegated-native C3 topology is not a terrain or water sampler");
        }
        // Negative scores lie on the ocean side of the coast; the coast band is the closed
        // interval from -coastWidth to +coastWidth.
        double oceanScore = oceanField.signedDistance(blockX, blockZ);
        // With coastWidth 64, a score of -70 is below -64 and is ocean, while a score of 30 falls
        // in the coast band on the next check.
        if (oceanScore < -oceanField.coastWidthBlocks()) {
            return pack(WaterClass.OCEAN, oceanField.oceanDepthBlocks(blockX, blockZ), oceanScore);
        }
        if (oceanScore <= oceanField.coastWidthBlocks()) {
            return pack(WaterClass.COAST, 0, oceanScore);
        }
        // Rivers and lakes are tested only beyond the coast band, so water there is reported as
        // ocean or coast. The first matching river wins, and rivers take precedence over lakes, so
        // list order decides overlaps.
        for (int index = 0; index < rivers.size(); index++) {
            RiverField river = rivers.get(index);
            if (river.contains(blockX, blockZ)) {
                return pack(WaterClass.RIVER, river.depthBlocks(), oceanScore);
            }
        }
        for (int index = 0; index < lakes.size(); index++) {
            LakeField lake = lakes.get(index);
            if (lake.contains(blockX, blockZ)) {
                return pack(WaterClass.SCENIC_WATER, lake.depthBlocks(), oceanScore);
            }
        }
        // Land still carries the ocean score, so callers can read how far inland the block sits.
        return pack(WaterClass.LAND, 0, oceanScore);
    }

    /**
     * Ordinals 0 to 4 of WaterClass fit the three low bits; reordering the enum constants changes
     * both packing and decoding.
     */
    public static WaterClass packedWaterClass(long packed) {
        return WaterClass.values()[(int) (packed & 7L)];
    }

    /**
     * Unsigned shift and a six-bit mask yield 0..63, matching the clamp applied in pack.
     */
    public static int packedDepthBlocks(long packed) {
        return (int) ((packed >>> 3) & 63L);
    }

    /**
     * Arithmetic shift keeps the sign, so negative ocean scores decode back to the same negative
     * Q12 value.
     */
    public static int packedScoreQ12(long packed) {
        return (int) (packed >> 9);
    }

    /**
     * Returns the same certificate as planningAnchor, but only when synthetic authority backs its
     * dryness claim.
     */
    public Optional<LandComponentCertificate> guaranteedLand(MacroZone zone) {
        if (natureAuthority != NatureAuthority.SYNTHETIC_V1) {
            // Only synthetic topologies carry an analytic dry-land guarantee.
            return Optional.empty();
        }
        return planningAnchor(zone);
    }

    /**
     * Linear search over the sorted certificates; it answers for either authority, since delegated
     * certificates still name a zone and a center.
     */
    public Optional<LandComponentCertificate> planningAnchor(MacroZone zone) {
        for (int index = 0; index < landCertificates.size(); index++) {
            LandComponentCertificate certificate = landCertificates.get(index);
            if (certificate.zone() == zone) {
                return Optional.of(certificate);
            }
        }
        return Optional.empty();
    }

    /**
     * Combines a conservative ocean test on the square's circumscribed circle with bounding tests
     * for every river and lake; true means none of those tests could place water in the square.
     */
    public boolean guaranteesDrySquare(int centerX, int centerZ, int halfExtentBlocks) {
        if (natureAuthority != NatureAuthority.SYNTHETIC_V1) {
            // Delegated-native authority makes no synthetic dry-analytic claim.
            return false;
        }
        // The circle through the square's corners covers the whole square; a half extent of 640
        // gives ceil(905.09) = 906.
        int circumscribedRadius = (int) Math.ceil(halfExtentBlocks * Math.sqrt(2.0D));
        if (!oceanField.guaranteesLandCircle(centerX, centerZ, circumscribedRadius)) {
            return false;
        }
        // The square is inclusive on both ends, so a half extent h covers 2h+1 blocks per axis.
        int minX = centerX - halfExtentBlocks;
        int maxX = centerX + halfExtentBlocks;
        int minZ = centerZ - halfExtentBlocks;
        int maxZ = centerZ + halfExtentBlocks;
        for (RiverField river : rivers) {
            if (river.intersects(minX, minZ, maxX, maxZ)) {
                return false;
            }
        }
        for (LakeField lake : lakes) {
            if (lake.intersects(minX, minZ, maxX, maxZ)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes through CODEC, so the bytes follow the codec's field set and the certificate order
     * fixed in the constructor; river and lake order still affects them.
     */
    public byte[] canonicalBytes() {
        return CityWorldV3Math.canonicalBytes(CODEC, this);
    }

    /**
     * Hashes the canonical bytes, so two topologies with equal encoded fields give the same hash.
     */
    public String canonicalHash() {
        return CityWorldV3Math.sha256(canonicalBytes());
    }

    public boolean delegatesNativeNature() {
        return natureAuthority == NatureAuthority.DELEGATED_NATIVE;
    }

    // Bits 0-2: water class, bits 3-8: clamped depth, bits 9+: score in Q12 fixed point.
    private static long pack(WaterClass waterClass, int depthBlocks, double score) {
        // Scores are stored with 4096 steps per block and clamped to the int range, which limits
        // stored magnitudes to about 524288 blocks; for example -70.5 becomes -288768.
        int scoreQ12 = (int) Math.max(Integer.MIN_VALUE,
                Math.min(Integer.MAX_VALUE, Math.round(score * 4096.0D)));
        // The score is shifted as a long, so a negative value sign-fills the high bits while the
        // low nine bits stay free for class and depth.
        return waterClass.ordinal()
                | ((long) Math.min(63, Math.max(0, depthBlocks)) << 3)
                | ((long) scoreQ12 << 9);
    }

    /**
     * Selects which rule set the constructor applies and whether sampling and dry-land guarantees
     * are available.
     */
    public enum NatureAuthority {
        SYNTHETIC_V1,
        DELEGATED_NATIVE;

        /**
         * Names are written in lower case and read case-insensitively by upper-casing with
         * Locale.ROOT; a name that is not a constant makes valueOf throw.
         */
        private static final Codec<NatureAuthority> CODEC = Codec.STRING
                .xmap(value -> NatureAuthority.valueOf(value.toUpperCase(Locale.ROOT)),
                        value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * NOISY_OPEN_COAST uses the analytic wedge below; DELEGATED_NATIVE requires every numeric
     * field to be zero and makes the queries return neutral values.
     */
    public enum OceanMode {
        NOISY_OPEN_COAST,
        DELEGATED_NATIVE;

        private static final Codec<OceanMode> CODEC = Codec.STRING
                .xmap(value -> OceanMode.valueOf(value.toUpperCase(Locale.ROOT)),
                        value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The ordinal of each constant is what pack stores in the low three bits.
     */
    public enum WaterClass { LAND, COAST, OCEAN, RIVER, SCENIC_WATER }

    /**
     * Decoded form of one packed sample; the score stays in Q12 units, so divide by 4096 for
     * blocks.
     */
    public record Sample(WaterClass waterClass, int depthBlocks, int scoreQ12) {
        public Sample {
            Objects.requireNonNull(waterClass, "water class");
        }
    }

    /**
     * Describes an ocean as a noisy wedge in a coordinate frame rotated by one of 16 directions
     * around offsetX/offsetZ. signedDistance is negative inside the ocean, and
     * guaranteesLandCircle gives a conservative land test for a whole circle.
     */
    public record OceanField(OceanMode mode,
                             long salt,
                             int primaryCellSizeBlocks,
                             int secondaryCellSizeBlocks,
                             int tertiaryCellSizeBlocks,
                             int directionIndex,
                             int offsetX,
                             int offsetZ,
                             int tipBlocks,
                             int slopeQ16,
                             int noiseAmplitudeBlocks,
                             int coastWidthBlocks,
                             boolean usesZoneOrigin,
                             boolean usesRingDistance) {
        /**
         * Sixteen directions at 22.5-degree steps, shared with RiverField; index 0 points along +X
         * and index 4 along +Z.
         */
        private static final double[] COS = new double[16];
        private static final double[] SIN = new double[16];
        static {
            for (int index = 0; index < COS.length; index++) {
                double angle = index * (Math.PI * 2.0D / COS.length);
                COS[index] = Math.cos(angle);
                SIN[index] = Math.sin(angle);
            }
        }

        /**
         * The codec limits direction_index to 0..15, matching the 16-entry direction tables.
         */
        public static final Codec<OceanField> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                OceanMode.CODEC.fieldOf("mode").forGetter(OceanField::mode),
                Codec.LONG.fieldOf("salt").forGetter(OceanField::salt),
                Codec.INT.fieldOf("primary_cell_size_blocks").forGetter(OceanField::primaryCellSizeBlocks),
                Codec.INT.fieldOf("secondary_cell_size_blocks").forGetter(OceanField::secondaryCellSizeBlocks),
                Codec.INT.fieldOf("tertiary_cell_size_blocks").forGetter(OceanField::tertiaryCellSizeBlocks),
                Codec.intRange(0, 15).fieldOf("direction_index").forGetter(OceanField::directionIndex),
                Codec.INT.fieldOf("offset_x").forGetter(OceanField::offsetX),
                Codec.INT.fieldOf("offset_z").forGetter(OceanField::offsetZ),
                Codec.INT.fieldOf("tip_blocks").forGetter(OceanField::tipBlocks),
                Codec.INT.fieldOf("slope_q16").forGetter(OceanField::slopeQ16),
                Codec.INT.fieldOf("noise_amplitude_blocks").forGetter(OceanField::noiseAmplitudeBlocks),
                Codec.INT.fieldOf("coast_width_blocks").forGetter(OceanField::coastWidthBlocks),
                Codec.BOOL.fieldOf("uses_zone_origin").forGetter(OceanField::usesZoneOrigin),
                Codec.BOOL.fieldOf("uses_ring_distance").forGetter(OceanField::usesRingDistance)
        ).apply(instance, OceanField::new));

        /**
         * Both flags must be false in either mode, so any constructed ocean field has them false.
         */
        public OceanField {
            Objects.requireNonNull(mode, "ocean mode");
            boolean invalidDelegated = mode == OceanMode.DELEGATED_NATIVE
                    && (salt != 0L
                    || primaryCellSizeBlocks != 0
                    || secondaryCellSizeBlocks != 0
                    || tertiaryCellSizeBlocks != 0
                    || directionIndex != 0
                    || offsetX != 0
                    || offsetZ != 0
                    || tipBlocks != 0
                    || slopeQ16 != 0
                    || noiseAmplitudeBlocks != 0
                    || coastWidthBlocks != 0
                    || usesZoneOrigin
                    || usesRingDistance);
            // A synthetic field needs a non-zero salt, strictly shrinking cell sizes from a
            // primary of at least 512, a slope between 0.25 and 2.0 in Q16, non-negative noise
            // amplitude and a coast band of at least 64 blocks.
            boolean invalidSynthetic = mode != OceanMode.DELEGATED_NATIVE
                    && (salt == 0L
                    || primaryCellSizeBlocks < 512
                    || secondaryCellSizeBlocks >= primaryCellSizeBlocks
                    || tertiaryCellSizeBlocks >= secondaryCellSizeBlocks
                    || slopeQ16 < 16_384
                    || slopeQ16 > 131_072
                    || noiseAmplitudeBlocks < 0
                    || coastWidthBlocks < 64
                    || usesZoneOrigin
                    || usesRingDistance);
            if (invalidDelegated || invalidSynthetic) {
                throw new IllegalArgumentException("invalid independent open-ocean field");
            }
        }

        /**
         * Returns positive infinity for delegated mode so that any caller comparing against the
         * coast band sees land.
         */
        public double signedDistance(int blockX, int blockZ) {
            if (mode == OceanMode.DELEGATED_NATIVE) {
                return Double.POSITIVE_INFINITY;
            }
            double relativeX = (double) blockX - offsetX;
            double relativeZ = (double) blockZ - offsetZ;
            double cosine = COS[directionIndex];
            double sine = SIN[directionIndex];
            // Rotates the offset into coast axes: along follows the chosen direction and across is
            // perpendicular to it.
            double alongCoast = relativeX * cosine + relativeZ * sine;
            double acrossCoast = -relativeX * sine + relativeZ * cosine;
            // The three octave weights sum to 1.0, so the combined noise keeps the scale of a
            // single valueNoise2d call before being multiplied by the amplitude.
            double noiseField = CityWorldV3Math.valueNoise2d(
                    salt, blockX, blockZ, primaryCellSizeBlocks) * 0.62D
                    + CityWorldV3Math.valueNoise2d(
                    salt ^ 0x9E3779B97F4A7C15L, blockX, blockZ, secondaryCellSizeBlocks) * 0.27D
                    + CityWorldV3Math.valueNoise2d(
                    salt ^ 0xD1B54A32D192ED03L, blockX, blockZ, tertiaryCellSizeBlocks) * 0.11D;
            // Noise moves the wedge tip along the coast axis, which makes the shoreline wobble.
            double localTipX = tipBlocks + noiseField * noiseAmplitudeBlocks;
            double seaward = alongCoast - localTipX;
            // Behind the tip the ocean widens by slope times the distance back from the tip;
            // slopeQ16 65536 means one block of width per block.
            double inlandProgress = Math.max(0.0D, (localTipX - alongCoast)
                    * (slopeQ16 / 65_536.0D));
            // The score is the larger of the two edge distances, so it is negative only when a
            // point lies both behind the tip and within the widening band.
            double cross = Math.abs(acrossCoast) - inlandProgress;
            // Example with tip 0, no noise and slope 1.0: along -100 and across 30 give seaward
            // -100, inland progress 100 and cross -70, so the score is -70, which is ocean once
            // coastWidth is below 70.
            return Math.max(seaward, cross);
        }

        /**
         * Answers only for synthetic fields; true means the whole circle lies outside the wedge
         * even after widening by the noise and coast margins.
         */
        public boolean guaranteesLandCircle(int centerX, int centerZ, int radiusBlocks) {
            if (mode == OceanMode.DELEGATED_NATIVE) {
                return false;
            }
            double relativeX = (double) centerX - offsetX;
            double relativeZ = (double) centerZ - offsetZ;
            double cosine = COS[directionIndex];
            double sine = SIN[directionIndex];
            double alongCoast = relativeX * cosine + relativeZ * sine;
            double acrossCoast = -relativeX * sine + relativeZ * cosine;
            // Amplitude plus coast width serves as the margin by which the noisy tip and the coast
            // band are assumed to extend.
            double noiseBound = noiseAmplitudeBlocks + coastWidthBlocks;
            // The circle's smallest along value is where the wedge would be widest over it.
            double closestOceanUpstream = alongCoast - radiusBlocks;
            // If even the circle's nearest along value is past the widened tip, the whole circle
            // is on the dry side.
            if (closestOceanUpstream >= tipBlocks + noiseBound) {
                return true;
            }
            // The widest band width over the circle uses the widened tip and the circle's smallest
            // along value.
            double widestInlandProgress = (tipBlocks + noiseBound - closestOceanUpstream)
                    * (slopeQ16 / 65_536.0D);
            // Example with tip 0, amplitude 100, coast 64 and slope 1.0: center along 0, across
            // 1000, radius 200 gives a widest progress of 364, and 800 is at least 528, so the
            // circle is land.
            double closestAbsoluteCross = Math.abs(acrossCoast) - radiusBlocks;
            return closestAbsoluteCross >= widestInlandProgress + noiseBound;
        }

        /**
         * Depth starts at 6 and grows one block per 160 blocks inside the ocean, capped at 32; a
         * score of -1000 gives 6 + 6 = 12.
         */
        public int oceanDepthBlocks(int blockX, int blockZ) {
            if (mode == OceanMode.DELEGATED_NATIVE) {
                return 0;
            }
            double inlandDistance = -signedDistance(blockX, blockZ);
            // The result stays within 6..32, below the six-bit clamp in pack.
            return 6 + Math.min(26, Math.max(0, (int) (inlandDistance / 160.0D)));
        }
    }

    /**
     * A straight river strip of given half length and half width, rotated by one of the 16
     * directions and bent sideways by value noise.
     */
    public record RiverField(long salt,
                             int directionIndex,
                             int centerX,
                             int centerZ,
                             int halfLengthBlocks,
                             int halfWidthBlocks,
                             int depthBlocks,
                             int meanderCellSizeBlocks,
                             int meanderAmplitudeBlocks) {
        /**
         * Reuses the ocean's direction tables, so the same direction index means the same angle in
         * both fields.
         */
        private static final double[] COS = OceanField.COS;
        private static final double[] SIN = OceanField.SIN;

        public static final Codec<RiverField> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("salt").forGetter(RiverField::salt),
                Codec.intRange(0, 15).fieldOf("direction_index").forGetter(RiverField::directionIndex),
                Codec.INT.fieldOf("center_x").forGetter(RiverField::centerX),
                Codec.INT.fieldOf("center_z").forGetter(RiverField::centerZ),
                Codec.INT.fieldOf("half_length_blocks").forGetter(RiverField::halfLengthBlocks),
                Codec.intRange(2, 16).fieldOf("half_width_blocks").forGetter(RiverField::halfWidthBlocks),
                Codec.intRange(1, 32).fieldOf("depth_blocks").forGetter(RiverField::depthBlocks),
                Codec.INT.fieldOf("meander_cell_size_blocks").forGetter(RiverField::meanderCellSizeBlocks),
                Codec.INT.fieldOf("meander_amplitude_blocks").forGetter(RiverField::meanderAmplitudeBlocks)
        ).apply(instance, RiverField::new));

        /**
         * The constructor repeats the codec's width and depth ranges and adds minimums for salt,
         * length and meander cell size.
         */
        public RiverField {
            if (salt == 0L || directionIndex < 0 || directionIndex >= 16 || halfLengthBlocks < 256
                    || halfWidthBlocks < 2 || halfWidthBlocks > 16 || depthBlocks < 1
                    || depthBlocks > 32 || meanderCellSizeBlocks < 128 || meanderAmplitudeBlocks < 0) {
                throw new IllegalArgumentException("invalid V3 river field");
            }
        }

        /**
         * Projects the block onto river axes; points beyond either end are rejected before any
         * noise is computed.
         */
        public boolean contains(int blockX, int blockZ) {
            double relativeX = (double) blockX - centerX;
            double relativeZ = (double) blockZ - centerZ;
            double along = relativeX * COS[directionIndex] + relativeZ * SIN[directionIndex];
            if (Math.abs(along) > halfLengthBlocks) {
                return false;
            }
            double across = -relativeX * SIN[directionIndex] + relativeZ * COS[directionIndex];
            // Meander noise is sampled at the block's world coordinates and shifts the strip's
            // centerline sideways by up to the amplitude scale.
            double meander = CityWorldV3Math.valueNoise2d(salt, blockX, blockZ, meanderCellSizeBlocks)
                    * meanderAmplitudeBlocks;
            return Math.abs(across - meander) <= halfWidthBlocks;
        }

        /**
         * A coarse test that ignores the river's direction: it compares center distance against
         * the river's full reach plus the box's half diagonal, so it can report overlap where none
         * exists but covers the whole strip.
         */
        public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            int sampledCenterX = minX + (maxX - minX) / 2;
            int sampledCenterZ = minZ + (maxZ - minZ) / 2;
            // Half diagonal of the box, rounded up; a 0..1280 box gives ceil(905.09) = 906.
            int bounds = (int) Math.ceil(Math.hypot(maxX - minX, maxZ - minZ) / 2.0D);
            double centerDistance = Math.hypot(sampledCenterX - centerX, sampledCenterZ - centerZ);
            // With half length 256, meander amplitude 32 and half width 8, the river overlaps the
            // 0..1280 box when its center lies within 1202 blocks of (640, 640).
            return centerDistance <= halfLengthBlocks + bounds + meanderAmplitudeBlocks + halfWidthBlocks;
        }
    }

    /**
     * An axis-aligned elliptical lake whose radii both grow or shrink by the same noise value at
     * each block.
     */
    public record LakeField(long salt,
                            int centerX,
                            int centerZ,
                            int radiusXBlocks,
                            int radiusZBlocks,
                            int depthBlocks,
                            int edgeNoiseBlocks) {
        /**
         * The codec bounds radii to 8..96, depth to 1..16 and edge noise to 0..16; the constructor
         * itself checks only the salt.
         */
        public static final Codec<LakeField> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("salt").forGetter(LakeField::salt),
                Codec.INT.fieldOf("center_x").forGetter(LakeField::centerX),
                Codec.INT.fieldOf("center_z").forGetter(LakeField::centerZ),
                Codec.intRange(8, 96).fieldOf("radius_x_blocks").forGetter(LakeField::radiusXBlocks),
                Codec.intRange(8, 96).fieldOf("radius_z_blocks").forGetter(LakeField::radiusZBlocks),
                Codec.intRange(1, 16).fieldOf("depth_blocks").forGetter(LakeField::depthBlocks),
                Codec.intRange(0, 16).fieldOf("edge_noise_blocks").forGetter(LakeField::edgeNoiseBlocks)
        ).apply(instance, LakeField::new));

        public LakeField {
            if (salt == 0L) {
                throw new IllegalArgumentException("lake salt is required");
            }
        }

        /**
         * Noise is sampled with a fixed 64-block cell size, and the same offset is added to both
         * radii.
         */
        public boolean contains(int blockX, int blockZ) {
            double noiseBlocks = CityWorldV3Math.valueNoise2d(salt, blockX, blockZ, 64) * edgeNoiseBlocks;
            // Radii are floored at 4 blocks so negative noise cannot shrink the ellipse to zero or
            // flip its sign.
            double effectiveRadiusX = Math.max(4.0D, radiusXBlocks + noiseBlocks);
            double effectiveRadiusZ = Math.max(4.0D, radiusZBlocks + noiseBlocks);
            double normalizedX = (blockX - centerX) / effectiveRadiusX;
            double normalizedZ = (blockZ - centerZ) / effectiveRadiusZ;
            return normalizedX * normalizedX + normalizedZ * normalizedZ <= 1.0D;
        }

        /**
         * Finds the box point nearest the lake center and tests it against the ellipse widened by
         * edgeNoiseBlocks on both axes.
         */
        public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            // Clamping the center into the box gives the nearest box point; a center inside the
            // box maps to itself.
            int nearestX = Math.max(minX, Math.min(maxX, centerX));
            int nearestZ = Math.max(minZ, Math.min(maxZ, centerZ));
            // Division is done in double so small offsets do not truncate to zero.
            double normalizedX = (nearestX - centerX) / (double) (radiusXBlocks + edgeNoiseBlocks);
            double normalizedZ = (nearestZ - centerZ) / (double) (radiusZBlocks + edgeNoiseBlocks);
            return normalizedX * normalizedX + normalizedZ * normalizedZ <= 1.0D;
        }
    }

    /**
     * Declares one zone's land anchor: a square around the center, its transition width, the
     * claims checked against the authority, and a sector ordinal.
     */
    public record LandComponentCertificate(MacroZone zone,
                                           int centerX,
                                           int centerZ,
                                           int halfExtentBlocks,
                                           int transitionBlocks,
                                           boolean connected,
                                           boolean analyticallyDry,
                                           boolean supportsAllFourRotations,
                                           int sectorOrdinal) {
        public static final Codec<LandComponentCertificate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                MacroZone.CODEC.fieldOf("zone").forGetter(LandComponentCertificate::zone),
                Codec.INT.fieldOf("center_x").forGetter(LandComponentCertificate::centerX),
                Codec.INT.fieldOf("center_z").forGetter(LandComponentCertificate::centerZ),
                Codec.INT.fieldOf("half_extent_blocks").forGetter(LandComponentCertificate::halfExtentBlocks),
                Codec.INT.fieldOf("transition_blocks").forGetter(LandComponentCertificate::transitionBlocks),
                Codec.BOOL.fieldOf("connected").forGetter(LandComponentCertificate::connected),
                Codec.BOOL.fieldOf("analytically_dry").forGetter(LandComponentCertificate::analyticallyDry),
                Codec.BOOL.fieldOf("supports_all_four_rotations")
                        .forGetter(LandComponentCertificate::supportsAllFourRotations),
                Codec.INT.fieldOf("sector_ordinal").forGetter(LandComponentCertificate::sectorOrdinal)
        ).apply(instance, LandComponentCertificate::new));

        /**
         * Geometry rules hold under both authorities, so even delegated-native certificates need a
         * half extent of at least 640 and a transition of at least 112.
         */
        public LandComponentCertificate {
            Objects.requireNonNull(zone, "land certificate zone");
            if (halfExtentBlocks < REQUIRED_CERTIFICATE_HALF_EXTENT_BLOCKS
                    || transitionBlocks < REQUIRED_TRANSITION_BLOCKS
                    || sectorOrdinal < 0) {
                throw new IllegalArgumentException("invalid land certificate geometry");
            }
        }
    }

    /**
     * Summary counts from a sampling pass, checked against authority-specific limits by the
     * topology constructor.
     */
    public record TopologyAudit(int gridStepBlocks,
                                int angularSamplesPerBand,
                                int sampledCells,
                                int oceanCells,
                                int riverCells,
                                int scenicWaterCells,
                                double oceanFraction,
                                int oceanComponents,
                                int closedOceanPaths,
                                int nonZeroWindingComponents,
                                double maximumOceanAngularShare,
                                int dryPassageCount,
                                int certifiedMandatoryZones) {
        public static final Codec<TopologyAudit> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("grid_step_blocks").forGetter(TopologyAudit::gridStepBlocks),
                Codec.INT.fieldOf("angular_samples_per_band").forGetter(TopologyAudit::angularSamplesPerBand),
                Codec.INT.fieldOf("sampled_cells").forGetter(TopologyAudit::sampledCells),
                Codec.INT.fieldOf("ocean_cells").forGetter(TopologyAudit::oceanCells),
                Codec.INT.fieldOf("river_cells").forGetter(TopologyAudit::riverCells),
                Codec.INT.fieldOf("scenic_water_cells").forGetter(TopologyAudit::scenicWaterCells),
                Codec.DOUBLE.fieldOf("ocean_fraction").forGetter(TopologyAudit::oceanFraction),
                Codec.INT.fieldOf("ocean_components").forGetter(TopologyAudit::oceanComponents),
                Codec.INT.fieldOf("closed_ocean_paths").forGetter(TopologyAudit::closedOceanPaths),
                Codec.INT.fieldOf("non_zero_winding_components").forGetter(TopologyAudit::nonZeroWindingComponents),
                Codec.DOUBLE.fieldOf("maximum_ocean_angular_share").forGetter(TopologyAudit::maximumOceanAngularShare),
                Codec.INT.fieldOf("dry_passage_count").forGetter(TopologyAudit::dryPassageCount),
                Codec.INT.fieldOf("certified_mandatory_zones").forGetter(TopologyAudit::certifiedMandatoryZones)
        ).apply(instance, TopologyAudit::new));

        /**
         * An audit is either all zero, meaning no evidence, or a real pass with positive sample
         * settings and fractions in 0..1.
         */
        public TopologyAudit {
            // Exact zero comparisons on the doubles are deliberate; any non-zero fraction turns on
            // the full checks below.
            boolean explicitNoEvidence = gridStepBlocks == 0
                    && angularSamplesPerBand == 0
                    && sampledCells == 0
                    && oceanCells == 0
                    && riverCells == 0
                    && scenicWaterCells == 0
                    && oceanFraction == 0.0D
                    && oceanComponents == 0
                    && closedOceanPaths == 0
                    && nonZeroWindingComponents == 0
                    && maximumOceanAngularShare == 0.0D
                    && dryPassageCount == 0
                    && certifiedMandatoryZones == 0;
            // Only grid step, angular samples, sampled cells, the three cell counts and the two
            // fractions are range-checked here; the component, path, passage and zone counts are
            // judged by the topology constructor.
            if (!explicitNoEvidence
                    && (gridStepBlocks <= 0
                    || angularSamplesPerBand <= 0
                    || sampledCells <= 0
                    || oceanCells < 0
                    || riverCells < 0
                    || scenicWaterCells < 0
                    || oceanFraction < 0.0D
                    || oceanFraction > 1.0D
                    || maximumOceanAngularShare < 0.0D
                    || maximumOceanAngularShare > 1.0D)) {
                throw new IllegalArgumentException("invalid land/water topology audit");
            }
        }
    }
}
