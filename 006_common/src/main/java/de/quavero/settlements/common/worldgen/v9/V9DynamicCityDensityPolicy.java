package de.quavero.settlements.common.worldgen.v9;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Derives the dynamic-city target and its versioned effective-settings root.
 *
 * <p>The {@code planned_city_count} is a fixed-integer request derived from certified
 * zone capacity, bounded by the constructive witnesses of each zone and by the
 * maximum city count.
 */
public final class V9DynamicCityDensityPolicy {
    public static final int FORMAT_VERSION = 1;
    public static final int REQUIRED_ZONE_COUNT = 5;
    public static final int REQUIRED_PRIMARY_TRADER_COUNT = 5;
    public static final int MAXIMUM_CITY_COUNT = 50;
    public static final int HARD_MAX_WITNESSES_PER_ZONE = 4096;
    private static final int MAX_WITNESS_ID_BYTES = 192;
    private static final String POLICY_DOMAIN =
            "DTC-V9-DYNAMIC-CITY-DENSITY-POLICY\u0000FORMAT-1";
    private static final String TARGET_DOMAIN = "DTC-V9-DYNAMIC-CITY-TARGET\u0000FORMAT-1";
    private static final Parameters PRODUCTION_PARAMETERS = new Parameters(
            REQUIRED_ZONE_COUNT,
            MAXIMUM_CITY_COUNT,
            6,
            1_000_000L,
            1,
            4);

    private V9DynamicCityDensityPolicy() {
    }

    public static Parameters productionParameters() {
        return PRODUCTION_PARAMETERS;
    }

    public static String productionPolicyRoot() {
        return policyRoot(PRODUCTION_PARAMETERS);
    }

    public static Target derive(TargetInput input) {
        Objects.requireNonNull(input, "dynamic city target input");
        Parameters parameters = input.parameters();
        ArrayList<CertifiedZoneCapacity> zones = new ArrayList<>(input.zoneCapacities());
        zones.sort(Comparator.comparingInt(CertifiedZoneCapacity::zoneOrdinal));
        if (zones.size() != parameters.requiredZoneCount()) {
            throw new IllegalArgumentException(
                    "dynamic city capacity must contain exactly five zones");
        }
        for (int ordinal = 0; ordinal < zones.size(); ordinal++) {
            if (zones.get(ordinal).zoneOrdinal() != ordinal) {
                throw new IllegalArgumentException(
                        "dynamic city capacity zones must be exactly ordinals 0..4");
            }
        }
        if (input.boundedExpansionRing() < 0
                || input.boundedExpansionRing() > parameters.maximumExpansionRings()) {
            throw new IllegalArgumentException("dynamic city target expansion ring exceeds its fixed bound");
        }

        ArrayList<Integer> counts = new ArrayList<>(zones.size());
        for (CertifiedZoneCapacity zone : zones) {
            long scaledArea = Math.multiplyExact(zone.usableZoneAreaBlocks(), parameters.targetCitiesPerAreaUnit());
            long weighted = Math.multiplyExact(scaledArea, zone.biomeSuitabilityPermille());
            long denominator = Math.multiplyExact(parameters.areaUnitBlocks(), 1000L);
            long densityTarget = ceilDivPositive(weighted, denominator);
            int jitter = stableJitter(input.worldSeed(), zone.zoneOrdinal(), parameters.seedJitterRadius());
            long jittered = Math.addExact(densityTarget, jitter);
            long constructiveCapacity = Math.min(zone.constructiveWitnessCount(), jittered);
            counts.add(Math.toIntExact(Math.max(1L, constructiveCapacity)));
        }

        int total = counts.stream().mapToInt(Integer::intValue).sum();
        while (total > parameters.maximumCityCount()) {
            int reductionZone = selectReductionZone(counts, input.worldSeed(), total);
            if (reductionZone < 0) {
                throw new IllegalStateException("maximum city count conflicts with mandatory zone hosts");
            }
            counts.set(reductionZone, counts.get(reductionZone) - 1);
            total--;
        }
        if (total < parameters.requiredZoneCount()) {
            throw new IllegalStateException("certified capacity cannot satisfy the five mandatory host cities");
        }

        String policyRoot = policyRoot(parameters);
        String effectiveRoot = targetRoot(
                policyRoot,
                input.worldSeed(),
                input.boundedExpansionRing(),
                zones,
                counts,
                total);
        return new Target(
                total,
                REQUIRED_ZONE_COUNT,
                REQUIRED_PRIMARY_TRADER_COUNT,
                counts,
                counts,
                input.boundedExpansionRing(),
                policyRoot,
                effectiveRoot);
    }

