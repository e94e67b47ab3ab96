/*
 * Builds a deterministic local layout template for one settlement place from a world seed, macro
 * zone, ordinal and location role, and later projects that template onto a sealed regional
 * location. The planning entry points derive an identity seed and a settlement seed, search plot
 * counts and district ranges for layouts the settlement planner accepts, and hand each accepted
 * selection to the private plan(). That method centres the footprint on a local origin and shifts
 * it so the entrance lands on a 16-block grid. It then gathers core, corridor and
 * future-reservation cells as row spans into an envelope with a transition band, and hashes the
 * identity, origin, gateway and content hashes into a template hash. The template record's
 * constructor recomputes those hashes and checks, so a template only exists when its evidence
 * matches its contents.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog.Snapshot;
import de.quavero.settlements.runtime.planner.BuildingSelector;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalEnvelopeCertificate;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceGateway;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan.LocationRole;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan.TraderRole;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Deterministic planner for one bounded C3 local-place template. */
public final class C3LocalPlaceTemplatePlanner {
    /**
     * Written as the first field of the template hash string, so changing this value changes every
     * computed template hash.
     */
    public static final int CURRENT_EVIDENCE_SCHEMA_VERSION = 1;
    /**
     * Grid spacing for the gateway: plan() shifts the origin so that the entrance point's x and z
     * are multiples of this value, and aligned() adds half of it (8) before rounding down.
     */
    public static final int GATEWAY_ALIGNMENT_BLOCKS = 16;
    /**
     * Distance handed to the core envelope's dilation for the transition band; it is also written
     * into the template hash, so a different width changes the hash as well as the envelope.
     */
    public static final int LOCAL_TRANSITION_BLOCKS = 48;
    /**
     * Used as the whole message of the IllegalStateException that futureReservation() throws when
     * a socket is missing, a capital has the wrong socket count, or a socket's geometry does not
     * fit the road grid.
     */
    public static final String C3_FUTURE_RESERVATION_GEOMETRY_MISSING =
            "C3_FUTURE_RESERVATION_GEOMETRY_MISSING";

    /**
     * Each salt is XORed in before CityWorldV3Math.mix64 so that the seed streams differ: the two
     * identity salts separate ordinary identities from the outpost identity, SETTLEMENT_SALT
     * derives the settlement seed and PLOT_COUNT_SALT the starting plot count. Changing any of
     * them changes identity seeds, location ids and all hashes that include them.
     */
    private static final long IDENTITY_SALT = 4842318805705378116L;
    private static final long PRIMARY_OUTPOST_IDENTITY_SALT =
            4842318822935973196L;
    private static final long SETTLEMENT_SALT = 4842318835603493964L;
    private static final long PLOT_COUNT_SALT = 4842318822835704915L;
    /**
     * Multipliers for the zone progression index, the ordinal and the role ordinal in
     * identitySeed(); each input is multiplied by its own constant before being XORed into the
     * seed.
     */
    private static final long ZONE_GAMMA = -7046029254386353131L;
    private static final long ORDINAL_GAMMA = -3335678366873096957L;
    private static final long ROLE_GAMMA = -7723592293110705685L;
    /**
     * Fixed first-air height at which road geometry and district geometry are planned;
     * abstractCityProjection later gives the districts the location's own surface Y.
     */
    private static final int TEMPLATE_FIRST_AIR_Y = 64;

    /**
     * Holds only static members, so it cannot be instantiated.
     */
    private C3LocalPlaceTemplatePlanner() {
    }

    /**
     * Ordinary single-template entry point: traderRole(role) supplies PRIMARY for a capital,
     * REGIONAL for a trader town and NONE otherwise, and the next overload's checks then apply.
     */
    public static C3LocalPlaceTemplate plan(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role,
            Snapshot assets) {
        return plan(worldSeed, zone, ordinal, role, traderRole(role), assets);
    }

    /**
     * Rejects inconsistent role pairs, including the hamlet-plus-primary outpost identity, before
     * planning. With no forced selection, the private plan() uses the first accepted layout from
     * the first district range only.
     */
    public static C3LocalPlaceTemplate plan(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role,
            TraderRole traderRole,
            Snapshot assets) {
        requireOrdinaryTraderRoleCombination(role, traderRole);
        return plan(
                worldSeed,
                zone,
                ordinal,
                role,
                traderRole,
                assets,
                null,
                false);
    }

    /** Plans the ordinary C3 layout variants, deriving the trader role from the location role. */
    public static List<C3LocalPlaceTemplate> planVariants(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role,
            Snapshot assets) {
        return planVariants(
                worldSeed,
                zone,
                ordinal,
                role,
                traderRole(role),
                assets);
    }

    /**
     * Returns one template per accepted layout variant, in the order the search accepted them. All
     * variants share one identity seed and one settlement seed and differ in plot count, district
     * range and variant ordinal. Villages keep every accepted plot count in every range; other
     * roles keep at most one per range.
     */
    public static List<C3LocalPlaceTemplate> planVariants(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role,
            TraderRole traderRole,
            Snapshot assets) {
        // These null checks come before seed derivation, which dereferences zone and role.
        Objects.requireNonNull(zone, "C3 template macro zone");
        Objects.requireNonNull(role, "C3 template location role");
        requireOrdinaryTraderRoleCombination(role, traderRole);
        Objects.requireNonNull(assets, "C3 template runtime assets");
        // Derived here for the search and again inside plan() from the same inputs and the same
        // non-outpost salt, so the settlement seed stored in each identity is the one the search
        // used.
        long identitySeed = identitySeed(worldSeed, zone, ordinal, role);
        long settlementSeed = CityWorldV3Math.mix64(identitySeed ^ SETTLEMENT_SALT);
        // Each selection from the search becomes plan()'s forced selection, so plan() skips its
        // own search but still re-runs the authority and alignment checks.
        return selectSettlementVariants(
                        settlementSeed,
                        role,
                        traderRole,
                        assets,
                        identitySeed,
                        worldSeed,
                        zone,
                        ordinal)
                .stream()
                .map(selection -> plan(
                        worldSeed,
                        zone,
                        ordinal,
                        role,
                        traderRole,
                        assets,
                        selection,
                        false))
                .toList();
    }

    /** Plans the primary-trader outpost variants, which must occupy TOTAL1. */
    public static List<C3LocalPlaceTemplate> planPrimaryTraderOutpostVariants(
            long worldSeed,
            MacroZone zone,
            int totalOrdinal,
            Snapshot assets) {
        Objects.requireNonNull(zone, "primary-trader outpost macro zone");
        Objects.requireNonNull(assets, "primary-trader outpost runtime assets");
        // Only total ordinal 1 may hold the outpost; plan() and TemplateIdentity's constructor
        // reject the hamlet-plus-primary pair on any other ordinal.
        if (totalOrdinal != 1) {
            throw new IllegalArgumentException(
                    "the Plan-5 primary-trader outpost must occupy TOTAL1");
        }
        // The outpost is planned as a hamlet with the primary trader role, using the outpost
        // identity salt and the planner's dedicated outpost layout. Every district range is
        // searched, and because the role is not VILLAGE, each range yields at most one variant.
        LocationRole role = LocationRole.HAMLET;
        TraderRole traderRole = TraderRole.PRIMARY;
        long identitySeed = identitySeed(
                worldSeed,
                zone,
                totalOrdinal,
                role,
                true);
        long settlementSeed = CityWorldV3Math.mix64(identitySeed ^ SETTLEMENT_SALT);
        return selectSettlementVariants(
                        settlementSeed,
                        role,
                        traderRole,
                        assets,
                        identitySeed,
                        worldSeed,
                        zone,
                        totalOrdinal,
                        false,
                        true)
                .stream()
                .map(selection -> plan(
                        worldSeed,
                        zone,
                        totalOrdinal,
                        role,
                        traderRole,
                        assets,
                        selection,
                        true))
                .toList();
    }

