/*
 * Rebuilds older views of the runtime asset catalog from the current snapshot and checks every
 * rebuilt piece against digests pinned as constants, so a planner for an old layout sees exactly
 * the assets it was built with. adapt serves layout versions 3 to 5: it projects the eleven pinned
 * buildings into schema-4 form, checks the roads, the single road profile and the worldgen
 * configuration, hashes the whole catalog, and stores the verified planner projection in a static
 * reference shared across calls. requirePlannerProjection compares later planner asset lists
 * against that stored projection, so a successful adapt must come first in the same process.
 * adaptLegacyC3 is a separate path that rewrites only the primary trader. Any mismatch throws
 * IllegalStateException instead of returning a partial catalog.
 */
package de.quavero.settlements.runtime.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Frozen legacy city asset authorities, rebuilt from the current catalog and verified by digest.
 */
public final class FrozenLegacyCityAssetCatalog {
    /**
     * Expected catalogHash of the snapshot that adapt builds; adapt checks it after every building
     * and road has passed its own digest check.
     */
    public static final String ASSET_CATALOG_HASH = "c2a51b6d18946c7c9e4ce0a9706c252af61610207ff24841085820592c7ff3a0";
    /**
     * Expected catalogHash of the snapshot that adaptLegacyC3 returns; a current catalog that
     * already hashes to this value is returned unchanged.
     */
    public static final String LEGACY_C3_ASSET_CATALOG_HASH =
            "4b5c65dd9a9ff47cc67c781f7fb3f180443887bd7c1d5b622a6a7fb26aa5c024";
    /**
     * The one building that adaptLegacyC3 rewrites; ASSETS also holds an entry with this id, which
     * projectLegacyC3PrimaryTrader uses for its drift check.
     */
    private static final String PRIMARY_TRADER_ASSET_ID = "b7_settlements:haendler1";
    /**
     * Content hash written into the rewritten trader definition and required of it on both
     * adaptLegacyC3 paths.
     */
    private static final String LEGACY_C3_PRIMARY_TRADER_CONTENT_HASH =
            "c6488fffe63a9a3d038ea3a02b1cdace01690efbe3dbb4c9075ab536445b8ea5";
    /**
     * Digest of the serialized rewritten trader, checked both when it is built and when an
     * already-C3 catalog is accepted.
     */
    private static final String LEGACY_C3_PRIMARY_TRADER_DEFINITION_DIGEST =
            "043254dbf23dd067c6765ce86ca0b6b2bbbdcfdd803792949994d7a4c8c7254a";

