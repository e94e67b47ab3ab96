/*
 * Converts a V4 plan snapshot to and from one JSON document. encode writes the schema tag, the
 * detail-plan set kind, the regional plan with its canonical root, and each detail plan's
 * run-length rows. decode parses the same layout and rebuilds every value through its own
 * constructor, so all validation runs again; it then checks the recomputed regional root against
 * the stored one. Any parse, type or validation failure on decode surfaces as
 * DtcV4PlanPersistenceException. The Snapshot record enforces which capitals have detail plans,
 * and all its plans must be bound to its regional plan.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Reads and writes the authoritative V4 plan snapshot as JSON: the regional plan of the five
 * capitals (with its canonical root, checked on read) and their detail plans, whose rows are
 * run-length coded as [z, minX, y, count, y, count, ...].
 */
public final class DtcV4PlanSnapshotCodec {
    /**
     * decode refuses any document whose schema field differs from this text.
     */
    public static final String SCHEMA = "dtc-cities:v4-plan-snapshot:v1";

    private DtcV4PlanSnapshotCodec() {
    }

    /** Which detail plans a snapshot carries. */
    public enum DetailPlanSetKind {
        /** Only the Pine capital has a detail plan (the first V4 worlds). */
        PINE_ONLY,
        /** Every capital has its detail plan. */
        ALL_CAPITALS
    }

    /** A regional plan with its role-indexed detail plans; the Pine plan is always present. */
    public record Snapshot(
        DetailPlanSetKind detailPlanSetKind,
        MandatoryCapitalRegionsV4 regionalPlan,
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole
    ) {
        public Snapshot {
            Objects.requireNonNull(detailPlanSetKind, "detail-plan set kind");
            Objects.requireNonNull(regionalPlan, "regional plan");
            // Copying into an EnumMap orders the plans by role declaration, so encode writes them
            // in that order whatever map the caller passed.
            var roles = new EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>(
                MandatoryCapitalRegionsV4.BiomeRole.class
            );
            roles.putAll(Objects.requireNonNull(detailPlansByRole, "detail plans by role"));
            // ALL_CAPITALS needs a plan for every role. PINE_ONLY needs exactly one, and with the
            // Pine check below that one must be PINE_FOREST. For example, PINE_ONLY with Pine and
            // one other role has size 2 and is refused.
            boolean complete = switch (detailPlanSetKind) {
                case ALL_CAPITALS -> roles.size() == MandatoryCapitalRegionsV4.BiomeRole.values().length;
                case PINE_ONLY -> roles.size() == 1;
            };
            if (!complete || !roles.containsKey(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST)) {
                throw new CapitalTerrainPlanFormatException(
                    "V4 " + detailPlanSetKind + " snapshot has the detail plans of " + roles.keySet()
                );
            }
            // Every plan must carry this regional plan's root and sit under the role it was
            // planned for.
            roles.forEach((role, plan) -> plan.requireBoundTo(regionalPlan, role));
            // Wraps the private copy, so the stored map cannot change after construction.
            detailPlansByRole = Collections.unmodifiableMap(roles);
        }

        public static Snapshot allCapitals(
            MandatoryCapitalRegionsV4 regionalPlan,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole
        ) {
            return new Snapshot(DetailPlanSetKind.ALL_CAPITALS, regionalPlan, detailPlansByRole);
        }

        public CapitalTerrainPlanV4 pinePlan() {
            // Never null, since the constructor refuses a snapshot without a Pine plan.
            return detailPlansByRole.get(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
        }
    }

    /**
     * The Snapshot already guarantees that its detail plans are bound to its regional plan, so
     * encode writes them without further checks.
     */
    public static String encode(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        MandatoryCapitalRegionsV4 plan = snapshot.regionalPlan();
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        // Enum names are lower-cased with Locale.ROOT, so the text does not depend on the default
        // locale; decode upper-cases them back the same way.
        root.addProperty("detail_plan_set", snapshot.detailPlanSetKind().name().toLowerCase(Locale.ROOT));
        root.add("regional_plan", encodeRegional(plan));
        // Stored next to the plan so that decode can recompute the root and notice a regional plan
        // that no longer matches it.
        root.addProperty("regional_root_sha256", plan.canonicalRootSha256());
        JsonArray details = new JsonArray();
        snapshot.detailPlansByRole().forEach((role, detail) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("role", role.name().toLowerCase(Locale.ROOT));
            JsonArray rows = new JsonArray();
            for (CapitalTerrainPlanV4.Row row : detail.rows()) {
                JsonArray encoded = new JsonArray();
                encoded.add(row.z());
                encoded.add(row.minX());
                int[] targets = row.targetGroundYs();
                for (int i = 0; i < targets.length; ) {
                    // The inner loop counts how many following columns share the current height,
                    // and the outer loop then jumps past the whole run. For example, heights 64,
                    // 64, 64, 70 encode as 64, 3, 70, 1 after z and minX.
                    int run = 1;
                    while (i + run < targets.length && targets[i + run] == targets[i]) run++;
                    encoded.add(targets[i]);
                    encoded.add(run);
                    i += run;
                }
                rows.add(encoded);
            }
            entry.add("rows", rows);
            details.add(entry);
        });
        root.add("detail_plans", details);
        // Produces compact JSON with no pretty printing.
        return root.toString();
    }