    /**
     * Core planning step behind all public paths. It validates inputs, uses or searches for a
     * selection, builds the identity, places the footprint around a gateway-aligned origin,
     * assembles the envelope and evidence, and returns the template, whose constructor checks the
     * evidence again.
     */
    private static C3LocalPlaceTemplate plan(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role,
            TraderRole traderRole,
            Snapshot assets,
            Selection forcedSelection,
            boolean primaryTraderOutpost) {
        Objects.requireNonNull(zone, "C3 template macro zone");
        Objects.requireNonNull(role, "C3 template location role");
        requireTraderRoleCombination(role, traderRole);
        // The outpost flag must agree with the identity it implies. Ordinary paths have already
        // refused hamlet-plus-primary, and the outpost path with any identity other than ordinal
        // 1, HAMLET and PRIMARY is refused here.
        if (primaryTraderOutpost
                != isPrimaryTraderOutpostIdentity(
                        ordinal,
                        role,
                        traderRole)) {
            throw new IllegalArgumentException(
                    "C3 primary-trader outpost identity escaped its dedicated path");
        }
        Objects.requireNonNull(assets, "C3 template runtime assets");
        if (ordinal < 0) {
            throw new IllegalArgumentException("C3 template ordinal is negative");
        }
        // Planning needs a materialization-ready catalog with at least one planner building and
        // one planner road; otherwise it stops before any seed or layout work.
        if (!assets.materializationReady()
                || assets.plannerBuildings().isEmpty()
                || assets.plannerRoads().isEmpty()) {
            throw new IllegalStateException(
                    "C3 template assets are not materialization-ready");
        }

        long identitySeed = identitySeed(
                worldSeed,
                zone,
                ordinal,
                role,
                primaryTraderOutpost);
        long settlementSeed = CityWorldV3Math.mix64(identitySeed ^ SETTLEMENT_SALT);
        // Without a forced selection, selectSettlement returns the first accepted variant from the
        // first district range, so its variant ordinal is 0. A forced selection carries the
        // ordinal the variant search assigned.
        Selection selection = forcedSelection == null
                ? selectSettlement(
                        settlementSeed,
                        role,
                        traderRole,
                        assets,
                        identitySeed,
                        worldSeed,
                        zone,
                        ordinal,
                        primaryTraderOutpost)
                : forcedSelection;
        // For variant ordinals above zero the id gets a "_vN" suffix, so each variant of one place
        // has a distinct location id.
        String locationId = locationId(
                zone,
                ordinal,
                role,
                identitySeed,
                selection.variantOrdinal(),
                primaryTraderOutpost);
        // TemplateIdentity's constructor recomputes the identity seed, location id and settlement
        // seed from the other fields and throws on any difference, so these values must come from
        // the same derivation as used here.
        TemplateIdentity identity = new TemplateIdentity(
                worldSeed,
                zone,
                ordinal,
                role,
                traderRole,
                locationId,
                settlementSeed,
                selection.plotCount(),
                selection.variantOrdinal());
        SettlementPlan settlement = selection.plan().plan();
        int lotSize = assets.worldgenConfiguration()
                .terrainRules()
                .lotSizeBlocks();
        // The footprint is measured with the configured lot size; the centre of its bounds fixes
        // the first origin.
        CityFootprint footprint = CityFootprint.build(settlement, assets, lotSize);
        WorldBlueprintV3.Direction outward = direction(
                settlement.roadNetwork().entranceOutward());
        // Negating the bounds centre puts the footprint's centre at local 0,0. For example, a
        // centre of (40, -24) gives an initial origin of (-40, 24).
        int initialOriginX = -footprint.bounds().centerX();
        int initialOriginZ = -footprint.bounds().centerZ();
        // This first geometry is built only to learn where the entrance lands for the centred
        // origin.
        LocalGeometry first = localGeometry(
                worldSeed,
                locationId,
                zone,
                outward,
                settlement,
                footprint,
                initialOriginX,
                initialOriginZ);
        /* Shift the origin so that the entrance lands on the 16-block gateway grid. */
        int originX = Math.addExact(
                initialOriginX,
                Math.subtractExact(
                        aligned(first.roads().entrance().point().x()),
                        first.roads().entrance().point().x()));
        // The same shift is applied on z. addExact and subtractExact throw ArithmeticException
        // instead of wrapping around.
        int originZ = Math.addExact(
                initialOriginZ,
                Math.subtractExact(
                        aligned(first.roads().entrance().point().z()),
                        first.roads().entrance().point().z()));
        // The test uses the footprint moved to the shifted origin, because the alignment shift can
        // move it by up to 8 blocks on each axis. selectionFitsRoleAuthority runs the same test
        // during the search.
        requireWithinRoleAuthority(
                role,
                footprint.bounds().moved(originX, originZ));
        // Road geometry depends on the origin, so it is rebuilt unless both origin coordinates are
        // unchanged by the alignment.
        LocalGeometry geometry = originX == initialOriginX
                && originZ == initialOriginZ
                        ? first
                        : localGeometry(
                                worldSeed,
                                locationId,
                                zone,
                                outward,
                                settlement,
                                footprint,
                                originX,
                                originZ);
        WorldBlueprintV3.Point gatewayPoint = geometry.roads().entrance().point();
        // Rebuilding at the shifted origin is expected to move the entrance by exactly the shift.
        // If the entrance does not land on the grid, planning stops instead of producing an
        // unaligned gateway.
        if (Math.floorMod(gatewayPoint.x(), GATEWAY_ALIGNMENT_BLOCKS) != 0
                || Math.floorMod(gatewayPoint.z(), GATEWAY_ALIGNMENT_BLOCKS) != 0) {
            throw new IllegalStateException(
                    "C3 gateway offset is not 16-block aligned");
        }

        // Core spans collect the non-road built regions, the local road footprint, the outpost's
        // whole built bounds, the gateway cell, the optional start corridor and the future
        // reservation, each tagged with its categories.
        ArrayList<LocalPlaceEnvelope.RowSpan> coreSpans =
                new ArrayList<>();
        addBuiltRegions(coreSpans, footprint, originX, originZ);
        addLocalRoads(coreSpans, geometry.roads().graph());
        // For the outpost, the entire built bounds rectangle becomes built and dry core, not only
        // its regions and roads.
        if (primaryTraderOutpost) {
            WorldBlueprintV3.Bounds built =
                    geometry.roads().builtBounds();
            addRectangle(coreSpans, new TerrainRegion.Rect(
                    built.minX(),
                    built.minZ(),
                    built.maxX(),
                    built.maxZ()),
                    LocalPlaceEnvelope.Category.BUILT_CORE,
                    LocalPlaceEnvelope.Category.DRY_CORE);
        }
        /* The gateway vertex itself always belongs to the built and dry core. */
        addRectangle(coreSpans, new TerrainRegion.Rect(
                        gatewayPoint.x(),
                        gatewayPoint.z(),
                        gatewayPoint.x(),
                        gatewayPoint.z()),
                LocalPlaceEnvelope.Category.BUILT_CORE,
                LocalPlaceEnvelope.Category.DRY_CORE);

        // Only a capital in START_FOREST gets the corridor; the template constructor requires
        // startCorridorIncluded to equal exactly this condition.
        boolean startCorridor = zone == MacroZone.START_FOREST
                && role == LocationRole.CAPITAL;
        if (startCorridor) {
            addStartCorridor(coreSpans, geometry.roads().entrance());
        }
        // For a capital, futureReservation() throws unless the layout has exactly one
        // large-external-structure socket. For other roles the envelope is null when there is no
        // such socket.
        FutureReservation future = futureReservation(
                role,
                settlement,
                originX,
                originZ);
        if (future.envelope() != null) {
            coreSpans.addAll(future.envelope().rowSpans());
        }
        LocalPlaceEnvelope core = new LocalPlaceEnvelope(coreSpans);
        LocalPlaceEnvelope transition = core.dilated(
                LOCAL_TRANSITION_BLOCKS,
                LocalPlaceEnvelope.Category.TRANSITION,
                LocalPlaceEnvelope.Category.BUILT_CORE,
                LocalPlaceEnvelope.Category.DRY_CORE,
                LocalPlaceEnvelope.Category.FUTURE_RESERVATION);
        // The envelope that is stored and hashed is the core together with the transition band
        // produced by the dilation.
        LocalPlaceEnvelope envelope = core.union(transition);
        boolean futureReservation = future.included();

        // The asset, settlement-plan, road-graph and envelope hashes pin the template's contents;
        // the constructor recomputes the last three from the template's fields and compares all
        // four with the evidence.
        String assetHash =
                WorldBlueprintV3CityMaterializer.assetCatalogHash(assets);
        String settlementHash =
                WorldBlueprintV3CityMaterializer.settlementPlanHash(
                        settlement);
        // SHA-256 over the codec's canonical bytes, so a change in any encoded field of the road
        // graph changes this hash.
        String roadGraphHash = CityWorldV3Math.sha256(
                CityWorldV3Math.canonicalBytes(
                        WorldBlueprintV3.RoadGraphSpec.CODEC,
                        geometry.roads().graph()));
        // The gateway is the aligned entrance point in local coordinates, with its outward
        // direction converted by outward().
        LocalPlaceGateway gateway = new LocalPlaceGateway(
                new RegionalSettlementPlan.Point(
                        gatewayPoint.x(),
                        gatewayPoint.z()),
                outward(geometry.roads().entrance().outward()));
        String envelopeHash = envelope.canonicalHash();
        String layoutVariant = layoutVariant(
                identity,
                selection.plan().districtCount());
        // The hash binds the identity, district count, layout version, origin, the four content
        // hashes, the gateway, the transition width and both inclusion flags.
        String templateHash = templateHash(
                identity,
                selection.plan().districtCount(),
                selection.plan().materializedLayoutVersion(),
                assetHash,
                settlementHash,
                roadGraphHash,
                envelopeHash,
                originX,
                originZ,
                gateway,
                startCorridor,
                futureReservation);
        // Each evidence field is compared by the template constructor with a value it recomputes,
        // so the order and source of these arguments must match those comparisons.
        LocalLayoutEvidence evidence = new LocalLayoutEvidence(
                selection.plan().materializedLayoutVersion(),
                settlementSeed,
                layoutVariant,
                selection.plan().districtCount(),
                new RegionalSettlementPlan.Point(originX, originZ),
                settlementHash,
                assetHash,
                templateHash,
                roadGraphHash,
                envelopeHash);
        // District geometry is cut from the lots placed at the aligned origin and the road build's
        // plot entrances, at TEMPLATE_FIRST_AIR_Y.
        List<WorldBlueprintV3.DistrictSpec> districts =
                WorldBlueprintV3CityMaterializer.c3DistrictGeometry(
                        settlement,
                        originX,
                        originZ,
                        geometry.lots(),
                        geometry.roads().plotEntrances(),
                        TEMPLATE_FIRST_AIR_Y);
        // The record constructor repeats the hash, gateway, envelope and evidence checks, so a
        // mistake anywhere above surfaces here as "evidence drifted".
        return new C3LocalPlaceTemplate(
                identity,
                evidence,
                gateway,
                assetHash,
                settlement,
                footprint,
                originX,
                originZ,
                districts,
                geometry.roads().graph(),
                geometry.roads().entrance(),
                geometry.roads().builtBounds(),
                geometry.roads().plotEntrances(),
                envelope,
                startCorridor,
                futureReservation);
    }