    private static int selectReductionZone(List<Integer> counts, long seed, int total) {
        int selected = -1;
        int largest = 1;
        long selectedTie = Long.MIN_VALUE;
        for (int zone = 0; zone < counts.size(); zone++) {
            int count = counts.get(zone);
            if (count <= 1) {
                continue;
            }
            long tie = mix64(seed ^ (((long) zone) << 32) ^ total);
            if (count > largest || (count == largest && Long.compareUnsigned(tie, selectedTie) > 0)) {
                selected = zone;
                largest = count;
                selectedTie = tie;
            }
        }
        return selected;
    }

    private static int stableJitter(long seed, int zone, int radius) {
        if (radius == 0) {
            return 0;
        }
        int width = Math.addExact(Math.multiplyExact(radius, 2), 1);
        long mixed = mix64(seed ^ (-7046029254386353131L * (zone + 1L)));
        return Math.floorMod((int) mixed, width) - radius;
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static long ceilDivPositive(long numerator, long denominator) {
        if (numerator <= 0L || denominator <= 0L) {
            throw new IllegalArgumentException("density operands must be positive");
        }
        return Math.addExact(numerator, denominator - 1L) / denominator;
    }

    private static String policyRoot(Parameters parameters) {
        String canonical = String.join("\n",
                POLICY_DOMAIN,
                "required_zone_count=" + parameters.requiredZoneCount(),
                "maximum_city_count=" + parameters.maximumCityCount(),
                "target_cities_per_area_unit=" + parameters.targetCitiesPerAreaUnit(),
                "area_unit_blocks=" + parameters.areaUnitBlocks(),
                "seed_jitter_radius=" + parameters.seedJitterRadius(),
                "maximum_expansion_rings=" + parameters.maximumExpansionRings(),
                "primary_trader_count=" + REQUIRED_PRIMARY_TRADER_COUNT,
                "capacity_source=constructive_non_overlapping_witness_only",
                "post_target_reduction=forbidden");
        return sha256(canonical.getBytes(StandardCharsets.UTF_8));
    }

    private static String targetRoot(
            String policyRoot,
            long seed,
            int ring,
            List<CertifiedZoneCapacity> zones,
            List<Integer> counts,
            int total) {
        StringBuilder canonical = new StringBuilder(2_048)
                .append(TARGET_DOMAIN).append('\n')
                .append("policy_root=").append(policyRoot).append('\n')
                .append("world_seed=").append(seed).append('\n')
                .append("bounded_expansion_ring=").append(ring).append('\n')
                .append("planned_city_count=").append(total).append('\n');
        for (int zone = 0; zone < zones.size(); zone++) {
            CertifiedZoneCapacity capacity = zones.get(zone);
            canonical.append("zone.").append(zone).append(".usable_area_blocks=")
                    .append(capacity.usableZoneAreaBlocks()).append('\n')
                    .append("zone.").append(zone).append(".biome_suitability_permille=")
                    .append(capacity.biomeSuitabilityPermille()).append('\n')
                    .append("zone.").append(zone).append(".witness_count=")
                    .append(capacity.constructiveWitnessCount()).append('\n');
            for (int witness = 0; witness < capacity.constructiveWitnessIds().size(); witness++) {
                canonical.append("zone.").append(zone).append(".witness.").append(witness)
                        .append('=').append(capacity.constructiveWitnessIds().get(witness)).append('\n');
            }
            canonical.append("zone.").append(zone).append(".planned_city_count=")
                    .append(counts.get(zone)).append('\n');
        }
        return sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public record Parameters(
            int requiredZoneCount,
            int maximumCityCount,
            int targetCitiesPerAreaUnit,
            long areaUnitBlocks,
            int seedJitterRadius,
            int maximumExpansionRings) {
        public Parameters {
            if (requiredZoneCount != REQUIRED_ZONE_COUNT
                    || maximumCityCount != MAXIMUM_CITY_COUNT
                    || targetCitiesPerAreaUnit < 1 || targetCitiesPerAreaUnit > 1_000
                    || areaUnitBlocks < 1L
                    || seedJitterRadius < 0 || seedJitterRadius > 8
                    || maximumExpansionRings < 0 || maximumExpansionRings > 16) {
                throw new IllegalArgumentException("invalid v9 city-density parameters");
            }
        }
    }

    public record CertifiedZoneCapacity(
            int zoneOrdinal,
            long usableZoneAreaBlocks,
            List<String> constructiveWitnessIds,
            int biomeSuitabilityPermille) {
        public CertifiedZoneCapacity {
            if (zoneOrdinal < 0 || zoneOrdinal >= REQUIRED_ZONE_COUNT
                    || usableZoneAreaBlocks < 1L
                    || biomeSuitabilityPermille < 1 || biomeSuitabilityPermille > 2_000) {
                throw new IllegalArgumentException("invalid certified zone capacity");
            }
            constructiveWitnessIds = new ArrayList<>(
                    Objects.requireNonNull(constructiveWitnessIds, "constructive witness IDs"));
            constructiveWitnessIds.sort(String::compareTo);
            if (constructiveWitnessIds.isEmpty()
                    || constructiveWitnessIds.size() > HARD_MAX_WITNESSES_PER_ZONE) {
                throw new IllegalArgumentException(
                        "each progression zone requires bounded constructive city witnesses");
            }
            Set<String> unique = new HashSet<>();
            for (String witnessId : constructiveWitnessIds) {
                if (witnessId == null || witnessId.isEmpty()
                        || witnessId.getBytes(StandardCharsets.UTF_8).length > MAX_WITNESS_ID_BYTES
                        || witnessId.indexOf('\n') >= 0
                        || witnessId.indexOf('\u0000') >= 0
                        || !unique.add(witnessId)) {
                    throw new IllegalArgumentException(
                            "constructive city witness IDs must be unique bounded UTF-8 values");
                }
            }
            constructiveWitnessIds = List.copyOf(constructiveWitnessIds);
        }

        public int constructiveWitnessCount() {
            return constructiveWitnessIds.size();
        }
    }

    public record TargetInput(
            long worldSeed,
            int boundedExpansionRing,
            List<CertifiedZoneCapacity> zoneCapacities,
            Parameters parameters) {
        public TargetInput {
            zoneCapacities = List.copyOf(Objects.requireNonNull(
                    zoneCapacities, "certified zone capacities"));
            parameters = Objects.requireNonNull(parameters, "city-density parameters");
        }
    }

    public record Target(
            int plannedCityCount,
            int traderHostCityCount,
            int primaryTraderCount,
            List<Integer> cityCountByZone,
            List<Integer> selectedWitnessCountByZone,
            int boundedExpansionRing,
            String policyRoot,
            String effectiveSettingsRoot) {
        public Target {
            cityCountByZone = List.copyOf(cityCountByZone);
            selectedWitnessCountByZone = List.copyOf(selectedWitnessCountByZone);
            if (plannedCityCount < REQUIRED_ZONE_COUNT
                    || plannedCityCount > MAXIMUM_CITY_COUNT
                    || traderHostCityCount != REQUIRED_ZONE_COUNT
                    || primaryTraderCount != REQUIRED_PRIMARY_TRADER_COUNT
                    || cityCountByZone.size() != REQUIRED_ZONE_COUNT
                    || !cityCountByZone.equals(selectedWitnessCountByZone)
                    || cityCountByZone.stream().anyMatch(count -> count == null || count < 1)
                    || cityCountByZone.stream().mapToInt(Integer::intValue).sum()
                        != plannedCityCount
                    || policyRoot == null || !policyRoot.matches("[0-9a-f]{64}")
                    || effectiveSettingsRoot == null
                    || !effectiveSettingsRoot.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid pinned dynamic city target");
            }
        }
    }
}