    /** Throws DtcV4PlanPersistenceException for text that is no valid snapshot. */
    public static Snapshot decode(String json) {
        try {
            // Text that parses but is not an object throws IllegalStateException from
            // getAsJsonObject and ends in the catch below.
            JsonObject root = JsonParser.parseString(Objects.requireNonNull(json, "snapshot json")).getAsJsonObject();
            // A missing field makes get return null, and the resulting NullPointerException is
            // caught and wrapped below.
            if (!SCHEMA.equals(root.get("schema").getAsString())) {
                throw new DtcV4PlanPersistenceException("Unknown V4 plan snapshot schema: " + root.get("schema"));
            }
            // An unknown set name makes valueOf throw IllegalArgumentException, which the catch
            // below turns into a persistence error.
            DetailPlanSetKind kind = DetailPlanSetKind.valueOf(
                root.get("detail_plan_set").getAsString().toUpperCase(Locale.ROOT)
            );
            MandatoryCapitalRegionsV4 plan = decodeRegional(root.getAsJsonObject("regional_plan"));
            // The root is recomputed from the decoded fields and must equal the recorded one.
            if (!plan.canonicalRootSha256().equals(root.get("regional_root_sha256").getAsString())) {
                throw new DtcV4PlanPersistenceException("V4 regional plan does not match its recorded root");
            }
            var details = new EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>(
                MandatoryCapitalRegionsV4.BiomeRole.class
            );
            // Detail plans may arrive in any order; the EnumMap keeps them by role.
            for (JsonElement element : root.getAsJsonArray("detail_plans")) {
                JsonObject entry = element.getAsJsonObject();
                MandatoryCapitalRegionsV4.BiomeRole role = MandatoryCapitalRegionsV4.BiomeRole.valueOf(
                    entry.get("role").getAsString().toUpperCase(Locale.ROOT)
                );
                List<CapitalTerrainPlanV4.Row> rows = new ArrayList<>();
                for (JsonElement rowElement : entry.getAsJsonArray("rows")) {
                    JsonArray encoded = rowElement.getAsJsonArray();
                    // A row is z and minX followed by height and count pairs, so it needs at least
                    // four entries and an even length.
                    if (encoded.size() < 4 || encoded.size() % 2 != 0) {
                        throw new CapitalTerrainPlanFormatException("Malformed V4 capital plan row");
                    }
                    int length = 0;
                    // First pass: sums the counts at indices 3, 5, ... to size the array, refusing
                    // a count below one and a total that overflows an int.
                    for (int i = 3; i < encoded.size(); i += 2) {
                        int run = encoded.get(i).getAsInt();
                        if (run < 1) throw new CapitalTerrainPlanFormatException("Empty V4 capital plan run");
                        length = Math.addExact(length, run);
                    }
                    int[] targets = new int[length];
                    int at = 0;
                    // Second pass: repeats each height at index 2, 4, ... for its count. For
                    // example, [7, 100, 64, 3, 70, 1] gives z 7, minX 100 and heights 64, 64, 64,
                    // 70.
                    for (int i = 2; i < encoded.size(); i += 2) {
                        int y = encoded.get(i).getAsInt();
                        int run = encoded.get(i + 1).getAsInt();
                        for (int r = 0; r < run; r++) targets[at++] = y;
                    }
                    rows.add(new CapitalTerrainPlanV4.Row(encoded.get(0).getAsInt(), encoded.get(1).getAsInt(), targets));
                }
                // Plans are bound to the recomputed root, which already matched the recorded one.
                // put returns the earlier plan when a role appears twice.
                if (details.put(role, new CapitalTerrainPlanV4(role, plan.canonicalRootSha256(), rows)) != null) {
                    throw new CapitalTerrainPlanFormatException("Duplicate V4 capital plan for " + role);
                }
            }
            // The Snapshot constructor then checks that the decoded roles fit the recorded set
            // kind.
            return new Snapshot(kind, plan, details);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                 | NullPointerException | ClassCastException | IllegalArgumentException | ArithmeticException e) {
            // DtcV4PlanPersistenceException is itself an IllegalStateException and so is caught
            // here; it passes through unchanged rather than being wrapped twice.
            if (e instanceof DtcV4PlanPersistenceException persistence) throw persistence;
            // Every other failure becomes a persistence error with the original as its cause,
            // including CapitalTerrainPlanFormatException and the ArithmeticException from an
            // overflowing row.
            throw new DtcV4PlanPersistenceException("Unreadable V4 plan snapshot: " + e.getMessage(), e);
        }
    }