    /**
     * Rejects a translated footprint that leaves the authority area of its role.
     */
    static void requireWithinRoleAuthority(
            LocationRole role,
            TerrainRegion.Rect translatedFootprint) {
        Objects.requireNonNull(role, "C3 template location role");
        Objects.requireNonNull(
                translatedFootprint,
                "translated C3 footprint");
        if (withinRoleAuthority(role, translatedFootprint)) {
            return;
        }
        // The message gives the role, the translated min and max corners and the radius, for
        // example "bounds=-260,-10..250,240; radius=256".
        int radius = role.envelopeRadiusBlocks();
        throw new IllegalStateException("C3_ROLE_FOOTPRINT_OUTSIDE_AUTHORITY: role="
                + role.serializedName()
                + "; bounds="
                + translatedFootprint.minX()
                + ","
                + translatedFootprint.minZ()
                + ".."
                + translatedFootprint.maxX()
                + ","
                + translatedFootprint.maxZ()
                + "; radius="
                + radius);
    }

    /**
     * Only capitals are bounded; every other role passes whatever its footprint size.
     */
    private static boolean withinRoleAuthority(
            LocationRole role,
            TerrainRegion.Rect translatedFootprint) {
        if (role != LocationRole.CAPITAL) {
            return true;
        }
        /* Capitals must stay inside the half-open square spanned by the
         * role's envelope radius around the local origin. */
        int radius = role.envelopeRadiusBlocks();
        // With a radius of 256, a footprint from -256 to 255 on both axes fits, while a maxX of
        // 256 fails because the upper limit is exclusive.
        return translatedFootprint.minX() >= -radius
                && translatedFootprint.minZ() >= -radius
                && translatedFootprint.maxX() < radius
                && translatedFootprint.maxZ() < radius;
    }

    /**
     * Projects an ordinary template onto a world-positioned city spec. Here only REGIONAL trader
     * towns count one trader, so a capital's primary trader is not counted by this projection.
     */
    public static WorldBlueprintV3.CitySpec abstractCity(
            C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(template, "C3 abstract-city template");
        Objects.requireNonNull(
                location,
                "sealed C3 regional location");
        if (isPrimaryTraderOutpost(template)) {
            throw new IllegalArgumentException(
                    "the primary-trader outpost requires its dedicated projection");
        }
        TemplateIdentity identity = template.identity();
        int traderCount = identity.traderRole()
                == TraderRole.REGIONAL ? 1 : 0;
        return abstractCityProjection(
                template,
                location,
                traderCount);
    }

    /**
     * The legacy projection counts one trader for any trader role other than NONE, so a PRIMARY
     * capital and a REGIONAL trader town both count one.
     */
    public static WorldBlueprintV3.CitySpec abstractLegacyCity(
            C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(
                template,
                "legacy C3 abstract-city template");
        Objects.requireNonNull(
                location,
                "sealed legacy C3 regional location");
        if (isPrimaryTraderOutpost(template)) {
            throw new IllegalArgumentException(
                    "the Plan-5 primary-trader outpost is not a legacy city template");
        }
        TemplateIdentity identity = template.identity();
        int traderCount = identity.traderRole()
                != TraderRole.NONE ? 1 : 0;
        return abstractCityProjection(
                template,
                location,
                traderCount);
    }

    /**
     * Accepts only the ordinal-1 hamlet-primary template, and always counts exactly one trader for
     * it.
     */
    public static WorldBlueprintV3.CitySpec
            abstractPrimaryTraderOutpostCity(
                    C3LocalPlaceTemplate template,
                    RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(
                template,
                "C3 primary-trader outpost template");
        Objects.requireNonNull(
                location,
                "sealed primary-trader outpost location");
        if (!isPrimaryTraderOutpost(template)) {
            throw new IllegalArgumentException(
                    "dedicated primary-trader projection requires the TOTAL1 template");
        }
        return abstractCityProjection(
                template,
                location,
                1);
    }

    private static WorldBlueprintV3.CitySpec abstractCityProjection(
            C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location,
            int traderCount) {
        TemplateIdentity identity = template.identity();
        // The location must be sealed and agree with the template on id, both roles, plot count,
        // evidence, gateway and envelope. The conditions short-circuit, so the orElseThrow calls
        // run only after the earlier ones hold, and an empty optional then throws
        // NoSuchElementException instead of IllegalArgumentException.
        if (!location.sealed()
                || !location.id().equals(identity.locationId())
                || location.role() != identity.role()
                || location.traderRole() != identity.traderRole()
                || location.plotCount() != identity.plotCount()
                || !location.localLayoutEvidence().orElseThrow()
                        .equals(template.evidence())
                || !location.gateway().orElseThrow()
                        .equals(template.gateway())
                || !location.localPlaceEnvelope().orElseThrow()
                        .equals(template.envelope())) {
            throw new IllegalArgumentException(
                    "sealed C3 location differs from its abstract-city template");
        }
        // The location centre is the translation from local to world coordinates; every translated
        // point uses addExact, so overflow throws ArithmeticException. Districts take the
        // location's surface Y rather than a template height.
        int dx = location.center().x();
        int dz = location.center().z();
        List<WorldBlueprintV3.DistrictSpec> districts =
                template.districts().stream()
                        .map(district -> new WorldBlueprintV3.DistrictSpec(
                                district.id(),
                                location.surfaceY(),
                                translated(district.bounds(), dx, dz),
                                district.plots().stream()
                                        .map(plot -> new WorldBlueprintV3.PlotSpec(
                                                plot.id(),
                                                translated(plot.bounds(), dx, dz),
                                                translated(plot.entrance(), dx, dz)))
                                        .toList()))
                        .toList();
        // Paths keep their ids, nodes, class, width, material and Y profiles; only their
        // centre-line points are moved on x and z.
        WorldBlueprintV3.RoadGraphSpec roads =
                new WorldBlueprintV3.RoadGraphSpec(
                        template.localRoadGraph().planVersion(),
                        template.localRoadGraph().districtNodeIds(),
                        template.localRoadGraph().plotNodeIds(),
                        template.localRoadGraph().paths().stream()
                                .map(path -> new WorldBlueprintV3.RoadPath(
                                        path.id(),
                                        path.fromNodeId(),
                                        path.toNodeId(),
                                        path.roadClass(),
                                        path.widthBlocks(),
                                        path.materialProfile(),
                                        path.centerLine().stream()
                                                .map(point -> translated(point, dx, dz))
                                                .toList(),
                                        path.technicalStraight(),
                                        path.plannedStraight(),
                                        path.firstAirYProfile(),
                                        path.surfaceHalfYProfile(),
                                        path.flatRanges()))
                                .toList());
        WorldBlueprintV3.EntranceSpec gateway =
                new WorldBlueprintV3.EntranceSpec(
                        translated(
                                template.materializerGateway().point(),
                                dx,
                                dz),
                        template.materializerGateway().outward(),
                        template.materializerGateway().axis());
        // The translated built bounds are passed as they are and again expanded by 384 blocks as
        // the next CitySpec argument.
        WorldBlueprintV3.Bounds built =
                translated(template.builtBounds(), dx, dz);
        return new WorldBlueprintV3.CitySpec(
                identity.locationId(),
                identity.zone(),
                new WorldBlueprintV3.Point(dx, dz),
                location.surfaceY(),
                districts,
                roads,
                gateway,
                built,
                built.expand(384),
                WorldBlueprintV3.EarthworkSpec.planning(),
                traderCount,
                template.futureReservationIncluded());
    }