    /**
     * Pinned authority for each building: id, planner cap, the schema-4 content and loot hashes to
     * write in, the content hash the current source must carry, and the digest the rebuilt
     * definition must hash to. Its size is also the required planner asset count, here 11.
     */
    private static final List<LegacyAsset> ASSETS = List.of(
            new LegacyAsset("b7_settlements:cabin_01", 7,
                    "587b74d83f951b4bb1034625defa5a07b8d97c4981f6dd82ae6c32e2773a449e",
                    "08110d8ea786ad7e2ffc16b4fa93bf8c370227164fda19c33625dfbeac7631aa",
                    "561a9ed5919081ee5b864d27acf1fbfa7b2843b897104e30aaa23f40bf66a283",
                    "7f74f46aef4ddeb006be174f09c17fbdd16f088f80a263fb5b2721dfcc1c0d14"),
            new LegacyAsset("b7_settlements:cabin_06", 7,
                    "45d29cb0393fc560c431ab70d900ee852e73f7383fb739780f8ee18f8915d1c9",
                    "0a63a576f13d84a3acce24fb3ade9cb9e9a29abadb8d40b0f172b7a736dc4dcc",
                    "9a05527649717fe94370e696acdb8444495ca6f1ceed05b20088a2a0521200fa",
                    "d97de299a9900194da1f9dbe2fe227023313a08ef2cc67b9f05ebc8f3001f126"),
            new LegacyAsset("b7_settlements:coffee_shop_02", 4,
                    "980dc866414354c69dc05247e8844ac0fd86342c94d3e6a2e36aefd82baddd7f",
                    "0a7b0c11c816b983b7845c4d33573f3afa122972960c510f4414bb92deb01cf6",
                    "665d23280e1f4889acb5ab78c9860bd2f1a2acfbc1af960edc51698fb6e5edaf",
                    "da49ab57be01ada402787ff2a3ecc75fe800bf6d5c5cec0d906115c1053d2b83"),
            new LegacyAsset("b7_settlements:diner1", 4,
                    "76b3cebb08dce187198933aab4d85e2a3620a490eb543e60ea75ab7e45ff2140",
                    "2003882f94937e47f72d4c40370e5ee487de5bdc3699dba8714b5d815f51078b",
                    "6c5cada364a43a93cb6671499bdf2f6b8c179719613e79f6c7b3ff83044dbdac",
                    "b319d02062b703a0c3c4a55fe1d0067c99b0d3539638819802ef16ce772fcde7"),
            new LegacyAsset("b7_settlements:friedhof", 1,
                    "4caa23223550ffd43b043f86c1862a056c0c42214f6e4f6e8e459a0d7ed62ebd",
                    "0281d0955edd200be146fb893d5c5056165d11b012ae8dfc8b59f5d1ffb57e5c",
                    "db0149a9482f923d413dc42a4c1cc47e1d274178f539281ce75df128d2ab6444",
                    "447f3d9416a39d9ebcb3f1376122b11ad36b018d687fbef6e868f29f3ec2cb74"),
            new LegacyAsset("b7_settlements:gas_station_01", 1,
                    "63e0ef4faf79e8be06ec11c4ebfd022a28b24743d66808483be646f1afbc2ccd",
                    "525834251ac6def3f5126db7967c195d7f6c2d12b32345399da3f385878b8bee",
                    "f434558d63621d74455f77dea940e45f297009baff8095e3da0091339e66c259",
                    "da836d517cc0a4e6e045e3f1d0dd104241ba11b72a0316f61fc42767e2e004f6"),
            new LegacyAsset("b7_settlements:haendler1", 1,
                    "bc1076a2103be722d54cc44d1eb2a6cb63ffaceba680d35a2bda7325d7687947",
                    "987bfb12be091c64777634f4f43dac957b755f08998339443e0b68b4b33c4cb1",
                    "e4e6346c07431c12a30f0d90ec9e0cede959de6e648f1a14a4b4630fba8967d4",
                    "58bebd51cebb10dbb1ac533e8b213e4f944ce24d860f1445a1e73df8c11dd1d1"),
            new LegacyAsset("b7_settlements:haus1", 7,
                    "077aa5cc7091172765539cff4b3740e17d7e6690c6ecc27230a7ef309684dfb7",
                    "ce04610eae63c987afda7b624597b993962e89a79e9f493b3b6fc3487ef4ed12",
                    "c6086c54d9c9872e332cc82aaa62ceb915b77bcbb4c763a782ea74bf6a57544a",
                    "b593a4fbe66b4102dabe39d734d0f548e9de475be6661e74e7f653f16be0f89d"),
            new LegacyAsset("b7_settlements:haus2", 7,
                    "76de33ad2528d7eb0595676350c21dc71016a8e1155d13465ec24f9ca6b4bd5c",
                    "6c64af1f9e5ff6c6260a493d4472b2f523c8df2b104abcbfa90f2fa052447041",
                    "cd251bda3a2806afcff15ac7d5cb06d4fc8b5aa9745af6e29aaad6e967886309",
                    "2ab1cb84cda45bb1f722302c6c965097cb58d8c8069b7617c9bc10cceba78c88"),
            new LegacyAsset("b7_settlements:warehouse1", 2,
                    "7c93b6bb9d4a6ad53708738827d6decaa8ad22976f02079d3bbc7841db71cbf4",
                    "7214dfb1c24fb9562d511b02c15ec02fda7633fc94b12f15bc1b50e251e26fe2",
                    "7d49037898f8f413ae1e322df1812873f129f304da94b8431df2588fcfd7af1f",
                    "e5b3cb035359e85a9dab930a6e4cdecddfe2c953f1b1252aabc3579419c58211"),
            new LegacyAsset("b7_settlements:wilderness_filler_16", 1,
                    "d31d44e8d8d283502ae56c39043ee3df16fb9b10c54208a046a5bd824700a1f9",
                    "08c21fcfb8a88ce096db6fc54f45664f04393a1b6ba9eb606a61cba76699181b",
                    "787700e3684d0e73e517f21bb17a7daaee5567b8e0597d359d99de1cc5ad7f1c",
                    "484853c8c2b97399d27b8250af4542a8ff8133aec8105a08d1dbba6bc6da43f8"));