    private static JsonObject encodeRegional(MandatoryCapitalRegionsV4 plan) {
        JsonObject json = new JsonObject();
        // The seed is written as a JSON number and read back with getAsLong.
        json.addProperty("world_seed", plan.worldSeed());
        json.addProperty("dimension", plan.dimensionId());
        json.addProperty("macro_layout_root_sha256", plan.macroLayoutRootSha256());
        CapitalTerrainProfileV4 profile = plan.terrainProfile();
        JsonObject profileJson = new JsonObject();
        profileJson.addProperty("id", profile.id());
        profileJson.addProperty("core_diameter", profile.nominalCoreDiameterBlocks());
        profileJson.addProperty("town_frame", profile.townFrameBlocks());
        profileJson.addProperty("gateway_inner_start", profile.gatewayInnerStartBlocks());
        profileJson.addProperty("plan_radius", profile.planRadiusBlocks());
        json.add("terrain_profile", profileJson);
        JsonArray anchors = new JsonArray();
        // Anchors and their gateways are written in the plan's list order, and decodeRegional
        // reads them back in that order.
        for (MandatoryCapitalRegionsV4.Anchor anchor : plan.anchors()) {
            JsonObject anchorJson = new JsonObject();
            anchorJson.addProperty("id", anchor.stableId());
            anchorJson.addProperty("role", anchor.role().name().toLowerCase(Locale.ROOT));
            anchorJson.addProperty("x", anchor.blockX());
            anchorJson.addProperty("z", anchor.blockZ());
            anchorJson.addProperty("platform_y", anchor.platformY());
            JsonArray gateways = new JsonArray();
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : anchor.gateways()) {
                JsonObject gatewayJson = new JsonObject();
                gatewayJson.addProperty("direction", gateway.direction().name().toLowerCase(Locale.ROOT));
                gatewayJson.addProperty("x", gateway.blockX());
                gatewayJson.addProperty("z", gateway.blockZ());
                gatewayJson.addProperty("y", gateway.y());
                gatewayJson.addProperty("half_width", gateway.halfWidthBlocks());
                gateways.add(gatewayJson);
            }
            anchorJson.add("gateways", gateways);
            anchors.add(anchorJson);
        }
        json.add("anchors", anchors);
        JsonArray zones = new JsonArray();
        for (MandatoryCapitalRegionsV4.ProtectionZone zone : plan.protectionZones()) {
            JsonObject zoneJson = new JsonObject();
            zoneJson.addProperty("anchor", zone.anchorId());
            JsonArray spans = new JsonArray();
            // Protection zone rows are written as [z, minX, maxX] triples, unlike the run-length
            // detail rows.
            for (MandatoryCapitalRegionsV4.RowSpan span : zone.footprint().rowSpans()) {
                JsonArray spanJson = new JsonArray();
                spanJson.add(span.z());
                spanJson.add(span.minX());
                spanJson.add(span.maxX());
                spans.add(spanJson);
            }
            zoneJson.add("rows", spans);
            zones.add(zoneJson);
        }
        json.add("protection_zones", zones);
        JsonObject environment = new JsonObject();
        // The environment contract values go into their own object, and all six are read back by
        // name.
        environment.addProperty("revision", plan.environmentContractRevision());
        environment.addProperty("profile", plan.environmentProfile());
        environment.addProperty("seam_blend", plan.environmentSeamBlendBlocks());
        environment.addProperty("hydrology_clearance", plan.hydrologyClearanceBlocks());
        environment.addProperty("relief_clearance", plan.reliefClearanceBlocks());
        environment.addProperty("open_break_clearance", plan.openBreakClearanceBlocks());
        json.add("environment", environment);
        return json;
    }

    private static MandatoryCapitalRegionsV4 decodeRegional(JsonObject json) {
        JsonObject profileJson = json.getAsJsonObject("terrain_profile");
        // Rebuilt through the profile constructor, so a stored profile that breaks its consistency
        // rules fails the decode.
        CapitalTerrainProfileV4 profile = new CapitalTerrainProfileV4(
            profileJson.get("id").getAsString(),
            profileJson.get("core_diameter").getAsInt(),
            profileJson.get("town_frame").getAsInt(),
            profileJson.get("gateway_inner_start").getAsInt(),
            profileJson.get("plan_radius").getAsInt()
        );
        List<MandatoryCapitalRegionsV4.Anchor> anchors = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("anchors")) {
            JsonObject anchorJson = element.getAsJsonObject();
            List<MandatoryCapitalRegionsV4.GatewayRequirement> gateways = new ArrayList<>();
            for (JsonElement gatewayElement : anchorJson.getAsJsonArray("gateways")) {
                JsonObject gatewayJson = gatewayElement.getAsJsonObject();
                gateways.add(new MandatoryCapitalRegionsV4.GatewayRequirement(
                    MandatoryCapitalRegionsV4.Direction.valueOf(
                        gatewayJson.get("direction").getAsString().toUpperCase(Locale.ROOT)),
                    gatewayJson.get("x").getAsInt(),
                    gatewayJson.get("z").getAsInt(),
                    gatewayJson.get("y").getAsInt(),
                    gatewayJson.get("half_width").getAsInt()
                ));
            }
            anchors.add(new MandatoryCapitalRegionsV4.Anchor(
                anchorJson.get("id").getAsString(),
                MandatoryCapitalRegionsV4.BiomeRole.valueOf(anchorJson.get("role").getAsString().toUpperCase(Locale.ROOT)),
                anchorJson.get("x").getAsInt(),
                anchorJson.get("z").getAsInt(),
                anchorJson.get("platform_y").getAsInt(),
                gateways
            ));
        }
        List<MandatoryCapitalRegionsV4.ProtectionZone> zones = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("protection_zones")) {
            JsonObject zoneJson = element.getAsJsonObject();
            List<MandatoryCapitalRegionsV4.RowSpan> spans = new ArrayList<>();
            for (JsonElement spanElement : zoneJson.getAsJsonArray("rows")) {
                JsonArray span = spanElement.getAsJsonArray();
                spans.add(new MandatoryCapitalRegionsV4.RowSpan(
                    span.get(0).getAsInt(), span.get(1).getAsInt(), span.get(2).getAsInt()));
            }
            zones.add(new MandatoryCapitalRegionsV4.ProtectionZone(
                zoneJson.get("anchor").getAsString(),
                new MandatoryCapitalRegionsV4.Footprint(spans)
            ));
        }
        JsonObject environment = json.getAsJsonObject("environment");
        // Arguments follow the constructor's parameter order; decode then recomputes the canonical
        // root from the result and compares it with the recorded one.
        return new MandatoryCapitalRegionsV4(
            json.get("world_seed").getAsLong(),
            json.get("dimension").getAsString(),
            json.get("macro_layout_root_sha256").getAsString(),
            profile,
            anchors,
            zones,
            environment.get("revision").getAsInt(),
            environment.get("profile").getAsString(),
            environment.get("seam_blend").getAsInt(),
            environment.get("hydrology_clearance").getAsInt(),
            environment.get("relief_clearance").getAsInt(),
            environment.get("open_break_clearance").getAsInt()
        );
    }
}