    private static WorldBlueprintV3.Point translated(
            WorldBlueprintV3.Point point,
            int dx,
            int dz) {
        return new WorldBlueprintV3.Point(
                Math.addExact(point.x(), dx),
                Math.addExact(point.z(), dz));
    }

    private static WorldBlueprintV3.Bounds translated(
            WorldBlueprintV3.Bounds bounds,
            int dx,
            int dz) {
        return new WorldBlueprintV3.Bounds(
                Math.addExact(bounds.minX(), dx),
                Math.addExact(bounds.minZ(), dz),
                Math.addExact(bounds.maxX(), dx),
                Math.addExact(bounds.maxZ(), dz));
    }

    /**
     * Returns only the first variant of the first district range. getFirst never sees an empty
     * list, because the search throws when nothing is accepted.
     */
    private static Selection selectSettlement(
            long settlementSeed,
            LocationRole role,
            TraderRole traderRole,
            Snapshot assets,
            long identitySeed,
            long worldSeed,
            MacroZone zone,
            int ordinal,
            boolean primaryTraderOutpost) {
        return selectSettlementVariants(
                        settlementSeed,
                        role,
                        traderRole,
                        assets,
                        identitySeed,
                        worldSeed,
                        zone,
                        ordinal,
                        true,
                        primaryTraderOutpost)
                .getFirst();
    }

    /**
     * Full search for an ordinary identity: every district range, without the outpost layout.
     */
    private static List<Selection> selectSettlementVariants(
            long settlementSeed,
            LocationRole role,
            TraderRole traderRole,
            Snapshot assets,
            long identitySeed,
            long worldSeed,
            MacroZone zone,
            int ordinal) {
        return selectSettlementVariants(
                settlementSeed,
                role,
                traderRole,
                assets,
                identitySeed,
                worldSeed,
                zone,
                ordinal,
                false,
                false);
    }

    /**
     * Search for an ordinary identity, optionally limited to the first district range.
     */
    private static List<Selection> selectSettlementVariants(
            long settlementSeed,
            LocationRole role,
            TraderRole traderRole,
            Snapshot assets,
            long identitySeed,
            long worldSeed,
            MacroZone zone,
            int ordinal,
            boolean ordinaryRangeOnly) {
        return selectSettlementVariants(
                settlementSeed,
                role,
                traderRole,
                assets,
                identitySeed,
                worldSeed,
                zone,
                ordinal,
                ordinaryRangeOnly,
                false);
    }

    /**
     * Tries district ranges in order and, within each, plot counts in a seed-chosen rotation,
     * planning a layout for each pair. A layout is kept when the planner accepts it and, for
     * capitals, when it also fits the authority square and its reservation stays clear of the
     * built core.
     */
    private static List<Selection> selectSettlementVariants(
            long settlementSeed,
            LocationRole role,
            TraderRole traderRole,
            Snapshot assets,
            long identitySeed,
            long worldSeed,
            MacroZone zone,
            int ordinal,
            boolean ordinaryRangeOnly,
            boolean primaryTraderOutpost) {
        RuntimeWorldgenConfiguration configuration =
                assets.worldgenConfiguration();
        // A missing road profile for the configured name is a configuration error and ends the
        // search before any attempt.
        RoadModels.RoadProfile roadProfile = assets.roadProfile(
                        configuration.roadProfile())
                .orElseThrow(() -> new IllegalStateException(
                        "missing C3 road profile "
                                + configuration.roadProfile()));
        // With a minimum of 4 and a maximum of 7 plots, count is 4; a seed offset of 2 tries 6, 7,
        // 4 and then 5. The cast keeps only the low 32 bits of the mixed seed, and floorMod keeps
        // the offset non-negative.
        int count = role.maximumPlots() - role.minimumPlots() + 1;
        int first = Math.floorMod(
                (int) CityWorldV3Math.mix64(identitySeed ^ PLOT_COUNT_SALT),
                count);
        String lastFailure = "none";
        BuildingSelector.ExactSearchPerformanceBlocker
                lastPerformanceBlocker = null;
        ArrayList<Selection> variants =
                new ArrayList<>();
        // Ranges are listed for the maximum plot count; a range is then tried only with plot
        // counts whose own range list contains it.
        List<WorldBlueprintV3CityMaterializer.DistrictRange> ranges =
                WorldBlueprintV3CityMaterializer.c3DistrictRanges(
                        role,
                        role.maximumPlots());
        // Limiting to the first range means an empty range list tries nothing and ends with the
        // exhaustion error.
        int rangeCount = ordinaryRangeOnly
                ? Math.min(1, ranges.size())
                : ranges.size();
        // Villages in a full search keep every accepted plot count; every other search stops a
        // range at its first accepted layout.
        boolean enumerateVillageFallbacks = !ordinaryRangeOnly
                && role == LocationRole.VILLAGE;
        for (int rangeIndex = 0;
                rangeIndex < rangeCount;
                rangeIndex++) {
            WorldBlueprintV3CityMaterializer.DistrictRange range =
                    ranges.get(rangeIndex);
            for (int plotAttempt = 0;
                    plotAttempt < count;
                    plotAttempt++) {
                int plotCount = role.minimumPlots()
                        + Math.floorMod(first + plotAttempt, count);
                if (!WorldBlueprintV3CityMaterializer
                        .c3DistrictRanges(role, plotCount)
                        .contains(range)) {
                    continue;
                }
                try {
                    // A fresh planner is created for each attempt. Both layout calls receive the
                    // settlement seed, road profile, planner assets, rules supplier, plot count
                    // and range bounds; the local layout also receives the role and whether any
                    // trader is present.
                    SettlementPlanner planner =
                            new SettlementPlanner();
                    SettlementPlanner.C3TimedPlan plan =
                            primaryTraderOutpost
                                    ? planner
                                    .planPrimaryTraderOutpostLayout(
                                            settlementSeed,
                                            roadProfile,
                                            assets.plannerRoads(),
                                            assets.plannerBuildings(),
                                            configuration::settlementRules,
                                            plotCount,
                                            range.minimum(),
                                            range.maximum(),
                                            true,
                                            8)
                                    : planner.planC3LocalLayout(
                                            settlementSeed,
                                            roadProfile,
                                            assets.plannerRoads(),
                                            assets.plannerBuildings(),
                                            configuration::settlementRules,
                                            role,
                                            plotCount,
                                            range.minimum(),
                                            range.maximum(),
                                            true,
                                            traderRole
                                                    != TraderRole.NONE,
                                            8);
                    // The variant ordinal is the number of variants already accepted, so ordinals
                    // run 0, 1, 2 in acceptance order and a rejected attempt does not use one up.
                    Selection selection = new Selection(
                            plotCount,
                            plan,
                            variants.size());
                    // This check runs inside the try, so an IllegalArgumentException or
                    // IllegalStateException it raises, such as the future-reservation geometry
                    // error, counts as one failed attempt rather than ending the search.
                    if (!selectionFitsRoleAuthority(
                            worldSeed,
                            zone,
                            ordinal,
                            role,
                            traderRole,
                            assets,
                            identitySeed,
                            selection,
                            primaryTraderOutpost)) {
                        lastFailure =
                                "C3_ROLE_FOOTPRINT_OUTSIDE_AUTHORITY";
                        continue;
                    }
                    variants.add(selection);
                    if (!enumerateVillageFallbacks) {
                        break;
                    }
                } catch (
                        BuildingSelector
                                .ExactSearchPerformanceBlocker
                        blocker) {
                    // A performance blocker is remembered and the next plot count is tried; a
                    // memory blocker ends the whole search at once.
                    lastPerformanceBlocker = blocker;
                    lastFailure = blocker.getMessage();
                } catch (
                        BuildingSelector
                                .ExactSearchMemoryBlocker
                        blocker) {
                    throw blocker;
                } catch (
                        IllegalArgumentException
                        | IllegalStateException rejected) {
                    // Other rejections keep their message, or the exception's simple class name
                    // when the message is null, for the exhaustion report.
                    lastFailure = Objects.requireNonNullElse(
                            rejected.getMessage(),
                            rejected.getClass().getSimpleName());
                }
            }
        }
        // When nothing was accepted, a recorded performance blocker is rethrown ahead of the last
        // failure message, even if later attempts failed for other reasons.
        if (variants.isEmpty()) {
            if (lastPerformanceBlocker != null) {
                throw lastPerformanceBlocker;
            }
            throw new IllegalStateException(
                    "C3_ROLE_LAYOUT_EXHAUSTED: role="
                            + role.serializedName()
                            + "; last="
                            + lastFailure);
        }
        // The caller receives an unmodifiable copy of the accepted variants.
        return List.copyOf(variants);
    }

