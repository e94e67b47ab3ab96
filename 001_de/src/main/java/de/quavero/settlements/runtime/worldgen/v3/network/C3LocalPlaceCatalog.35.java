package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Groups the C3 support checks over a coarse stencil with two caches of exact preflight results,
 * each keyed by template or envelope and anchor.
 */
public final class C3LocalPlaceCatalog {

    private final MacroZone zone;

    /**
     * Called once before each unit of support work. Callers pass null where no work is counted.
     */
    interface LazyWorkRecorder {
        void record();
    }

    // One precomputed support offset: the point plus the routing edges checked with it.

    record CoarseOffsetCheck(RegionalSettlementPlan.Point offset, int offsetIndex, List<StencilEdge> edges) {

        /**
         * List.copyOf leaves the record with an unmodifiable copy and throws on a null list or
         * null edge.
         */
        CoarseOffsetCheck {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException("C3 coarse stencil offset index is negative");
            }
            edges = List.copyOf(edges);
        }
    }

    /**
     * Without a routing grid, support only needs every stencil offset to land on a dry point. With
     * one, every offset needs a surface sample and every edge of that offset must pass. A stencil
     * with no checks supports any anchor.
     */
    private static boolean supports(int anchorX, int anchorZ, CoarseStencil stencil,
                                    Set<RegionalSettlementPlan.Point> dryPoints,
                                    RegionalGridRoutePlanner.RoutingGridView routingGrid,
                                    LazyWorkRecorder supportWork) {
        // The workspace is reset to this anchor only when a grid exists, because only the grid
        // branch reads it.
        RoutingSampleWorkspace sampleCache = routingGrid == null ? null : stencil.resetWorkspace(anchorX, anchorZ);
        for (CoarseOffsetCheck check : stencil.checks()) {
            RegionalSettlementPlan.Point offset = check.offset();
            if (routingGrid == null) {
                // addExact throws rather than wrapping to a far-away point when anchor plus offset
                // leaves the int range.
                RegionalSettlementPlan.Point worldPoint = new RegionalSettlementPlan.Point(Math.addExact(anchorX, offset.x()),
                        Math.addExact(anchorZ, offset.z()));
                if (!dryPoints.contains(worldPoint)) {
                    return false;
                }
                continue;
            }
            if (supportWork != null) {
                supportWork.record();
            }
            // Long.MIN_VALUE is the "no surface here" result, which rejects the anchor.
            if (sampleCache.sampleSurfaceY(routingGrid, check.offsetIndex(), stencil.placementSupportSurface()) == Long.MIN_VALUE) {
                return false;
            }
            for (StencilEdge edge : check.edges()) {
                if (!safeStencilEdge(routingGrid, sampleCache, edge, supportWork)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the encoded samples in order. Within a segment, neighbouring samples may differ by at
     * most 10 in surface Y, and the grid must allow the step between them. An edge with no samples
     * passes.
     */
    private static boolean safeStencilEdge(RegionalGridRoutePlanner.RoutingGridView routingGrid,
                                           RoutingSampleWorkspace sampleCache,
                                           StencilEdge edge,
                                           LazyWorkRecorder supportWork) {
        boolean hasPrevious = false;
        int previousX = 0;
        int previousZ = 0;
        int previousSurfaceY = 0;
        for (int sampleIndex = 0; sampleIndex < edge.sampleCount(); sampleIndex++) {
            int encodedSample = edge.encodedSampleAt(sampleIndex);
            if (StencilEdge.startsSegment(encodedSample)) {
                // A new segment drops continuity, so its first sample is never compared with the
                // last sample of the previous segment.
                hasPrevious = false;
            }
            int pointIndex = StencilEdge.relativePointIndex(encodedSample);
            int worldX = sampleCache.worldX(pointIndex);
            int worldZ = sampleCache.worldZ(pointIndex);
            if (supportWork != null) {
                supportWork.record();
            }
            long sampledSurfaceY = sampleCache.sampleSurfaceY(routingGrid, pointIndex, false);
            if (sampledSurfaceY == Long.MIN_VALUE) {
                return false;
            }
            // Throws if a sampled height does not fit in an int.
            int surfaceY = Math.toIntExact(sampledSurfaceY);
            if (hasPrevious) {
                // Subtracting as long keeps extreme heights from overflowing. Heights 64 then 74
                // pass, 64 then 75 fail.
                if (Math.abs((long) surfaceY - previousSurfaceY) > 10L) {
                    return false;
                }
                // A second work unit is recorded for the step check, so a sample can count twice.
                if (supportWork != null) {
                    supportWork.record();
                }
                if (!routingGrid.allowsStep(previousX, previousZ, worldX, worldZ)) {
                    return false;
                }
            }
            hasPrevious = true;
            previousX = worldX;
            previousZ = worldZ;
            previousSurfaceY = surfaceY;
        }
        return true;
    }

    /**
     * floorDiv rounds toward negative infinity, so alignDown(-5, 4) is -8, not -4. A step of 0
     * throws ArithmeticException.
     */
    private static int alignDown(int value, int step) {
        return Math.floorDiv(value, step) * step;
    }

    /**
     * Already-aligned values are returned unchanged: alignUp(8, 4) is 8 and alignUp(-5, 4) is -4.
     */
    private static int alignUp(int value, int step) {
        int down = alignDown(value, step);
        return down == value ? value : Math.addExact(down, step);
    }

    // Packs x into the high and z into the low 32 bits.
    private static long pointKey(int x, int z) {
        // z is masked so a negative z does not sign-extend over x. For example, (1, -1) packs to
        // 0x00000001_FFFFFFFF.
        return ((long) x << 32) | ((long) z & 0xffff_ffffL);
    }

    private static int keyX(long key) {
        // The arithmetic shift restores a negative x.
        return (int) (key >> 32);
    }

    private static int keyZ(long key) {
        return (int) key;
    }

    /**
     * Orders by signed x, then signed z. Comparing the raw longs would put z = -1 after z = 0
     * because the low half is unsigned.
     */
    private static int comparePointKeys(long first, long second) {
        int firstX = keyX(first);
        int secondX = keyX(second);
        int compared = Integer.compare(firstX, secondX);
        return compared != 0 ? compared : Integer.compare(keyZ(first), keyZ(second));
    }

    // A template together with the anchor it is placed at.

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                          RegionalSettlementPlan.Point anchor) {}

    /**
     * The support count must split exactly into clear, water, lava and ocean counts. A blocked
     * witness exists exactly when some support was not clear. For example, support 5 with clear 3,
     * water 1 and lava 1 requires hasBlockedWitness true.
     */
    record SurfacePartitionEvidence(
            long supportCandidates,
            long clearCandidates,
            long dryCoreWaterCandidates,
            long envelopeLavaCandidates,
            long envelopeOceanCandidates,
            boolean hasBlockedWitness,
            long firstBlockedKey) {

        SurfacePartitionEvidence {
            if (supportCandidates < 0L
                    || clearCandidates < 0L
                    || dryCoreWaterCandidates < 0L
                    || envelopeLavaCandidates < 0L
                    || envelopeOceanCandidates < 0L
                    || clearCandidates + dryCoreWaterCandidates + envelopeLavaCandidates + envelopeOceanCandidates
                    != supportCandidates
                    || hasBlockedWitness != supportCandidates > clearCandidates) {
                throw new IllegalArgumentException("invalid C3 surface-partition evidence");
            }
        }

        /**
         * No witness, so its key 0 is only a placeholder.
         */
        static SurfacePartitionEvidence empty() {
            return new SurfacePartitionEvidence(0L, 0L, 0L, 0L, 0L, false, 0L);
        }

        /**
         * Counts add with overflow checks. The first witness is kept, and the other's is used only
         * when this one has none.
         */
        SurfacePartitionEvidence plus(SurfacePartitionEvidence other) {
            Objects.requireNonNull(other, "C3 surface-partition evidence");
            return new SurfacePartitionEvidence(
                    Math.addExact(supportCandidates, other.supportCandidates),
                    Math.addExact(clearCandidates, other.clearCandidates),
                    Math.addExact(dryCoreWaterCandidates, other.dryCoreWaterCandidates),
                    Math.addExact(envelopeLavaCandidates, other.envelopeLavaCandidates),
                    Math.addExact(envelopeOceanCandidates, other.envelopeOceanCandidates),
                    hasBlockedWitness || other.hasBlockedWitness,
                    hasBlockedWitness ? firstBlockedKey : other.firstBlockedKey);
        }
    }

    /**
     * Caches exact unary placement preflights per template instance and anchor. Only first-time
     * pairs count toward the probe bound.
     */
    static final class ExactLocalPlacementUnaryMask {

        private final PrimitiveRoutingComponentAuthority authority;
        private final long maximumProbes;
        /**
         * Identity keys, so equal but distinct template instances are cached and probed
         * separately.
         */
        private final IdentityHashMap<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate,
                Long2ObjectOpenHashMap<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>> results =
                new IdentityHashMap<>();
        private long probes;

        ExactLocalPlacementUnaryMask(PrimitiveRoutingComponentAuthority authority) {
            this(authority, 65_536L);
        }

        ExactLocalPlacementUnaryMask(PrimitiveRoutingComponentAuthority authority, long maximumProbes) {
            this.authority = Objects.requireNonNull(authority, "exact local-placement unary authority");
            if (maximumProbes < 1L) {
                throw new IllegalArgumentException("exact local-placement unary probe bound must be positive");
            }
            if (!authority.hasExactLocalPlacementUnaryPreflightAuthority()) {
                throw new IllegalArgumentException("routing view lacks exact local-placement unary authority");
            }
            this.maximumProbes = maximumProbes;
        }

        GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result(
                MacroZone zone,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(zone, "exact unary macro zone");
            Objects.requireNonNull(template, "exact unary C3 template");
            Objects.requireNonNull(anchor, "exact unary C3 anchor");
            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
            // The zone is compared by reference, not equals.
            if (identity.zone() != zone) {
                throw new IllegalArgumentException("exact unary C3 template belongs to another macro zone");
            }
            var byAnchor = results.get(template);
            long key = pointKey(anchor.x(), anchor.z());
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult cached = byAnchor == null
                    ? null
                    : byAnchor.get(key);
            long currentRevision = authority.exactLocalPlacementUnaryAuthorityRevision();
            // Rejections are reused for good. Acceptances are reused only while the authority
            // revision is unchanged.
            if (cached != null
                    && (!cached.accepted() || cached.routingAuthorityRevision() == currentRevision)) {
                return cached;
            }
            // A stale acceptance is re-requested without counting as a probe.
            if (cached != null) {
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult refreshed = request(
                        zone, template, anchor);
                byAnchor.put(key, refreshed);
                return refreshed;
            }
            // The counter grows before the check, so the call that exceeds the bound throws and
            // the message reports probes as bound + 1.
            probes++;
            if (probes > maximumProbes) {
                throw new IllegalStateException("C3_EXACT_LOCAL_PLACEMENT_UNARY_PERFORMANCE_BLOCKER:probes="
                        + probes + ";bound=" + maximumProbes);
            }
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult computed = request(
                    zone, template, anchor);
            if (byAnchor == null) {
                byAnchor = new Long2ObjectOpenHashMap<>();
                results.put(template, byAnchor);
            }
            byAnchor.put(key, computed);
            return computed;
        }

        private GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult request(
                MacroZone zone,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult computed = Objects.requireNonNull(
                    authority.exactLocalPlacementUnaryPreflight(
                            zone,
                            identity.ordinal(),
                            template.evidence(),
                            template.envelope(),
                            template.gateway(),
                            anchor),
                    "exact local-placement unary result");
            // Throws if the authority answers for a different zone, template, hash or anchor than
            // requested.
            if (!computed.matches(zone, identity.ordinal(), template.evidence().templateHash(), anchor)) {
                throw new IllegalStateException("exact local-placement unary result escaped its request");
            }
            return computed;
        }

        long probes() {
            return probes;
        }
    }

    /**
     * Caches exact local-envelope surface preflights per envelope instance and anchor. Every cache
     * miss counts toward the probe bound.
     */
    static final class ExactTraderSurfaceMask {

        private static final GeneratorNativeRegionalGridFactory.LocalSurfacePreflight[]
                PREFLIGHT_VALUES = GeneratorNativeRegionalGridFactory.LocalSurfacePreflight.values();

        private final PrimitiveRoutingComponentAuthority authority;
        private final long maximumProbes;
        private final IdentityHashMap<LocalPlaceEnvelope, Long2ByteOpenHashMap> states =
                new IdentityHashMap<>();
        private long probes;

        ExactTraderSurfaceMask(PrimitiveRoutingComponentAuthority authority) {
            this(authority, 65_536L);
        }

        ExactTraderSurfaceMask(PrimitiveRoutingComponentAuthority authority, long maximumProbes) {
            this.authority = Objects.requireNonNull(authority, "exact trader-surface authority");
            if (maximumProbes < 1L) {
                throw new IllegalArgumentException("exact trader-surface probe bound must be positive");
            }
            this.maximumProbes = maximumProbes;
            if (!authority.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
                throw new IllegalArgumentException("routing view lacks exact local-envelope surface authority");
            }
        }

        boolean hasSurvivor(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                List<DynamicRegionalPlanner.UsableCell> candidates,
                CoarseStencil stencil,
                Set<RegionalSettlementPlan.Point> dryPoints,
                RegionalGridRoutePlanner.RoutingGridView routingGrid) {
            Objects.requireNonNull(template, "exact trader-surface template");
            Objects.requireNonNull(candidates, "exact trader-surface candidates");
            Objects.requireNonNull(stencil, "exact trader-surface stencil");
            Objects.requireNonNull(dryPoints, "exact trader-surface dry points");
            // Templates without a trader role pass without any probe.
            if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                return true;
            }
            // Stops at the first candidate that is both supported and clear. An empty candidate
            // list yields false.
            for (DynamicRegionalPlanner.UsableCell candidate : candidates) {
                if (C3LocalPlaceCatalog.supports(
                        candidate.point(), stencil, dryPoints, routingGrid)
                        && clear(template.envelope(), candidate.point())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Clears in place every supported bit whose anchor is not surface-clear, so the caller's
         * BitSet is changed.
         */
        SurfacePartitionEvidence retainClear(
                LocalPlaceEnvelope envelope,
                long[] canonicalPointKeys,
                BitSet supported) {

            Objects.requireNonNull(envelope, "exact trader-surface envelope");
            Objects.requireNonNull(canonicalPointKeys, "exact trader-surface points");
            Objects.requireNonNull(supported, "exact trader-surface support");
            // Each set bit indexes canonicalPointKeys, so no bit may lie at or beyond its length.
            if (supported.nextSetBit(canonicalPointKeys.length) >= 0) {
                throw new IllegalArgumentException(
                        "exact trader-surface support escaped its point authority");
            }
            // Taken before any bit is cleared, so it counts every supported candidate.
            long supportCount = supported.cardinality();
            long clearCount = 0L;
            long waterCount = 0L;
            long lavaCount = 0L;
            long oceanCount = 0L;
            boolean hasBlockedWitness = false;
            long firstBlockedKey = 0L;
            int next;
            for (int candidate = supported.nextSetBit(0); candidate >= 0; candidate = next) {
                // Clearing the current bit does not disturb iteration, because the next bit is
                // found from candidate + 1.
                next = supported.nextSetBit(candidate + 1);
                long key = canonicalPointKeys[candidate];
                var preflight = preflight(
                        envelope, keyX(key), keyZ(key));
                switch (preflight) {
                    case CLEAR -> clearCount++;
                    case DRY_CORE_SURFACE_WATER -> waterCount++;
                    case ENVELOPE_SURFACE_LAVA -> lavaCount++;
                    case ENVELOPE_OCEAN_BIOME -> oceanCount++;
                    // Any other preflight value leaves the counts short of supportCount, so the
                    // evidence constructor below throws.
                    default -> {
                    }
                }
                if (!preflight.clear()) {
                    if (!hasBlockedWitness) {
                        hasBlockedWitness = true;
                        // Bits are visited in ascending order, so this is the lowest-indexed
                        // blocked point.
                        firstBlockedKey = key;
                    }
                    supported.clear(candidate);
                }
            }
            return new SurfacePartitionEvidence(
                    supportCount,
                    clearCount,
                    waterCount,
                    lavaCount,
                    oceanCount,
                    hasBlockedWitness,
                    firstBlockedKey);
        }

        boolean clear(
                LocalPlaceEnvelope envelope,
                RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(envelope, "exact trader-surface envelope");
            Objects.requireNonNull(anchor, "exact trader-surface anchor");
            return preflight(envelope, anchor.x(), anchor.z()).clear();
        }

        private GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight(
                LocalPlaceEnvelope envelope,
                int anchorX,
                int anchorZ) {
            Long2ByteOpenHashMap byAnchor = states.get(envelope);
            long key = pointKey(anchorX, anchorZ);
            // Zero marks an uncached anchor, because stored states are ordinal + 1.
            byte state = byAnchor == null ? 0 : byAnchor.get(key);
            if (state != 0) {
                return decodePreflight(state);
            }
            probes++;
            if (probes > maximumProbes) {
                throw new IllegalStateException("C3_EXACT_TRADER_SURFACE_PERFORMANCE_BLOCKER:probes="
                        + probes + ";bound=" + maximumProbes);
            }
            GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight = Objects.requireNonNull(
                    authority.exactLocalEnvelopeSurfacePreflight(envelope, anchorX, anchorZ),
                    "exact local-envelope surface preflight");
            if (byAnchor == null) {
                byAnchor = new Long2ByteOpenHashMap();
                // Makes a missing key read as 0, the uncached marker.
                byAnchor.defaultReturnValue((byte) 0);
                states.put(envelope, byAnchor);
            }
            byAnchor.put(key, encodePreflight(preflight));
            return preflight;
        }

        /**
         * Recognises budget exhaustion only by the trader-surface message prefix. The unary mask's
         * failure does not match.
         */
        static boolean isPerformanceBlocker(IllegalStateException failure) {
            Objects.requireNonNull(failure, "exact trader-surface failure");
            return failure.getMessage() != null
                    && failure.getMessage().startsWith("C3_EXACT_TRADER_SURFACE_PERFORMANCE_BLOCKER:");
        }

        // Stored as ordinal + 1 so that 0 means "not cached".
        private static byte encodePreflight(GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight) {
            // Decoding reads the byte unsigned, so only ordinals 0 through 254 round-trip.
            return (byte) Math.addExact(preflight.ordinal(), 1);
        }

        private static GeneratorNativeRegionalGridFactory.LocalSurfacePreflight decodePreflight(byte encoded) {
            int index = Byte.toUnsignedInt(encoded) - 1;
            if (index < 0 || index >= PREFLIGHT_VALUES.length) {
                throw new IllegalStateException("invalid cached C3 surface preflight");
            }
            return PREFLIGHT_VALUES[index];
        }
    }

}