    /**
     * Road id to the digest of its serialized current definition; the key set must equal the
     * current road ids exactly.
     */
    private static final Map<String, String> ROAD_DEFINITION_DIGESTS = Map.of(
            "b7_settlements:road_corner",
            "cd8ddcb67998d1918058f3c37dc3c494b761d4e6f193521bcc7c2c18ec7092a2",
            "b7_settlements:road_cross",
            "685668b38e26deefc09ccb1f2aa52df012a495c7ad9662f5fc2ef8f450972d06",
            "b7_settlements:road_end",
            "2b0cb685826ee76eaa445b0c7939bcc8e3bf25274a20511d9e4e7813cd28f09f",
            "b7_settlements:road_straight",
            "433bf9c0b0b5690c37d94a4de7dd8e063f651e4b5e1801b265e098f0d6a4da6a",
            "b7_settlements:road_t_junction",
            "68124d18c976e620f93fd500fbc2163e90bffe3aeb911b571aaaf598e24ed231");
    /**
     * The current catalog must hold exactly one road profile, and only under this key.
     */
    private static final String ROAD_PROFILE_ID = "dtc_city_48";
    private static final String ROAD_PROFILE_DIGEST =
            "910464c76489da80a9fe7afffa0e9b66e71d428ce71ebcf6b50cd9af4f719c9e";

    /**
     * Digest of the serialized worldgen configuration that adapt requires; the configuration
     * itself is passed through unchanged.
     */
    private static final String WORLDGEN_CONFIGURATION_DIGEST =
            "25231b53375584a322dc202611388da5a777984b613fc44a071c85c53d1a1500";

    /**
     * Shared across all calls: the first successful adapt installs its id-to-asset map, and any
     * later adapt or requirePlannerProjection must equal it. Nothing shown ever clears it.
     */
    private static final AtomicReference<Map<String, RuntimeBuildingAsset>> VERIFIED_PLANNER_PROJECTION =
            new AtomicReference<>();

    private FrozenLegacyCityAssetCatalog() {}

    /**
     * Example: 4 gives true and 6 gives false; adapt throws IllegalArgumentException for anything
     * this rejects.
     */
    public static boolean supports(int layoutVersion) {
        return layoutVersion == 3 || layoutVersion == 4 || layoutVersion == 5;
    }