    /**
     * Repeats plan()'s centring and alignment for one candidate, so that a capital layout that
     * would leave its authority square is rejected during the search instead of in plan(). Both
     * computations must stay identical. Other roles pass without being measured.
     */
    private static boolean selectionFitsRoleAuthority(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role,
            TraderRole traderRole,
            Snapshot assets,
            long identitySeed,
            Selection selection,
            boolean primaryTraderOutpost) {
        if (role != LocationRole.CAPITAL) {
            return true;
        }
        String locationId = locationId(
                zone,
                ordinal,
                role,
                identitySeed,
                selection.variantOrdinal(),
                primaryTraderOutpost);
        SettlementPlan settlement = selection.plan().plan();
        int lotSize = assets
                .worldgenConfiguration()
                .terrainRules()
                .lotSizeBlocks();
        CityFootprint footprint = CityFootprint.build(
                settlement,
                assets,
                lotSize);
        WorldBlueprintV3.Direction outward = direction(
                settlement.roadNetwork().entranceOutward());
        int initialOriginX = -footprint.bounds().centerX();
        int initialOriginZ = -footprint.bounds().centerZ();
        LocalGeometry first = localGeometry(
                worldSeed,
                locationId,
                zone,
                outward,
                settlement,
                footprint,
                initialOriginX,
                initialOriginZ);
        int originX = Math.addExact(
                initialOriginX,
                Math.subtractExact(
                        aligned(first.roads().entrance().point().x()),
                        first.roads().entrance().point().x()));
        int originZ = Math.addExact(
                initialOriginZ,
                Math.subtractExact(
                        aligned(first.roads().entrance().point().z()),
                        first.roads().entrance().point().z()));
        if (!withinRoleAuthority(
                role,
                footprint.bounds().moved(originX, originZ))) {
            return false;
        }
        if (traderRole == TraderRole.PRIMARY) {
            /* Primary-trader capitals skip the future-reservation overlap check. */
            return true;
        }
        // Geometry is rebuilt only when the alignment moved the origin, as in plan().
        LocalGeometry geometry = originX == initialOriginX
                           && originZ == initialOriginZ
                                   ? first
                                   : localGeometry(
                                           worldSeed,
                                           locationId,
                                           zone,
                                           outward,
                                           settlement,
                                           footprint,
                                           originX,
                                           originZ);
        // This built core holds only built regions and local roads, without the gateway cell,
        // outpost rectangle or start corridor; the reservation must not touch any of its
        // BUILT_CORE cells.
        ArrayList<LocalPlaceEnvelope.RowSpan> builtSpans =
                new ArrayList<>();
        addBuiltRegions(builtSpans, footprint, originX, originZ);
        addLocalRoads(builtSpans, geometry.roads().graph());
        LocalPlaceEnvelope builtCore = new LocalPlaceEnvelope(builtSpans);
        FutureReservation future = futureReservation(
                role,
                settlement,
                originX,
                originZ);
        // A layout without a large-external-structure socket passes. For a capital with the wrong
        // socket count, futureReservation() throws, and the search records that as a failed
        // attempt.
        return future.envelope() == null
                || !overlapsBuiltCore(future.envelope(), builtCore);
    }

