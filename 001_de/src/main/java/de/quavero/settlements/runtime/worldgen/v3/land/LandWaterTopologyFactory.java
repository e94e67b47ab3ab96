/*
 * Builds the land/water topology for a world seed on top of an existing zone topology, in one of
 * two ways. The default path synthesizes no ocean: it only picks one anchor site per macro zone,
 * chained outward from the zone origin, and returns a topology with a placeholder ocean, no rivers
 * or lakes and a zeroed audit. The legacy path tries up to 32 seeded ocean fields. For each field
 * it certifies a chain of land sites, places a river and up to two lakes clear of them, and audits
 * the ocean on a coarse grid. It returns the first attempt that meets the targets, otherwise the
 * closest acceptable one, otherwise it throws. Both paths share the ring sampling of sites, the
 * budgeted backtracking chain search and the 1,000 to 5,000 block window between consecutive
 * sites, and all variation comes from mix64 hashes of the seed, attempt and candidate index.
 */
package de.quavero.settlements.runtime.worldgen.v3.land;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class LandWaterTopologyFactory {
    /**
     * Spacing in blocks of the ocean audit raster, and the step length along each dry-passage
     * lane.
     */
    public static final int AUDIT_GRID_STEP_BLOCKS = 64;
    /**
     * Samples per full turn in the angular ocean-share audit; the site searches use half of it,
     * 128 angles per ring.
     */
    public static final int ANGULAR_SAMPLES = 256;
    /**
     * Upper bound on ocean fields tried by the legacy path; the attempt index also feeds the ocean
     * hash and the coast tip.
     */
    public static final int MAXIMUM_ATTEMPTS = 32;
    /**
     * Half side of the square each site must fit inside its zone, so a site covers 1,280 by 1,280
     * blocks; rivers and lakes must also stay off this square.
     */
    private static final int CERTIFICATE_HALF_EXTENT = 640;
    /**
     * Radius that the ocean field must guarantee as land around each certified site on the legacy
     * path.
     */
    private static final int LAND_PROOF_RADIUS = 1024;
    /**
     * Separate salts keep the ocean, river and lake hash streams distinct for the same seed and
     * attempt.
     */
    private static final long OCEAN_SALT = 0x4f4345414e5f5633L;
    private static final long RIVER_SALT = 0x52495645525f5633L;
    private static final long LAKE_SALT = 0x4c414b455f5f5633L;

    private LandWaterTopologyFactory() {}

    /**
     * Public entry point, which always takes the delegated-native path, so no ocean, river or lake
     * is generated and the audit holds only zeros.
     */
    public static LandWaterTopology create(long worldSeed, ZoneTopologyV4 zones) {
        return createDelegatedNative(worldSeed, zones);
    }

    /**
     * Synthetic generator behind its own entry point; it tags the result with topology version 1
     * and the v1 contract id, and throws IllegalStateException when no attempt qualifies.
     */
    public static LandWaterTopology createLegacy(long worldSeed, ZoneTopologyV4 zones) {
        return createSynthetic(
            worldSeed,
            zones,
            1,
            "b7_settlements:city_world/land_water_v1"
        );
    }

    private static LandWaterTopology createDelegatedNative(long worldSeed, ZoneTopologyV4 zones) {
        // Zones built for a different seed would place anchors that do not belong to this world,
        // so a mismatch fails at once.
        if (zones.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("land/water and zone seeds differ");
        }
        // provisionalAnchors returns either one anchor per zone or an empty list, so this size
        // test rejects exactly the failed searches.
        List<LandWaterTopology.LandComponentCertificate> anchors = provisionalAnchors(zones);
        if (anchors.size() != MacroZone.values().length) {
            throw new IllegalStateException(
                "CITY-WORLD-V3 found no five-zone provisional native-planning anchors for seed " +
                worldSeed + "; anchors=" + anchors.size()
            );
        }
        // Version 2 with the delegated-native authority. The ocean is a DELEGATED_NATIVE
        // placeholder with zeroed parameters, the attempt is 0, and only the anchor list carries
        // data.
        return new LandWaterTopology(
            1,
            2,
            "b7_settlements:city_world/land_water_v2",
            LandWaterTopology.NatureAuthority.DELEGATED_NATIVE,
            worldSeed,
            0,
            new LandWaterTopology.OceanField(
                LandWaterTopology.OceanMode.DELEGATED_NATIVE,
                0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false
            ),
            List.of(),
            List.of(),
            anchors,
            new LandWaterTopology.TopologyAudit(0, 0, 0, 0, 0, 0, 0.0D, 0, 0, 0, 0.0D, 0, 0)
        );
    }

    private static LandWaterTopology createSynthetic(
        long worldSeed,
        ZoneTopologyV4 zones,
        int topologyVersion,
        String contractId
    ) {
        // Same guard as the default path: the zone topology must come from this seed.
        if (zones.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("land/water and zone seeds differ");
        }
        // Best attempt seen so far, judged by distanceFromTarget, kept for the relaxed fallback
        // after the loop.
        Candidate closest = null;
        int certificateFailures = 0;
        // Indexed by how many certificates a failed attempt produced; a failure always yields
        // fewer than the zone count, so every index fits. Example: if the zone at index 2 has no
        // candidate sites, certificates returns two entries and slot 2 is incremented.
        int[] certificateDepthFailures = new int[MacroZone.values().length + 1];
        for (int attempt = 0; attempt < MAXIMUM_ATTEMPTS; attempt++) {
            // Each attempt draws a new ocean, and the certificates depend on it because every site
            // must be proven land.
            LandWaterTopology.OceanField ocean = oceanField(worldSeed, attempt);
            List<LandWaterTopology.LandComponentCertificate> certificates = certificates(zones, ocean);
            if (certificates.size() != MacroZone.values().length) {
                certificateFailures++;
                certificateDepthFailures[certificates.size()]++;
                continue;
            }
            // Rivers and lakes are placed only after certification so that they avoid the
            // certified squares; they add to the audit's river and lake counts but take no part in
            // the acceptance tests.
            List<LandWaterTopology.RiverField> rivers = rivers(worldSeed, attempt, zones, certificates);
            List<LandWaterTopology.LakeField> lakes = lakes(worldSeed, attempt, zones, certificates);
            LandWaterTopology.TopologyAudit audit = audit(zones, ocean, rivers, lakes, certificates.size());
            Candidate candidate = new Candidate(attempt, ocean, rivers, lakes, certificates, audit);
            // The strict less-than keeps the earlier attempt on a tie. Example: ocean fraction
            // 0.13 and maximum share 0.4 with 3 dry lanes score 0.03 + 0.25 + 1 = 1.28.
            if (closest == null || distanceFromTarget(candidate.audit) < distanceFromTarget(closest.audit)) {
                closest = candidate;
            }
            // Strict acceptance requires an ocean fraction of 8 to 12 percent, no enclosed ocean
            // body, no fully wet band ring, at most 37.5 percent of any band ring wet (96 of 256
            // samples) and at least four dry lanes. The first attempt that passes wins at once,
            // even if a later one would score closer.
            if (audit.oceanFraction() >= 0.08D
                && audit.oceanFraction() <= 0.12D
                && audit.closedOceanPaths() == 0
                && audit.nonZeroWindingComponents() == 0
                && audit.maximumOceanAngularShare() <= 0.375D
                && audit.dryPassageCount() >= 4) {
                return candidate.toTopology(worldSeed, topologyVersion, contractId);
            }
        }
        // Fallback after all attempts: the same topology rules apply, but the ocean fraction only
        // has an upper bound of 15 percent, so an almost dry world is accepted here.
        if (closest != null
            && closest.audit.oceanFraction() <= 0.15D
            && closest.audit.closedOceanPaths() == 0
            && closest.audit.nonZeroWindingComponents() == 0
            && closest.audit.maximumOceanAngularShare() <= 0.375D
            && closest.audit.dryPassageCount() >= 4) {
            return closest.toTopology(worldSeed, topologyVersion, contractId);
        }
        // The message carries the certificate failure count, the failures per depth and the
        // closest audit, so a failing seed can be diagnosed from the exception alone.
        throw new IllegalStateException(
            "CITY-WORLD-V3 found no valid finite land/water topology for seed " + worldSeed +
            "; certificate_failures=" + certificateFailures +
            "; certificate_depths=" + Arrays.toString(certificateDepthFailures) +
            "; closest=" + (closest == null ? "none" : closest.audit)
        );
    }

    /**
     * Picks one site per macro zone without consulting any ocean. The origin is used for the first
     * zone, then a budgeted chain search runs over ring samples for the rest. It returns an empty
     * list if the origin square is not conservatively inside the start forest, if any zone has no
     * candidate sites, or if the search fails.
     */
    private static List<LandWaterTopology.LandComponentCertificate> provisionalAnchors(ZoneTopologyV4 zones) {
        int originX = zones.origin().x();
        int originZ = zones.origin().z();
        if (!zones.conservativelyContains(
            MacroZone.START_FOREST,
            originX - CERTIFICATE_HALF_EXTENT,
            originZ - CERTIFICATE_HALF_EXTENT,
            originX + CERTIFICATE_HALF_EXTENT,
            originZ + CERTIFICATE_HALF_EXTENT
        )) {
            return List.of();
        }

        ArrayList<List<Site>> candidates = new ArrayList<>(MacroZone.values().length);
        // The origin is the only candidate at index 0, so every chain starts there, and its anchor
        // is labelled with the first MacroZone constant.
        candidates.add(List.of(new Site(originX, originZ, 0, 0L)));
        for (int index = 1; index < MacroZone.values().length; index++) {
            List<Site> sites = provisionalCandidateSites(zones, MacroZone.values()[index]);
            if (sites.isEmpty()) {
                return List.of();
            }
            candidates.add(sites);
        }

        ArrayList<Site> selected = new ArrayList<>(MacroZone.values().length);
        selected.add(candidates.getFirst().getFirst());
        // 250,000 caps the candidate examinations across the whole recursive search, not per
        // depth.
        if (!searchCertificateChain(1, candidates, selected, new SearchBudget(250_000))) {
            return List.of();
        }

        ArrayList<LandWaterTopology.LandComponentCertificate> anchors = new ArrayList<>(selected.size());
        for (int index = 0; index < selected.size(); index++) {
            Site site = selected.get(index);
            // Anchors use the same half extent, fixed value and sector as certificates, but with
            // the three flags false, while certificatesFromSites sets them true.
            anchors.add(new LandWaterTopology.LandComponentCertificate(
                MacroZone.values()[index],
                site.x,
                site.z,
                CERTIFICATE_HALF_EXTENT,
                112,
                false,
                false,
                false,
                site.sector
            ));
        }
        return List.copyOf(anchors);
    }

    /**
     * Samples 5 rings of 128 angles inside the zone's nominal band and keeps the points whose
     * whole square conservatively lies in the zone. It orders them by a seeded hash, so the search
     * visits them in a seed-dependent order.
     */
    private static List<Site> provisionalCandidateSites(ZoneTopologyV4 zones, MacroZone zone) {
        int inner = zones.nominalInnerRadius(zone);
        int outer = zones.nominalOuterRadius(zone);
        // Each ring is inset by the 640 half extent plus a 448 block margin from both band edges.
        // Example: inner 2,000 and outer 6,000 give rings at 3,088, 3,544, 4,000, 4,456 and 4,912,
        // because the span of 1,824 is multiplied before the division by 4.
        int firstRadius = inner + CERTIFICATE_HALF_EXTENT + 448;
        int lastRadius = outer - CERTIFICATE_HALF_EXTENT - 448;
        ArrayList<Site> result = new ArrayList<>(640);
        for (int radiusIndex = 0; radiusIndex < 5; radiusIndex++) {
            int radius = firstRadius + (lastRadius - firstRadius) * radiusIndex / 4;
            for (int angleIndex = 0; angleIndex < ANGULAR_SAMPLES / 2; angleIndex++) {
                // 128 steps of about 0.0491 radians add up to one full turn; dividing the angle
                // index by 16 groups the steps into sectors 0 to 7.
                double angle = angleIndex * 0.04908738521234052;
                int x = zones.origin().x() + (int) Math.round(Math.cos(angle) * radius);
                int z = zones.origin().z() + (int) Math.round(Math.sin(angle) * radius);
                if (!zones.conservativelyContains(
                    zone,
                    x - CERTIFICATE_HALF_EXTENT,
                    z - CERTIFICATE_HALF_EXTENT,
                    x + CERTIFICATE_HALF_EXTENT,
                    z + CERTIFICATE_HALF_EXTENT
                )) {
                    continue;
                }
                // The hash mixes seed, zone progression index and coordinates, so equal points in
                // different zones or seeds get different orders; here the site score is simply
                // this hash.
                long tie = CityWorldV3Math.mix64(zones.worldSeed()
                    ^ ((long) zone.progressionIndex() << 48)
                    ^ ((long) x << 24)
                    ^ z);
                result.add(new Site(x, z, angleIndex / 16, tie));
            }
        }
        result.sort(Comparator.comparingLong(Site::score));
        return List.copyOf(result);
    }

    /**
     * Derives one ocean field per attempt from a single hash: direction 0 to 15, offsets from -256
     * to 256 in steps of 16, a slope from 58,000 to 72,999 and a salt that is never zero.
     * Remaining shape parameters are fixed and the mode is NOISY_OPEN_COAST.
     */
    private static LandWaterTopology.OceanField oceanField(long seed, int attempt) {
        // Multiplying the attempt by a large constant before the XOR makes consecutive attempts
        // differ in many input bits.
        long mixed = CityWorldV3Math.mix64(seed ^ OCEAN_SALT ^ ((long) attempt * -7_046_029_254_386_353_131L));
        int direction = Math.floorMod((int) mixed, 16);
        // floorMod 33 yields 0 to 32; subtracting 16 and scaling by 16 gives -256 to 256.
        int offsetX = (Math.floorMod((int) (mixed >>> 8), 33) - 16) * 16;
        int offsetZ = (Math.floorMod((int) (mixed >>> 24), 33) - 16) * 16;
        // The tip depends only on the attempt: attempt 0 gives -4,734 and attempt 7 gives -4,062;
        // the pattern repeats every 8 attempts, so attempts 0 and 8 differ only through the hash.
        int tip = -4_350 + (((attempt % 8) - 4) * 96);
        int slopeQ16 = 58_000 + Math.floorMod((int) (mixed >>> 40), 15_000);
        long salt = nonZero(CityWorldV3Math.mix64(mixed ^ OCEAN_SALT));
        return new LandWaterTopology.OceanField(
            LandWaterTopology.OceanMode.NOISY_OPEN_COAST,
            salt,
            2048,
            1024,
            512,
            direction,
            offsetX,
            offsetZ,
            tip,
            slopeQ16,
            288,
            192,
            false,
            false
        );
    }

    /**
     * Works like provisionalAnchors, but every site, the origin included, must also be guaranteed
     * land within 1,024 blocks by this ocean. On failure it returns a shorter list, whose size
     * tells the caller how far certification got.
     */
    private static List<LandWaterTopology.LandComponentCertificate> certificates(
        ZoneTopologyV4 zones,
        LandWaterTopology.OceanField ocean
    ) {
        int originX = zones.origin().x();
        int originZ = zones.origin().z();
        if (!zones.conservativelyContains(
            MacroZone.START_FOREST,
            originX - CERTIFICATE_HALF_EXTENT,
            originZ - CERTIFICATE_HALF_EXTENT,
            originX + CERTIFICATE_HALF_EXTENT,
            originZ + CERTIFICATE_HALF_EXTENT
        ) || !ocean.guaranteesLandCircle(originX, originZ, LAND_PROOF_RADIUS)) {
            // An empty list counts as a failure at depth 0.
            return List.of();
        }
        ArrayList<List<Site>> candidates = new ArrayList<>(MacroZone.values().length);
        candidates.add(List.of(new Site(originX, originZ, 0, 0L)));
        for (int index = 1; index < MacroZone.values().length; index++) {
            List<Site> sites = candidateSites(zones, ocean, MacroZone.values()[index]);
            if (sites.isEmpty()) {
                // Returns the origin plus the top-hashed site of each zone filled so far, so the
                // list length equals this zone's index and is always short of a full set.
                return certificatesFromSites(candidates.stream().map(List::getFirst).toList());
            }
            candidates.add(sites);
        }
        ArrayList<Site> selected = new ArrayList<>(MacroZone.values().length);
        selected.add(candidates.getFirst().getFirst());
        SearchBudget budget = new SearchBudget(250_000);
        // A failed search has already backtracked every site past the origin, and a
        // budget-exhausted search unwinds the same way, so one certificate remains. On success the
        // list is complete; both branches return the selection as it stands.
        if (!searchCertificateChain(1, candidates, selected, budget)) {
            return certificatesFromSites(selected);
        }
        return certificatesFromSites(selected);
    }

    /**
     * Same ring sampling as provisionalCandidateSites, with the ocean's land-circle guarantee as
     * an added filter.
     */
    private static List<Site> candidateSites(
        ZoneTopologyV4 zones,
        LandWaterTopology.OceanField ocean,
        MacroZone zone
    ) {
        int inner = zones.nominalInnerRadius(zone);
        int outer = zones.nominalOuterRadius(zone);
        int firstRadius = inner + CERTIFICATE_HALF_EXTENT + 448;
        int lastRadius = outer - CERTIFICATE_HALF_EXTENT - 448;
        ArrayList<Site> result = new ArrayList<>(640);
        for (int radiusIndex = 0; radiusIndex < 5; radiusIndex++) {
            int radius = firstRadius + (lastRadius - firstRadius) * radiusIndex / 4;
            for (int angleIndex = 0; angleIndex < ANGULAR_SAMPLES / 2; angleIndex++) {
                double angle = angleIndex * 0.04908738521234052;
                int x = zones.origin().x() + (int) Math.round(Math.cos(angle) * radius);
                int z = zones.origin().z() + (int) Math.round(Math.sin(angle) * radius);
                if (!zones.conservativelyContains(
                    zone,
                    x - CERTIFICATE_HALF_EXTENT,
                    z - CERTIFICATE_HALF_EXTENT,
                    x + CERTIFICATE_HALF_EXTENT,
                    z + CERTIFICATE_HALF_EXTENT
                ) || !ocean.guaranteesLandCircle(x, z, LAND_PROOF_RADIUS)) {
                    continue;
                }
                long tie = CityWorldV3Math.mix64(zones.worldSeed()
                    ^ ((long) zone.progressionIndex() << 48)
                    ^ ((long) x << 24)
                    ^ z);
                result.add(new Site(x, z, angleIndex / 16, tie));
            }
        }
        result.sort(Comparator.comparingLong(Site::score));
        return List.copyOf(result);
    }

    /**
     * Depth-first search that extends selected by one site per candidate list. The next depth is
     * tried in order of closeness to 2,750 blocks from the previous site, then by hash score. A
     * site must lie 1,000 to 5,000 blocks from the previous site and at least 1,000 blocks from
     * every site already chosen. On success selected holds one site per list; on failure every
     * site added at this level or deeper has been removed again.
     */
    private static boolean searchCertificateChain(
        int depth,
        List<List<Site>> candidates,
        ArrayList<Site> selected,
        SearchBudget budget
    ) {
        if (depth == candidates.size()) {
            return true;
        }
        Site previous = selected.getLast();
        // The order depends on the previous site, so a sorted copy is made and the shared
        // candidate lists stay untouched.
        ArrayList<Site> ordered = new ArrayList<>(candidates.get(depth));
        ordered.sort(Comparator.comparingLong((Site site) -> distancePenalty(previous, site))
            .thenComparingLong(Site::score));
        for (Site site : ordered) {
            // Every examined candidate costs one unit, including those rejected below; once the
            // budget is gone, each pending level returns false on its next take.
            if (!budget.take()) {
                return false;
            }
            double distance = Math.hypot(site.x - previous.x, site.z - previous.z);
            // Out-of-window sites carry the maximum penalty and sort last; this test rejects them,
            // while still charging the budget.
            if (distance < 1_000.0D || distance > 5_000.0D) {
                continue;
            }
            boolean separated = true;
            for (Site existing : selected) {
                // The origin is checked too, so no later site may come within 1,000 blocks of it.
                if (Math.hypot(site.x - existing.x, site.z - existing.z) < 1_000.0D) {
                    separated = false;
                    break;
                }
            }
            if (!separated) {
                continue;
            }
            selected.add(site);
            if (searchCertificateChain(depth + 1, candidates, selected, budget)) {
                return true;
            }
            // Undo the choice so that selected only ever holds the current partial chain.
            selected.removeLast();
        }
        return false;
    }

    /**
     * The penalty is the gap from 2,750 blocks in thousandths of a block: distance 3,000 gives
     * 250,000, 2,750 gives 0, and anything outside 1,000 to 5,000 gives Long.MAX_VALUE so it sorts
     * last.
     */
    private static long distancePenalty(Site left, Site right) {
        double distance = Math.hypot(right.x - left.x, right.z - left.z);
        if (distance < 1_000.0D || distance > 5_000.0D) {
            return Long.MAX_VALUE;
        }
        return Math.round(Math.abs(distance - 2_750.0D) * 1_000.0D);
    }

    /**
     * Labels the i-th site with the i-th MacroZone constant, so the sites must arrive in zone
     * order; all three flags are set true.
     */
    private static List<LandWaterTopology.LandComponentCertificate> certificatesFromSites(List<Site> sites) {
        ArrayList<LandWaterTopology.LandComponentCertificate> result = new ArrayList<>(sites.size());
        for (int index = 0; index < sites.size(); index++) {
            Site site = sites.get(index);
            result.add(new LandWaterTopology.LandComponentCertificate(
                MacroZone.values()[index],
                site.x,
                site.z,
                CERTIFICATE_HALF_EXTENT,
                112,
                true,
                true,
                true,
                site.sector
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Greedy choice of a single site for one zone relative to a previous point, using the same
     * ring samples, filters and distance window. For the start forest it returns the origin when
     * its square and land circle pass, and null otherwise; for other zones null means no sample
     * passed.
     */
    private static Site bestSite(
        ZoneTopologyV4 zones,
        LandWaterTopology.OceanField ocean,
        MacroZone zone,
        int previousX,
        int previousZ
    ) {
        if (zone == MacroZone.START_FOREST) {
            int x = zones.origin().x();
            int z = zones.origin().z();
            return zones.conservativelyContains(
                zone,
                x - CERTIFICATE_HALF_EXTENT,
                z - CERTIFICATE_HALF_EXTENT,
                x + CERTIFICATE_HALF_EXTENT,
                z + CERTIFICATE_HALF_EXTENT
            ) && ocean.guaranteesLandCircle(x, z, LAND_PROOF_RADIUS)
                ? new Site(x, z, 0, 0L)
                : null;
        }
        int inner = zones.nominalInnerRadius(zone);
        int outer = zones.nominalOuterRadius(zone);
        int firstRadius = inner + CERTIFICATE_HALF_EXTENT + 448;
        int lastRadius = outer - CERTIFICATE_HALF_EXTENT - 448;
        Site best = null;
        for (int radiusIndex = 0; radiusIndex < 5; radiusIndex++) {
            int radius = firstRadius + (lastRadius - firstRadius) * radiusIndex / 4;
            for (int angleIndex = 0; angleIndex < ANGULAR_SAMPLES / 2; angleIndex++) {
                double angle = angleIndex * 0.04908738521234052;
                int x = zones.origin().x() + (int) Math.round(Math.cos(angle) * radius);
                int z = zones.origin().z() + (int) Math.round(Math.sin(angle) * radius);
                if (!zones.conservativelyContains(
                    zone,
                    x - CERTIFICATE_HALF_EXTENT,
                    z - CERTIFICATE_HALF_EXTENT,
                    x + CERTIFICATE_HALF_EXTENT,
                    z + CERTIFICATE_HALF_EXTENT
                ) || !ocean.guaranteesLandCircle(x, z, LAND_PROOF_RADIUS)) {
                    continue;
                }
                double distance = Math.hypot(x - previousX, z - previousZ);
                if (distance < 1_000.0D || distance > 5_000.0D) {
                    continue;
                }
                long distancePenalty = Math.round(Math.abs(distance - 2_750.0D) * 1_000.0D);
                long tie = CityWorldV3Math.mix64(zones.worldSeed()
                    ^ ((long) zone.progressionIndex() << 48)
                    ^ ((long) x << 24)
                    ^ z);
                // The penalty is shifted up by 20 bits and the low 20 hash bits are added, so the
                // hash only breaks ties: distance 2,800 gives 50,000 × 1,048,576 plus at most
                // 1,048,575, which is always below the score for a penalty of 50,001.
                long score = distancePenalty * 1_048_576L + (tie & 0xFFFFFL);
                Site candidate = new Site(x, z, angleIndex / 16, score);
                if (best == null || candidate.score < best.score) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Tries up to 16 hashed river placements and returns the first that stays clear of every
     * certified square, as a one-element list, or an empty list if all 16 overlap one.
     */
    private static List<LandWaterTopology.RiverField> rivers(
        long seed,
        int attempt,
        ZoneTopologyV4 zones,
        List<LandWaterTopology.LandComponentCertificate> certificates
    ) {
        for (int candidate = 0; candidate < 16; candidate++) {
            long mixed = CityWorldV3Math.mix64(seed ^ RIVER_SALT ^ ((long) attempt << 32) ^ candidate);
            int direction = Math.floorMod((int) mixed, 16);
            // Center distance from the origin ranges from 2,100 to 6,899 blocks.
            int radius = 2_100 + Math.floorMod((int) (mixed >>> 16), 4_800);
            // 65,536 steps of about 0.0000959 radians span one full turn.
            double angle = Math.floorMod((int) (mixed >>> 32), 65_536) * 9.587379924285257e-05;
            int x = zones.origin().x() + (int) Math.round(Math.cos(angle) * radius);
            int z = zones.origin().z() + (int) Math.round(Math.sin(angle) * radius);
            // Two parameters come from the hash, 7 to 13 from the low bits and 4 to 8 from bits 8
            // upward; the others are fixed.
            LandWaterTopology.RiverField river = new LandWaterTopology.RiverField(
                nonZero(CityWorldV3Math.mix64(mixed ^ RIVER_SALT)),
                direction,
                x,
                z,
                1_600,
                7 + Math.floorMod((int) mixed, 7),
                4 + Math.floorMod((int) (mixed >>> 8), 5),
                512,
                96
            );
            if (!intersectsCertificates(river, certificates)) {
                return List.of(river);
            }
        }
        return List.of();
    }

    /**
     * Tries up to 24 hashed lake placements and keeps those clear of every certified square,
     * stopping at two, so the result holds zero, one or two lakes.
     */
    private static List<LandWaterTopology.LakeField> lakes(
        long seed,
        int attempt,
        ZoneTopologyV4 zones,
        List<LandWaterTopology.LandComponentCertificate> certificates
    ) {
        ArrayList<LandWaterTopology.LakeField> result = new ArrayList<>(2);
        for (int candidate = 0; candidate < 24 && result.size() < 2; candidate++) {
            long mixed = CityWorldV3Math.mix64(seed ^ LAKE_SALT ^ ((long) attempt << 32) ^ candidate);
            // Center distance ranges from 2,400 to 7,799 blocks; the angle uses the same full-turn
            // step as rivers.
            int radius = 2_400 + Math.floorMod((int) (mixed >>> 12), 5_400);
            double angle = Math.floorMod((int) (mixed >>> 32), 65_536) * 9.587379924285257e-05;
            int x = zones.origin().x() + (int) Math.round(Math.cos(angle) * radius);
            int z = zones.origin().z() + (int) Math.round(Math.sin(angle) * radius);
            // The two values of 24 to 58 and the value of 3 to 7 come from different bit ranges of
            // one hash.
            LandWaterTopology.LakeField lake = new LandWaterTopology.LakeField(
                nonZero(CityWorldV3Math.mix64(mixed ^ LAKE_SALT)),
                x,
                z,
                24 + Math.floorMod((int) mixed, 35),
                24 + Math.floorMod((int) (mixed >>> 8), 35),
                3 + Math.floorMod((int) (mixed >>> 16), 5),
                8
            );
            if (!intersectsCertificates(lake, certificates)) {
                result.add(lake);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Box test of the river against each certificate's square; it returns true on the first
     * overlap, and false for an empty list.
     */
    private static boolean intersectsCertificates(
        LandWaterTopology.RiverField river,
        List<LandWaterTopology.LandComponentCertificate> certificates
    ) {
        for (LandWaterTopology.LandComponentCertificate certificate : certificates) {
            int h = certificate.halfExtentBlocks();
            if (river.intersects(
                certificate.centerX() - h,
                certificate.centerZ() - h,
                certificate.centerX() + h,
                certificate.centerZ() + h
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same square test as for rivers, applied to a lake.
     */
    private static boolean intersectsCertificates(
        LandWaterTopology.LakeField lake,
        List<LandWaterTopology.LandComponentCertificate> certificates
    ) {
        for (LandWaterTopology.LandComponentCertificate certificate : certificates) {
            int h = certificate.halfExtentBlocks();
            if (lake.intersects(
                certificate.centerX() - h,
                certificate.centerZ() - h,
                certificate.centerX() + h,
                certificate.centerZ() + h
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rasterizes the audit disc at 64-block spacing, classifies each cell as land or ocean, and
     * flood-fills the ocean to count components and the closed ones. It then measures the wettest
     * ring share across the core bands and counts dry radial lanes. Only the ocean field decides
     * land versus water; rivers and lakes are only tallied.
     */
    private static LandWaterTopology.TopologyAudit audit(
        ZoneTopologyV4 zones,
        LandWaterTopology.OceanField ocean,
        List<LandWaterTopology.RiverField> rivers,
        List<LandWaterTopology.LakeField> lakes,
        int certifiedZones
    ) {
        int radius = zones.auditOuterRadiusBlocks();
        // Example: radius 8,000 gives 16,000 / 64 + 1 = 251 cells per side and 63,001 cells.
        int diameterCells = (radius * 2 / AUDIT_GRID_STEP_BLOCKS) + 1;
        int total = diameterCells * diameterCells;
        // 0 = outside the audit circle, 1 = land, 2 = unvisited ocean, 3 = visited ocean
        byte[] cells = new byte[total];
        int sampled = 0;
        int oceanCells = 0;
        int riverCells = 0;
        int lakeCells = 0;
        long radiusSquared = (long) radius * radius;
        for (int gz = 0; gz < diameterCells; gz++) {
            int z = zones.origin().z() - radius + gz * AUDIT_GRID_STEP_BLOCKS;
            long dz = (long) z - zones.origin().z();
            for (int gx = 0; gx < diameterCells; gx++) {
                int x = zones.origin().x() - radius + gx * AUDIT_GRID_STEP_BLOCKS;
                long dx = (long) x - zones.origin().x();
                int index = gx + gz * diameterCells;
                // Cells outside the disc stay 0, and the flood fill treats them as the edge of the
                // world.
                if (dx * dx + dz * dz > radiusSquared) {
                    continue;
                }
                sampled++;
                double score = ocean.signedDistance(x, z);
                // Only points deeper than the coast width count as ocean; the coast band itself is
                // classed as land.
                if (score < -ocean.coastWidthBlocks()) {
                    cells[index] = 2;
                    oceanCells++;
                    continue;
                }
                cells[index] = 1;
                // River and lake hits are counted only on land cells, at most once per cell for
                // each kind.
                for (LandWaterTopology.RiverField river : rivers) {
                    if (river.contains(x, z)) {
                        riverCells++;
                        break;
                    }
                }
                for (LandWaterTopology.LakeField lake : lakes) {
                    if (lake.contains(x, z)) {
                        lakeCells++;
                        break;
                    }
                }
            }
        }
        // A queue as long as the grid is enough, because each ocean cell is marked 3 before it is
        // enqueued and so enters at most once.
        int[] queue = new int[total];
        int components = 0;
        int closed = 0;
        // Each ocean cell still unvisited starts a new 8-connected component.
        for (int index = 0; index < total; index++) {
            if (cells[index] != 2) {
                continue;
            }
            components++;
            int read = 0;
            int write = 0;
            queue[write++] = index;
            cells[index] = 3;
            boolean touchesBoundary = false;
            while (read < write) {
                int current = queue[read++];
                int x = current % diameterCells;
                int z = current / diameterCells;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((dx | dz) == 0) {
                            continue;
                        }
                        int nx = x + dx;
                        int nz = z + dz;
                        if (nx < 0 || nz < 0 || nx >= diameterCells || nz >= diameterCells) {
                            touchesBoundary = true;
                            continue;
                        }
                        int next = nx + nz * diameterCells;
                        // A component that reaches a cell outside the disc or off the grid is
                        // open; one that never does is enclosed by land and counted as closed.
                        if (cells[next] == 0) {
                            touchesBoundary = true;
                        }
                        if (cells[next] == 2) {
                            cells[next] = 3;
                            queue[write++] = next;
                        }
                    }
                }
            }
            if (!touchesBoundary) {
                closed++;
            }
        }
        double maximumShare = 0.0D;
        int previousRadius = 0;
        for (ZoneTopologyV4.RadialBand band : zones.coreBands()) {
            // Each band is sampled midway between the previous band's outer radius and its own:
            // bands ending at 2,000 and 5,000 are sampled at 1,000 and 3,500.
            int auditRadius = previousRadius + (band.outerRadiusBlocks() - previousRadius) / 2;
            int wet = 0;
            for (int angle = 0; angle < ANGULAR_SAMPLES; angle++) {
                // 256 steps of about 0.0245 radians make one full turn.
                double radians = angle * 0.02454369260617026;
                int x = zones.origin().x() + (int) Math.round(Math.cos(radians) * auditRadius);
                int z = zones.origin().z() + (int) Math.round(Math.sin(radians) * auditRadius);
                if (ocean.signedDistance(x, z) < -ocean.coastWidthBlocks()) {
                    wet++;
                }
            }
            // A share of 96 wet samples out of 256 is 0.375, the acceptance limit.
            maximumShare = Math.max(maximumShare, wet / (double) ANGULAR_SAMPLES);
            previousRadius = band.outerRadiusBlocks();
        }
        int dryPassages = 0;
        // 16 rays from the origin to the audit radius in 64-block steps; a ray is dry only if none
        // of its samples is ocean.
        for (int lane = 0; lane < 16; lane++) {
            double radians = lane * 0.39269908169872414;
            boolean dry = true;
            for (int r = 0; r <= radius; r += AUDIT_GRID_STEP_BLOCKS) {
                int x = zones.origin().x() + (int) Math.round(Math.cos(radians) * r);
                int z = zones.origin().z() + (int) Math.round(Math.sin(radians) * r);
                if (ocean.signedDistance(x, z) < -ocean.coastWidthBlocks()) {
                    dry = false;
                    break;
                }
            }
            if (dry) {
                dryPassages++;
            }
        }
        // Set only when some band ring is fully wet: 256 of 256 gives 1.0 and passes, while 255 of
        // 256, about 0.996, does not.
        int winding = maximumShare >= 0.999D ? 1 : 0;
        return new LandWaterTopology.TopologyAudit(
            AUDIT_GRID_STEP_BLOCKS,
            ANGULAR_SAMPLES,
            sampled,
            oceanCells,
            riverCells,
            lakeCells,
            (double) oceanCells / sampled,
            components,
            closed,
            winding,
            maximumShare,
            dryPassages,
            certifiedZones
        );
    }

    /**
     * Lower is better. Closed bodies and winding add 10 each, excess share is weighted by 10, and
     * each missing dry lane adds 1, so topology faults outweigh any ocean fraction error.
     */
    private static double distanceFromTarget(LandWaterTopology.TopologyAudit audit) {
        return Math.abs(audit.oceanFraction() - 0.10D)
            + audit.closedOceanPaths() * 10.0D
            + audit.nonZeroWindingComponents() * 10.0D
            + Math.max(0.0D, audit.maximumOceanAngularShare() - 0.375D) * 10.0D
            + Math.max(0, 4 - audit.dryPassageCount());
    }

    /**
     * Replaces a zero hash with a fixed constant so the salts handed to fields are never zero.
     */
    private static long nonZero(long value) {
        return value == 0L ? 0x6a09e667f3bcc909L : value;
    }

    /**
     * Sector is the angle index divided by 16 (0 to 7). The score is the raw hash in candidate
     * lists and the combined penalty in bestSite.
     */
    private record Site(int x, int z, int sector, long score) {}

    /**
     * One counter shared by all levels of a chain search, so the cap covers the whole recursion.
     */
    private static final class SearchBudget {
        private int remaining;

        private SearchBudget(int remaining) {
            this.remaining = remaining;
        }

        private boolean take() {
            // Post-decrement: with 1 remaining the next take succeeds and every later one fails,
            // while the counter keeps falling below zero.
            return remaining-- > 0;
        }
    }

    /**
     * Everything one audited attempt produced, kept so the best attempt can be turned into a
     * topology after the loop.
     */
    private record Candidate(
        int attempt,
        LandWaterTopology.OceanField ocean,
        List<LandWaterTopology.RiverField> rivers,
        List<LandWaterTopology.LakeField> lakes,
        List<LandWaterTopology.LandComponentCertificate> certificates,
        LandWaterTopology.TopologyAudit audit
    ) {
        /**
         * Records the attempt index that produced this candidate, next to the version and contract
         * id chosen by the caller.
         */
        private LandWaterTopology toTopology(long worldSeed, int topologyVersion, String contractId) {
            return new LandWaterTopology(
                1,
                topologyVersion,
                contractId,
                worldSeed,
                attempt,
                ocean,
                rivers,
                lakes,
                certificates,
                audit
            );
        }
    }
}