    /** Rebuilds the former payloads, then proves their complete JSON/catalog digests. */
    public static RuntimeAssetCatalog.Snapshot adapt(
            RuntimeAssetCatalog.Snapshot current, int layoutVersion) {
        // Checked before any work so that an unsupported layout fails without touching the shared
        // projection.
        if (!supports(layoutVersion)) {
            throw new IllegalArgumentException(
                    "frozen legacy asset catalog requires layout version 3, 4 or 5");
        }
        // LinkedHashMap keeps the sorted id order of the loop below in the returned definitions.
        final LinkedHashMap<String, BuildingDefinition> definitions = new LinkedHashMap<>();
        final ArrayList<RuntimeBuildingAsset> plannerAssets = new ArrayList<>(ASSETS.size());
        final ArrayList<String> definitionDigestMismatches = new ArrayList<>();
        // Sorting by id makes the insertion order, and the order of any mismatch report,
        // independent of how ASSETS is listed.
        for (final LegacyAsset authority :
                ASSETS.stream().sorted(Comparator.comparing(LegacyAsset::id)).toList()) {
            // Every pinned id must exist in the current catalog; extra current buildings that are
            // not pinned are simply left out of the result.
            final BuildingDefinition source = current.buildingDefinitions().get(authority.id());
            if (source == null) {
                throw new IllegalStateException("frozen legacy catalog is missing current source "
                        + authority.id());
            }
            // The current source must carry the exact content hash that the projection was pinned
            // against, otherwise the rewrite in project could start from different data.
            if (!source.contentHash().equals(authority.currentContentHash())) {
                throw new IllegalStateException(
                        "current building definition drifted from the frozen legacy projection: " + authority.id());
            }
            // project rewrites the source through JSON into schema-4 form with the pinned cap and
            // hashes.
            final BuildingDefinition legacy = project(authority, source);
            // Hashing the serialized decoded definition covers every field after the round trip,
            // not just the content hash written in.
            final String canonicalDigest = Hashing.sha256(DtcJson.toJsonBytes(legacy));
            // Mismatches are collected instead of thrown at once, so a single error lists every
            // drifted building with its expected and actual digest.
            if (!canonicalDigest.equals(authority.legacyDefinitionDigest())) {
                definitionDigestMismatches.add(authority.id() + ":expected="
                        + authority.legacyDefinitionDigest() + ":actual=" + canonicalDigest);
            }
            definitions.put(authority.id(), legacy);
            // Planner assets are built from the projected definition, so the planner sees the
            // schema-4 caps, not the current ones.
            plannerAssets.add(AssetAdapters.building(legacy));
        }
        // Throws before roads are checked or anything is stored, so definitions built for
        // mismatching assets are never returned.
        if (!definitionDigestMismatches.isEmpty()) {
            throw new IllegalStateException(
                    "reconstructed schema-4 definitions differ from the frozen release: "
                            + String.join(";", definitionDigestMismatches));
        }

        final LinkedHashMap<String, RoadDefinition> roads = new LinkedHashMap<>();
        final ArrayList<RuntimeRoadAsset> plannerRoads = new ArrayList<>();
        // Comparing key sets catches both a missing and an extra road before any digest is
        // computed.
        if (!current.roadDefinitions().keySet().equals(ROAD_DEFINITION_DIGESTS.keySet())) {
            throw new IllegalStateException("road definitions differ from the frozen legacy authority");
        }
        // Sorted by key so that insertion order is stable; an exception thrown inside the lambda
        // propagates out of adapt.
        current.roadDefinitions().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // Roads are not rewritten, only checked: the current definition itself must
                    // serialize to the pinned digest.
                    final String digest = Hashing.sha256(DtcJson.toJsonBytes(entry.getValue()));
                    if (!digest.equals(ROAD_DEFINITION_DIGESTS.get(entry.getKey()))) {
                        throw new IllegalStateException("road definition drifted from frozen legacy authority: "
                                + entry.getKey());
                    }
                    roads.put(entry.getKey(), entry.getValue());
                    plannerRoads.add(AssetAdapters.road(entry.getValue()));
                });

        // With the size fixed at one, the lookup below also rejects a single profile stored under
        // another key.
        if (current.roadProfiles().size() != 1) {
            throw new IllegalStateException("frozen legacy planning requires exactly one road profile");
        }
        // A null profile fails the same check as a drifted one.
        final RoadModels.RoadProfile roadProfile = current.roadProfiles().get(ROAD_PROFILE_ID);
        if (roadProfile == null || !ROAD_PROFILE_DIGEST.equals(Hashing.sha256(DtcJson.toJsonBytes(roadProfile)))) {
            throw new IllegalStateException("road profile drifted from the frozen legacy authority");
        }
        if (!WORLDGEN_CONFIGURATION_DIGEST.equals(
                Hashing.sha256(DtcJson.toJsonBytes(current.worldgenConfiguration())))) {
            throw new IllegalStateException("worldgen configuration drifted from the frozen legacy authority");
        }

        // The profile map is rebuilt with only the checked entry; generation and materialization
        // readiness are carried over from current without checks.
        final RuntimeAssetCatalog.Snapshot frozen = new RuntimeAssetCatalog.Snapshot(
                definitions,
                roads,
                Map.of(ROAD_PROFILE_ID, roadProfile),
                plannerAssets,
                plannerRoads,
                current.worldgenConfiguration(),
                current.generation(),
                current.materializationReadiness());
        // A final whole-catalog check on top of the per-asset digests; it detects any change in
        // the ids or content hashes that make up catalogHash.
        final String actualHash = catalogHash(frozen);
        if (!ASSET_CATALOG_HASH.equals(actualHash)) {
            throw new IllegalStateException(
                    "frozen legacy asset catalog hash drifted: " + actualHash);
        }
        // plannerProjection also re-checks the planner list against the pinned ids and caps.
        final Map<String, RuntimeBuildingAsset> verifiedProjection = plannerProjection(frozen.plannerBuildings());
        // compareAndExchange returns the value it found: null means this call installed its
        // projection, otherwise the earlier one is returned and left in place.
        final Map<String, RuntimeBuildingAsset> established =
                VERIFIED_PLANNER_PROJECTION.compareAndExchange(null, verifiedProjection);
        // Map equality here depends on RuntimeBuildingAsset equality, so any changed planner field
        // between reloads fails this call.
        if (established != null && !established.equals(verifiedProjection)) {
            throw new IllegalStateException(
                    "frozen legacy planner projection changed between verified reloads");
        }
        return frozen;
    }

    /** Restores the C3 primary-trader definition while keeping the current road and profile authorities. */
    public static RuntimeAssetCatalog.Snapshot adaptLegacyC3(RuntimeAssetCatalog.Snapshot current) {
        if (current == null) {
            throw new IllegalArgumentException("current asset catalog is required");
        }
        // Short path for a catalog that is already in C3 form: the trader is only checked, because
        // rewriting it a second time would start from the wrong content hash.
        if (LEGACY_C3_ASSET_CATALOG_HASH.equals(catalogHash(current))) {
            final BuildingDefinition trader = current.buildingDefinitions().get(PRIMARY_TRADER_ASSET_ID);
            // A catalog that matches the C3 hash but carries a different trader is rejected rather
            // than returned.
            if (trader == null || !LEGACY_C3_PRIMARY_TRADER_CONTENT_HASH.equals(trader.contentHash())
                    || !LEGACY_C3_PRIMARY_TRADER_DEFINITION_DIGEST.equals(
                            Hashing.sha256(DtcJson.toJsonBytes(trader)))) {
                throw new IllegalStateException(
                        "frozen C3 primary-trader authority is internally inconsistent");
            }
            return current;
        }
        // Definitions are copied in sorted key order, with every building except the trader kept
        // as is.
        final LinkedHashMap<String, BuildingDefinition> definitions = new LinkedHashMap<>();
        current.buildingDefinitions().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    final BuildingDefinition source = entry.getValue();
                    // Only the trader is rewritten; projectLegacyC3PrimaryTrader throws if its
                    // current content hash is not the pinned one.
                    final BuildingDefinition definition = PRIMARY_TRADER_ASSET_ID.equals(entry.getKey())
                            ? projectLegacyC3PrimaryTrader(source)
                            : source;
                    definitions.put(entry.getKey(), definition);
                });
        // Checked after the copy because a catalog without the trader would otherwise pass through
        // with only the final hash check to stop it.
        if (!definitions.containsKey(PRIMARY_TRADER_ASSET_ID)) {
            throw new IllegalStateException("frozen C3 catalog is missing its primary-trader source");
        }
        // Roads, profiles, planner lists and worldgen configuration pass through from current; the
        // planner buildings are not rebuilt from the rewritten trader.
        final RuntimeAssetCatalog.Snapshot frozen = new RuntimeAssetCatalog.Snapshot(
                definitions,
                current.roadDefinitions(),
                current.roadProfiles(),
                current.plannerBuildings(),
                current.plannerRoads(),
                current.worldgenConfiguration(),
                current.generation(),
                current.materializationReadiness());
        // The result must hash to the pinned C3 catalog hash, which ties the other building
        // hashes, the roads and the profile to fixed values.
        final String actualHash = catalogHash(frozen);
        if (!LEGACY_C3_ASSET_CATALOG_HASH.equals(actualHash)) {
            throw new IllegalStateException("frozen C3 asset catalog hash drifted: " + actualHash);
        }
        return frozen;
    }

    /** Requires the planner assets to equal the projection verified by {@link #adapt}. */
    public static void requirePlannerProjection(List<RuntimeBuildingAsset> assets) {
        // Null means no adapt has succeeded yet in this process, so there is nothing to compare
        // against.
        final Map<String, RuntimeBuildingAsset> expected = VERIFIED_PLANNER_PROJECTION.get();
        if (expected == null) {
            throw new IllegalStateException(
                    "frozen legacy planner projection was not verified by the catalog adapter");
        }
        // plannerProjection throws first if the count, ids, caps or uniqueness are wrong; the
        // equality check then compares the full asset objects.
        final Map<String, RuntimeBuildingAsset> actual = plannerProjection(assets);
        if (!actual.equals(expected)) {
            throw new IllegalStateException(
                    "planner assets differ from the complete frozen legacy projection");
        }
    }

    /**
     * Turns a planner list into an unmodifiable id-to-asset map after proving it holds exactly the
     * pinned ids with the pinned caps. Example: a list of 11 assets with diner1 capped at 3
     * instead of 4 fails at the cap comparison.
     */
    private static Map<String, RuntimeBuildingAsset> plannerProjection(List<RuntimeBuildingAsset> assets) {
        // A null or wrongly sized list fails before any map is built.
        if (assets == null || assets.size() != ASSETS.size()) {
            throw new IllegalStateException("frozen legacy planning requires exactly 11 building assets");
        }
        // Expected id-to-cap pairs taken from ASSETS.
        final Map<String, Integer> expectedCaps = new LinkedHashMap<>();
        for (final LegacyAsset authority : ASSETS) {
            expectedCaps.put(authority.id(), authority.maximumUses());
        }
        final LinkedHashMap<String, Integer> actualCaps = new LinkedHashMap<>();
        // Sorting by id here only affects which duplicate is reported first.
        for (final RuntimeBuildingAsset asset :
                assets.stream().sorted(Comparator.comparing(RuntimeBuildingAsset::id)).toList()) {
            // put returns the previous value for the id, so a non-null result means a second asset
            // with the same id.
            if (actualCaps.put(asset.id(), asset.maxPerSettlement()) != null) {
                throw new IllegalStateException("duplicate frozen legacy planner asset " + asset.id());
            }
        }
        // LinkedHashMap equality ignores order, so this compares the id and cap pairs only.
        if (!actualCaps.equals(expectedCaps)) {
            throw new IllegalStateException("planner assets differ from the frozen legacy ID/cap authority");
        }
        // A second pass builds the map of whole assets once ids and caps are known to be right.
        final LinkedHashMap<String, RuntimeBuildingAsset> result = new LinkedHashMap<>();
        for (final RuntimeBuildingAsset asset :
                assets.stream().sorted(Comparator.comparing(RuntimeBuildingAsset::id)).toList()) {
            result.put(asset.id(), asset);
        }
        // Map.copyOf gives an unmodifiable map, so the shared reference cannot be changed through
        // the returned value.
        return Map.copyOf(result);
    }

    /** Planner cap for one of the 11 frozen buildings. */
    public static int maximumUses(String assetId) {
        // Linear search over the eleven entries. Example: "b7_settlements:diner1" returns 4, and
        // an unknown id throws instead of returning a default.
        for (final LegacyAsset authority : ASSETS) {
            if (authority.id().equals(assetId)) {
                return authority.maximumUses();
            }
        }
        throw new IllegalStateException("building is absent from the frozen legacy catalog: " + assetId);
    }

    /**
     * Rewrites one current definition into its schema-4 form by editing its encoded JSON and
     * decoding the result again.
     */
    private static BuildingDefinition project(LegacyAsset authority, BuildingDefinition source) {
        // Working on the encoded JSON lets the rewrite set, rename and drop fields that the
        // decoded model may not expose.
        final JsonObject root = com.google.gson.JsonParser.parseString(
                DtcJson.encodeAssetDefinition(source)).getAsJsonObject();
        // Pinned schema version, cap and content hash overwrite whatever the current source holds.
        root.addProperty("schema_version", 4);
        root.addProperty("max_per_settlement", authority.maximumUses());
        root.addProperty("content_hash", authority.legacyContentHash());
        // Only a primary frontage whose connector is "front_1" can be mapped onto the single
        // schema-4 connector named "front".
        final JsonObject frontage = root.getAsJsonObject("road_frontage");
        if (frontage == null || !"front_1".equals(frontage.get("connector_id").getAsString())) {
            throw new IllegalStateException(
                    "current primary frontage cannot be projected for " + authority.id());
        }
        frontage.addProperty("connector_id", "front");
        // Current-only fields are removed so that the decoded result matches the schema-4 shape.
        frontage.remove("connection_category");
        frontage.remove("connector_width");
        root.remove("road_frontages");
        root.remove("catalog_policy");
        // Entrances that refer to a frontage are pointed at the renamed "front" connector;
        // entrances without that field are left alone.
        final JsonArray entrances = root.getAsJsonArray("entrances");
        if (entrances != null) {
            entrances.forEach(value -> {
                final JsonObject entrance = value.getAsJsonObject();
                if (entrance.has("road_frontage_id")) {
                    entrance.addProperty("road_frontage_id", "front");
                }
            });
        }
        // A loot scan is required because its content hash is part of what the pinned digest
        // covers.
        final JsonObject lootScan = root.getAsJsonObject("loot_scan");
        if (lootScan == null) {
            throw new IllegalStateException("current building has no frozen loot audit " + authority.id());
        }
        lootScan.addProperty("content_hash", authority.legacyLootHash());
        // Each loot node audit gets the same pinned loot hash as the scan; nodes without an audit
        // are skipped.
        final JsonArray lootNodes = root.getAsJsonArray("loot_nodes");
        if (lootNodes != null) {
            lootNodes.forEach(value -> {
                final JsonObject audit = value.getAsJsonObject().getAsJsonObject("audit");
                if (audit != null) {
                    audit.addProperty("building_content_hash", authority.legacyLootHash());
                }
            });
        }
        // The cast assumes the decoder returns a building for a building payload.
        final BuildingDefinition legacy = (BuildingDefinition)
                DtcJson.decodeAssetDefinition(root.toString());
        // Checks that decoding kept the overridden values; the full digest is checked by the
        // caller.
        if (legacy.schemaVersion() != 4
                || legacy.maxPerSettlement() != authority.maximumUses()
                || !legacy.contentHash().equals(authority.legacyContentHash())) {
            throw new IllegalStateException("invalid frozen legacy projection for " + authority.id());
        }
        return legacy;
    }

    /**
     * Builds the C3 trader from the current one by changing its content hash and location roles
     * while keeping its schema-6 layout.
     */
    private static BuildingDefinition projectLegacyC3PrimaryTrader(BuildingDefinition source) {
        // ASSETS holds an entry for this id, so orElseThrow only guards against that entry being
        // removed.
        final LegacyAsset authority = ASSETS.stream()
                .filter(asset -> PRIMARY_TRADER_ASSET_ID.equals(asset.id()))
                .findFirst()
                .orElseThrow();
        // Uses the same current content hash as adapt, so both projections start from the same
        // source.
        if (!source.contentHash().equals(authority.currentContentHash())) {
            throw new IllegalStateException(
                    "current primary-trader definition drifted from the frozen C3 projection");
        }
        // Same encode, edit and decode round trip as in project.
        final JsonObject root = com.google.gson.JsonParser.parseString(
                DtcJson.encodeAssetDefinition(source)).getAsJsonObject();
        root.addProperty("content_hash", LEGACY_C3_PRIMARY_TRADER_CONTENT_HASH);
        // The roles belong inside the schema-6 catalog policy, so a source without it cannot be
        // projected.
        final JsonObject policy = root.getAsJsonObject("catalog_policy");
        if (policy == null) {
            throw new IllegalStateException("current primary-trader definition has no schema-6 catalog policy");
        }
        // Restrict the trader to the frozen C3 location roles.
        final JsonArray roles = new JsonArray();
        // Replaces any existing allowed roles list with exactly these two entries.
        roles.add("CAPITAL");
        roles.add("TRADER_TOWN");
        policy.add("allowed_location_roles", roles);

        final BuildingDefinition legacy = (BuildingDefinition)
                DtcJson.decodeAssetDefinition(root.toString());
        // The digest covers the whole decoded definition, including the rewritten roles.
        final String digest = Hashing.sha256(DtcJson.toJsonBytes(legacy));
        if (!LEGACY_C3_PRIMARY_TRADER_DEFINITION_DIGEST.equals(digest)) {
            throw new IllegalStateException("frozen C3 primary-trader definition drifted: " + digest);
        }
        // No schema version is written here, so the value 6 must come unchanged from the source.
        if (legacy.schemaVersion() != 6
                || !LEGACY_C3_PRIMARY_TRADER_CONTENT_HASH.equals(legacy.contentHash())) {
            throw new IllegalStateException("invalid frozen C3 primary-trader projection");
        }
        return legacy;
    }

    /**
     * Hashes one text line per building, road and profile, each sorted by key. Example line:
     * "B|b7_settlements:cabin_01|" followed by that definition's content hash and a newline.
     */
    private static String catalogHash(RuntimeAssetCatalog.Snapshot assets) {
        // The initial capacity only sizes the buffer and does not change the result.
        final StringBuilder stable = new StringBuilder(8192);
        assets.buildingDefinitions().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> stable.append("B|").append(entry.getKey()).append('|')
                        .append(entry.getValue().contentHash()).append('\n'));
        assets.roadDefinitions().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> stable.append("R|").append(entry.getKey()).append('|')
                        .append(entry.getValue().contentHash()).append('\n'));
        // Profiles contribute their string form rather than a content hash, so the digest depends
        // on that representation.
        assets.roadProfiles().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> stable.append("P|").append(entry.getKey()).append('|')
                        .append(entry.getValue()).append('\n'));
        // Planner lists, worldgen configuration, generation and readiness are not part of this
        // hash.
        return Hashing.sha256(stable.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Holds one row of the pinned authority table; see ASSETS for the meaning of each field.
     */
    private record LegacyAsset(
            String id,
            int maximumUses,
            String legacyContentHash,
            String legacyLootHash,
            String currentContentHash,
            String legacyDefinitionDigest) {}
}