    /**
     * Walks every cell of every reservation row span and returns true at the first cell that the
     * built core holds as BUILT_CORE.
     */
    private static boolean overlapsBuiltCore(
            LocalPlaceEnvelope reservation,
            LocalPlaceEnvelope builtCore) {
        for (LocalPlaceEnvelope.RowSpan span :
                reservation.rowSpans()) {
            // Testing x against maxX after the check, instead of looping while x <= maxX, includes
            // both ends and still stops when maxX is Integer.MAX_VALUE.
            for (int x = span.minX(); ; x++) {
                if (builtCore.contains(
                        x,
                        span.z(),
                        LocalPlaceEnvelope.Category.BUILT_CORE)) {
                    return true;
                }
                if (x == span.maxX()) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Places the footprint's lots at the given origin and asks the materializer for the local road
     * build at TEMPLATE_FIRST_AIR_Y, returning both together.
     */
    private static LocalGeometry localGeometry(
            long worldSeed,
            String locationId,
            MacroZone zone,
            WorldBlueprintV3.Direction outward,
            SettlementPlan settlement,
            CityFootprint footprint,
            int originX,
            int originZ) {
        HashMap<String, TerrainRegion.Rect> lots =
                new HashMap<>();
        // Only LOT regions whose id starts with "lot:" are kept, keyed without the prefix;
        // "lot:a3" becomes "a3". If two regions share an id, the later one replaces the earlier
        // one.
        for (CityFootprint.RegionSpec region : footprint.regions()) {
            if (region.kind() == TerrainRegion.Kind.LOT
                    && region.id().startsWith("lot:")) {
                lots.put(
                        region.id().substring("lot:".length()),
                        region.bounds().moved(originX, originZ));
            }
        }
        WorldBlueprintV3CityMaterializer.RoadBuild roads =
                WorldBlueprintV3CityMaterializer
                        .c3LocalRoadGeometry(
                                worldSeed,
                                locationId,
                                zone,
                                outward,
                                settlement,
                                originX,
                                originZ,
                                Map.copyOf(lots),
                                TEMPLATE_FIRST_AIR_Y,
                                true,
                                true);
        // The road builder and the returned record each get an immutable copy of the lot map.
        return new LocalGeometry(roads, Map.copyOf(lots));
    }

    /**
     * Every footprint region except roads becomes built and dry core; road cells come from
     * addLocalRoads, which uses the road graph's own footprint.
     */
    private static void addBuiltRegions(
            ArrayList<LocalPlaceEnvelope.RowSpan> spans,
            CityFootprint footprint,
            int originX,
            int originZ) {
        for (CityFootprint.RegionSpec region : footprint.regions()) {
            if (region.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            addRectangle(
                    spans,
                    region.bounds().moved(originX, originZ),
                    LocalPlaceEnvelope.Category.BUILT_CORE,
                    LocalPlaceEnvelope.Category.DRY_CORE);
        }
    }

    /**
     * Each road footprint segment's bounds become built and dry core.
     */
    private static void addLocalRoads(
            ArrayList<LocalPlaceEnvelope.RowSpan> spans,
            WorldBlueprintV3.RoadGraphSpec graph) {
        for (WorldBlueprintV3CityMaterializer.LocalRoadFootprintSegment segment :
                WorldBlueprintV3CityMaterializer
                        .c3LocalRoadFootprint(graph, true)) {
            addRectangle(
                    spans,
                    segment.bounds(),
                    LocalPlaceEnvelope.Category.BUILT_CORE,
                    LocalPlaceEnvelope.Category.DRY_CORE);
        }
    }

    /**
     * Marks a dry strip from the gateway 50 blocks outward, padded by one block on every side; it
     * is DRY_CORE only, not BUILT_CORE.
     */
    private static void addStartCorridor(
            ArrayList<LocalPlaceEnvelope.RowSpan> spans,
            WorldBlueprintV3.EntranceSpec entrance) {
        WorldBlueprintV3.Point gateway = entrance.point();
        WorldBlueprintV3.Direction outward =
                entrance.outward();
        // For an outward step of (1, 0) and a gateway at (16, 32), the end point is (66, 32) and
        // the strip spans x 15..67 and z 31..33.
        WorldBlueprintV3.Point spawn = new WorldBlueprintV3.Point(
                Math.addExact(gateway.x(), outward.stepX() * 50),
                Math.addExact(gateway.z(), outward.stepZ() * 50));
        addRectangle(
                spans,
                new TerrainRegion.Rect(
                        Math.min(gateway.x(), spawn.x()) - 1,
                        Math.min(gateway.z(), spawn.z()) - 1,
                        Math.max(gateway.x(), spawn.x()) + 1,
                        Math.max(gateway.z(), spawn.z()) + 1),
                LocalPlaceEnvelope.Category.DRY_CORE);
    }

    /**
     * Turns large-external-structure sockets into grid-cell-sized reservations placed one cell
     * beyond each socket's road cell, tagged FUTURE_RESERVATION and DRY_CORE.
     */
    private static FutureReservation futureReservation(
            LocationRole role,
            SettlementPlan settlement,
            int originX,
            int originZ) {
        List<CityDistrictLayout.ExpansionSocket> sockets =
                settlement.cityLayout().expansionSockets().stream()
                        .filter(socket -> socket.role()
                                == CityDistrictLayout
                                        .ExpansionRole
                                        .LARGE_EXTERNAL_STRUCTURE)
                        .toList();
        // A capital must have exactly one such socket; other roles may have none.
        if (role == LocationRole.CAPITAL && sockets.size() != 1) {
            throw new IllegalStateException(
                    C3_FUTURE_RESERVATION_GEOMETRY_MISSING);
        }
        // Without sockets, there is no envelope and the inclusion flag is false, which keeps
        // FUTURE_RESERVATION out of the template envelope.
        if (sockets.isEmpty()) {
            return new FutureReservation(null, false);
        }
        ArrayList<LocalPlaceEnvelope.RowSpan> spans =
                new ArrayList<>();
        int grid = settlement.gridCellSize();
        for (CityDistrictLayout.ExpansionSocket socket : sockets) {
            GridPos futureCell = socket.roadCell()
                    .offset(socket.outward());
            // The reserved cell must not already be a road cell or hold a plot.
            boolean occupied = settlement.roadGraph()
                    .cells()
                    .contains(futureCell)
                    || settlement.plots().stream()
                            .anyMatch(plot -> plot.cell()
                                    .equals(futureCell));
            // The socket must sit on an existing road cell and reserve exactly one grid cell's
            // width; otherwise the geometry cannot be placed.
            if (!settlement.roadGraph().cells().contains(
                            socket.roadCell())
                    || socket.reservedRadiusBlocks() != grid
                    || occupied) {
                throw new IllegalStateException(
                        C3_FUTURE_RESERVATION_GEOMETRY_MISSING);
            }
            // Cell coordinates scale by the grid size and shift by the origin: with origin (-40,
            // 8), cell (3, -2) and a grid of 16, the reservation covers x 8..23 and z -24..-9.
            int minX = Math.addExact(
                    originX,
                    Math.multiplyExact(
                            futureCell.x(),
                            grid));
            int minZ = Math.addExact(
                    originZ,
                    Math.multiplyExact(
                            futureCell.z(),
                            grid));
            addRectangle(
                    spans,
                    new TerrainRegion.Rect(
                            minX,
                            minZ,
                            Math.addExact(minX, grid - 1),
                            Math.addExact(minZ, grid - 1)),
                    LocalPlaceEnvelope.Category.FUTURE_RESERVATION,
                    LocalPlaceEnvelope.Category.DRY_CORE);
        }
        return new FutureReservation(
                new LocalPlaceEnvelope(spans),
                true);
    }

    /**
     * Adds one row span per z from minZ to maxZ inclusive, each covering minX..maxX; the rectangle
     * x 8..23, z -24..-9 yields 16 spans and a single-cell rectangle yields one. Comparing z with
     * maxZ after adding stops the loop even at Integer.MAX_VALUE.
     */
    private static void addRectangle(
            ArrayList<LocalPlaceEnvelope.RowSpan> spans,
            TerrainRegion.Rect rectangle,
            LocalPlaceEnvelope.Category first,
            LocalPlaceEnvelope.Category... additional) {
        for (int z = rectangle.minZ(); ; z++) {
            spans.add(LocalPlaceEnvelope.RowSpan.of(
                    z,
                    rectangle.minX(),
                    rectangle.maxX(),
                    first,
                    additional));
            if (z == rectangle.maxZ()) {
                return;
            }
        }
    }

    /**
     * Rounds to the nearest multiple of 16, with ties rounding up: 23 becomes 16 (shift -7), 24
     * becomes 32 (shift +8), -9 becomes -16 and -8 becomes 0, so the origin shift always lies
     * between -7 and +8.
     */
    private static int aligned(int coordinate) {
        return Math.multiplyExact(
                Math.floorDiv(
                        Math.addExact(coordinate, 8),
                        GATEWAY_ALIGNMENT_BLOCKS),
                GATEWAY_ALIGNMENT_BLOCKS);
    }

    /**
     * Maps the planner's entrance direction onto the blueprint enum; a null direction throws
     * NullPointerException with the given message.
     */
    private static WorldBlueprintV3.Direction direction(
            CardinalDirection direction) {
        return switch (Objects.requireNonNull(
                direction,
                "C3 entrance direction")) {
            case NORTH -> WorldBlueprintV3.Direction.NORTH;
            case EAST -> WorldBlueprintV3.Direction.EAST;
            case SOUTH -> WorldBlueprintV3.Direction.SOUTH;
            case WEST -> WorldBlueprintV3.Direction.WEST;
        };
    }

    /**
     * The switch lists every LocationRole constant without a default, so adding a role fails
     * compilation until it is mapped here.
     */
    private static TraderRole traderRole(LocationRole role) {
        return switch (role) {
            case CAPITAL -> TraderRole.PRIMARY;
            case TRADER_TOWN -> TraderRole.REGIONAL;
            case SMALL_TOWN, VILLAGE, HAMLET ->
                    TraderRole.NONE;
        };
    }

    /**
     * The rules: a trader town has REGIONAL and nothing else does; PRIMARY is allowed only for a
     * capital or a hamlet; a capital may also have NONE, and small towns, villages and hamlets may
     * have NONE.
     */
    private static void requireTraderRoleCombination(
            LocationRole role,
            TraderRole traderRole) {
        Objects.requireNonNull(role, "C3 template location role");
        Objects.requireNonNull(traderRole, "C3 template trader role");
        if ((role == LocationRole.TRADER_TOWN)
                != (traderRole == TraderRole.REGIONAL)) {
            throw new IllegalArgumentException(
                    "C3 template location and regional-trader roles disagree");
        }
        if (traderRole == TraderRole.PRIMARY
                && role != LocationRole.CAPITAL
                && role != LocationRole.HAMLET) {
            throw new IllegalArgumentException(
                    "C3 primary trader requires a capital or dedicated outpost template");
        }
    }

    /**
     * Ordinary paths additionally refuse hamlet-plus-primary, which only the dedicated outpost
     * path may plan.
     */
    private static void requireOrdinaryTraderRoleCombination(
            LocationRole role,
            TraderRole traderRole) {
        requireTraderRoleCombination(role, traderRole);
        if (role == LocationRole.HAMLET
                && traderRole == TraderRole.PRIMARY) {
            throw new IllegalArgumentException(
                    "C3 primary-trader outpost requires its dedicated planning path");
        }
    }

    /**
     * The outpost identity is exactly ordinal 1 with HAMLET and PRIMARY; any other pairing is an
     * ordinary identity.
     */
    private static boolean isPrimaryTraderOutpostIdentity(
            int totalOrdinal,
            LocationRole role,
            TraderRole traderRole) {
        return totalOrdinal == 1
                && role == LocationRole.HAMLET
                && traderRole == TraderRole.PRIMARY;
    }

    /**
     * Public test on a finished template's identity, used by the projections to send the outpost
     * only to its dedicated projection.
     */
    public static boolean isPrimaryTraderOutpost(
            C3LocalPlaceTemplate template) {
        Objects.requireNonNull(
                template,
                "C3 primary-trader outpost template");
        TemplateIdentity identity = template.identity();
        return isPrimaryTraderOutpostIdentity(
                identity.ordinal(),
                identity.role(),
                identity.traderRole());
    }

    /**
     * Converts the blueprint direction into the gateway enum; a null direction throws
     * NullPointerException with the given message.
     */
    private static LocalPlaceGateway.Outward outward(
            WorldBlueprintV3.Direction direction) {
        return switch (Objects.requireNonNull(
                direction,
                "C3 gateway direction")) {
            case NORTH -> LocalPlaceGateway.Outward.NORTH;
            case EAST -> LocalPlaceGateway.Outward.EAST;
            case SOUTH -> LocalPlaceGateway.Outward.SOUTH;
            case WEST -> LocalPlaceGateway.Outward.WEST;
        };
    }

    /**
     * Builds names such as "c3/<role name>/plots_6/districts_2" for variant 0, with "/fallback_2"
     * appended for variant ordinal 2; the outpost uses "c3/primary_trader_outpost" as its prefix.
     */
    private static String layoutVariant(
            TemplateIdentity identity,
            int districtCount) {
        String prefix = isPrimaryTraderOutpostIdentity(
                identity.ordinal(),
                identity.role(),
                identity.traderRole())
                        ? "c3/primary_trader_outpost"
                        : "c3/" + identity.role().serializedName();
        return prefix
                + "/plots_"
                + identity.plotCount()
                + "/districts_"
                + districtCount
                + (identity.layoutVariantOrdinal() == 0
                        ? ""
                        : "/fallback_"
                                + identity
                                        .layoutVariantOrdinal());
    }

    /**
     * The order of fields in the pipe-separated string is part of the hash, and the template
     * constructor calls this same method, so adding or reordering fields changes every hash
     * consistently. Booleans appear as "true" or "false", and the string is hashed as UTF-8.
     */
    private static String templateHash(
            TemplateIdentity identity,
            int districtCount,
            int layoutVersion,
            String assetCatalogHash,
            String settlementPlanHash,
            String localRoadGraphHash,
            String envelopeHash,
            int originX,
            int originZ,
            LocalPlaceGateway gateway,
            boolean startCorridorIncluded,
            boolean futureReservationIncluded) {
        String stable = CURRENT_EVIDENCE_SCHEMA_VERSION + "|"
                + identity.worldSeed()
                + "|"
                + identity.zone().serializedName()
                + "|"
                + identity.ordinal()
                + "|"
                + identity.role().serializedName()
                + "|"
                + identity.traderRole().serializedName()
                + "|"
                + identity.locationId()
                + "|"
                + identity.settlementSeed()
                + "|"
                + identity.plotCount()
                + "|"
                + identity.layoutVariantOrdinal()
                + "|"
                + districtCount
                + "|"
                + layoutVersion
                + "|"
                + originX
                + ","
                + originZ
                + "|"
                + assetCatalogHash
                + "|"
                + settlementPlanHash
                + "|"
                + localRoadGraphHash
                + "|"
                + envelopeHash
                + "|"
                + gateway.relativePoint().x()
                + ","
                + gateway.relativePoint().z()
                + "|"
                + gateway.outward().serializedName()
                + "|"
                + LOCAL_TRANSITION_BLOCKS
                + "|"
                + startCorridorIncluded
                + "|"
                + futureReservationIncluded;
        return CityWorldV3Math.sha256(
                stable.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ordinary identities use the non-outpost salt.
     */
    private static long identitySeed(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role) {
        return identitySeed(
                worldSeed,
                zone,
                ordinal,
                role,
                false);
    }

    private static long identitySeed(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role,
            boolean primaryTraderOutpost) {
        long identitySalt = primaryTraderOutpost
                ? PRIMARY_OUTPOST_IDENTITY_SALT
                : IDENTITY_SALT;
        // Multiplication binds tighter than XOR, so each product is formed before the XORs, and
        // int operands are widened to long. role.ordinal() is the enum declaration position, so
        // reordering LocationRole constants changes every seed, id and hash.
        return CityWorldV3Math.mix64(
                worldSeed
                        ^ identitySalt
                        ^ zone.progressionIndex() * ZONE_GAMMA
                        ^ ordinal * ORDINAL_GAMMA
                        ^ role.ordinal() * ROLE_GAMMA);
    }

    /**
     * Location id for an ordinary identity.
     */
    private static String locationId(
            MacroZone zone,
            int ordinal,
            LocationRole role,
            long identitySeed,
            int layoutVariantOrdinal) {
        return locationId(
                zone,
                ordinal,
                role,
                identitySeed,
                layoutVariantOrdinal,
                false);
    }

    /**
     * Produces "c3_<zone>_<role or primary_trader_outpost>_<ordinal>_<seed>", where the seed is
     * written unsigned in base 36 with lowercase letters and no sign, followed by "_vN" when the
     * variant ordinal N is above zero.
     */
    private static String locationId(
            MacroZone zone,
            int ordinal,
            LocationRole role,
            long identitySeed,
            int layoutVariantOrdinal,
            boolean primaryTraderOutpost) {
        String roleId = primaryTraderOutpost
                ? "primary_trader_outpost"
                : role.serializedName();
        return "c3_"
                + zone.serializedName()
                + "_"
                + roleId
                + "_"
                + ordinal
                + "_"
                + Long.toUnsignedString(identitySeed, 36)
                + (layoutVariantOrdinal == 0
                        ? ""
                        : "_v" + layoutVariantOrdinal);
    }

    /**
     * Accepts only exactly 64 lowercase hexadecimal characters; null or uppercase input throws
     * IllegalArgumentException.
     */
    private static void requireHash(String hash, String label) {
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    label + " is not a SHA-256 hash");
        }
    }

    /**
     * Accepted search result: the plot count tried, the planner's timed plan and the
     * acceptance-order variant ordinal.
     */
    private record Selection(
            int plotCount,
            SettlementPlanner.C3TimedPlan plan,
            int variantOrdinal) {
    }

    /**
     * Road build and lot rectangles for one origin; lots are keyed by region id without the "lot:"
     * prefix.
     */
    private record LocalGeometry(
            WorldBlueprintV3CityMaterializer.RoadBuild roads,
            Map<String, TerrainRegion.Rect> lots) {
    }

    /**
     * The envelope is null and the flag false when the layout has no large-external-structure
     * socket.
     */
    private record FutureReservation(
            LocalPlaceEnvelope envelope,
            boolean included) {
    }

    /**
     * Inputs and derived identifiers of one template. The location id and settlement seed must be
     * exactly what the other fields derive, which the constructor enforces.
     */
    public record TemplateIdentity(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            LocationRole role,
            TraderRole traderRole,
            String locationId,
            long settlementSeed,
            int plotCount,
            int layoutVariantOrdinal) {
        /**
         * The variant ordinal field is optional and defaults to 0; the ordinal must be
         * non-negative and the variant ordinal between 0 and 31, matching the constructor's
         * limits.
         */
        public static final Codec<TemplateIdentity> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.LONG.fieldOf("world_seed").forGetter(TemplateIdentity::worldSeed),
                        MacroZone.CODEC.fieldOf("zone").forGetter(TemplateIdentity::zone),
                        Codec.intRange(0, Integer.MAX_VALUE).fieldOf("ordinal").forGetter(TemplateIdentity::ordinal),
                        LocationRole.CODEC.fieldOf("role").forGetter(TemplateIdentity::role),
                        TraderRole.CODEC.fieldOf("trader_role").forGetter(TemplateIdentity::traderRole),
                        Codec.STRING.fieldOf("location_id").forGetter(TemplateIdentity::locationId),
                        Codec.LONG.fieldOf("settlement_seed").forGetter(TemplateIdentity::settlementSeed),
                        Codec.INT.fieldOf("plot_count").forGetter(TemplateIdentity::plotCount),
                        Codec.intRange(0, 31).optionalFieldOf(
                                "layout_variant_ordinal",
                                0).forGetter(TemplateIdentity::layoutVariantOrdinal)
                ).apply(instance, TemplateIdentity::new));

        public TemplateIdentity {
            Objects.requireNonNull(zone, "C3 template identity zone");
            Objects.requireNonNull(role, "C3 template identity role");
            Objects.requireNonNull(traderRole, "C3 template identity trader role");
            // The plot count must lie within the role's minimum and maximum, both inclusive.
            if (ordinal < 0
                    || plotCount < role.minimumPlots()
                    || plotCount > role.maximumPlots()
                    || layoutVariantOrdinal < 0
                    || layoutVariantOrdinal > 31) {
                throw new IllegalArgumentException("invalid C3 template identity contract");
            }
            requireTraderRoleCombination(role, traderRole);
            boolean primaryTraderOutpost =
                    isPrimaryTraderOutpostIdentity(
                            ordinal,
                            role,
                            traderRole);
            // A hamlet with the primary trader role is valid only as the ordinal-1 outpost.
            if (role == LocationRole.HAMLET
                    && traderRole == TraderRole.PRIMARY
                    && !primaryTraderOutpost) {
                throw new IllegalArgumentException(
                        "C3 primary-trader outpost must occupy TOTAL1");
            }
            // The seed is recomputed with the salt chosen by the outpost test, so a decoded
            // identity is accepted only when its location id and settlement seed match this
            // derivation.
            long expectedIdentitySeed = identitySeed(
                    worldSeed,
                    zone,
                    ordinal,
                    role,
                    primaryTraderOutpost);
            if (!C3LocalPlaceTemplatePlanner.locationId(
                    zone,
                    ordinal,
                    role,
                    expectedIdentitySeed,
                    layoutVariantOrdinal,
                    primaryTraderOutpost).equals(locationId)
                    || settlementSeed != CityWorldV3Math.mix64(
                            expectedIdentitySeed
                                    ^ SETTLEMENT_SALT)) {
                throw new IllegalArgumentException("C3 template identity hash drifted");
            }
        }
    }

    /**
     * Finished local template: identity, sealed evidence, gateway, content, geometry in local
     * coordinates and the inclusion flags. Its constructor accepts only internally consistent
     * values.
     */
    public record C3LocalPlaceTemplate(
            TemplateIdentity identity,
            LocalLayoutEvidence evidence,
            LocalPlaceGateway gateway,
            String assetCatalogHash,
            SettlementPlan settlementPlan,
            CityFootprint footprint,
            int originX,
            int originZ,
            List<WorldBlueprintV3.DistrictSpec> districts,
            WorldBlueprintV3.RoadGraphSpec localRoadGraph,
            WorldBlueprintV3.EntranceSpec materializerGateway,
            WorldBlueprintV3.Bounds builtBounds,
            Map<String, WorldBlueprintV3.Point> plotEntrances,
            LocalPlaceEnvelope envelope,
            boolean startCorridorIncluded,
            boolean futureReservationIncluded) {
        public C3LocalPlaceTemplate {
            Objects.requireNonNull(identity, "C3 local-place identity");
            Objects.requireNonNull(evidence, "C3 local-layout evidence");
            Objects.requireNonNull(gateway, "C3 local-place gateway");
            requireHash(assetCatalogHash, "C3 asset catalog hash");
            Objects.requireNonNull(settlementPlan, "C3 local settlement plan");
            Objects.requireNonNull(footprint, "C3 local footprint");
            // The districts and plot entrances are stored as immutable copies; List.copyOf and
            // Map.copyOf also reject null elements.
            districts = List.copyOf(Objects.requireNonNull(districts, "C3 local districts"));
            Objects.requireNonNull(localRoadGraph, "C3 local road graph");
            Objects.requireNonNull(materializerGateway, "C3 materializer gateway");
            Objects.requireNonNull(builtBounds, "C3 local built bounds");
            plotEntrances = Map.copyOf(Objects.requireNonNull(plotEntrances, "C3 local plot entrances"));
            Objects.requireNonNull(envelope, "C3 local-place envelope");

            String planHash = WorldBlueprintV3CityMaterializer.settlementPlanHash(settlementPlan);
            String roadGraphHash = CityWorldV3Math.sha256(
                    CityWorldV3Math.canonicalBytes(
                            WorldBlueprintV3.RoadGraphSpec.CODEC,
                            localRoadGraph));
            String envelopeHash = envelope.canonicalHash();
            // The district count here comes from the settlement's city layout, while plan() hashes
            // selection.plan().districtCount(); the two must agree for the template hash and the
            // layout variant to match.
            int districtCount = settlementPlan.cityLayout().districts().size();
            String expectedTemplateHash = templateHash(
                    identity,
                    districtCount,
                    evidence.layoutVersion(),
                    assetCatalogHash,
                    planHash,
                    roadGraphHash,
                    envelopeHash,
                    originX,
                    originZ,
                    gateway,
                    startCorridorIncluded,
                    futureReservationIncluded);
            // The gateway cell must be both built and dry core; plan() guarantees this by adding
            // the single gateway cell with both categories.
            boolean gatewayBuilt = envelope.contains(
                    gateway.relativePoint().x(),
                    gateway.relativePoint().z(),
                    LocalPlaceEnvelope.Category.BUILT_CORE);
            boolean gatewayDry = envelope.contains(
                    gateway.relativePoint().x(),
                    gateway.relativePoint().z(),
                    LocalPlaceEnvelope.Category.DRY_CORE);
            boolean hasFuture = envelope.rowSpans().stream()
                    .anyMatch(span -> span.hasCategory(
                            LocalPlaceEnvelope.Category.FUTURE_RESERVATION));
            // Every reservation span must also be dry core; with no reservation spans, allMatch is
            // true.
            boolean dryFuture = envelope.rowSpans().stream()
                    .filter(span -> span.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION))
                    .allMatch(span -> span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE));
            // Capitals with the primary trader role skip the sealability check; every other
            // identity must pass LocalEnvelopeCertificate.measureGeometry.
            boolean frozenPlanFourPrimaryCapital =
                    identity.role() == LocationRole.CAPITAL
                            && identity.traderRole()
                                    == TraderRole.PRIMARY;
            if (!frozenPlanFourPrimaryCapital) {
                try {
                    /* Every template except the primary-trader capital must have a
                     * sealable envelope geometry. */
                    LocalEnvelopeCertificate.measureGeometry(envelope, 0);
                } catch (IllegalArgumentException invalidEnvelope) {
                    throw new IllegalArgumentException(
                            "C3 local-place template envelope is not sealable",
                            invalidEnvelope);
                }
            }
            // The plots across all districts must add up to the identity's plot count.
            int districtPlots = districts.stream()
                    .mapToInt(district -> district.plots().size())
                    .sum();
            // Only layout version 8 is accepted. The built bounds must have the gateway on their
            // edge, and each evidence field must equal the value recomputed from the template's
            // own fields.
            if (districts.size() != districtCount
                    || districtPlots != identity.plotCount()
                    || !builtBounds.onEdge(materializerGateway.point())
                    || evidence.layoutVersion() != 8
                    || evidence.layoutSeed()
                            != identity.settlementSeed()
                    || !evidence.layoutVariant().equals(
                            layoutVariant(identity, districtCount))
                    || evidence.districtCount() != districtCount
                    || evidence.worldOriginOffset().x() != originX
                    || evidence.worldOriginOffset().z() != originZ
                    || !evidence.settlementPlanHash().equals(planHash)
                    || !evidence.assetCatalogHash().equals(assetCatalogHash)
                    || !evidence.localRoadGraphHash().equals(roadGraphHash)
                    || !evidence.envelopeHash().equals(envelopeHash)
                    || !evidence.templateHash().equals(expectedTemplateHash)
                    || gateway.relativePoint().x()
                            != materializerGateway.point().x()
                    || gateway.relativePoint().z()
                            != materializerGateway.point().z()
                    || gateway.outward()
                            != outward(materializerGateway.outward())
                    || !gatewayBuilt
                    || !gatewayDry
                    || hasFuture != futureReservationIncluded
                    || !dryFuture
                    || startCorridorIncluded
                            != (identity.zone()
                                    == MacroZone.START_FOREST
                            && identity.role()
                                    == LocationRole.CAPITAL)) {
                throw new IllegalArgumentException("C3 local-place template evidence drifted");
            }
        }
    }
}
