/*
 * Audits a resource tree on disk. validate rejects a root that is not a plain directory or that
 * contains symbolic links, then loads road profiles. It then walks each asset type's definition
 * directory and builds one ValidationReport per definition file, alongside reports for rejected
 * profiles. Profiles are loaded first because definition checks look references up in the map of
 * profiles that passed. For each definition, validateDefinition decodes the JSON, runs the shared
 * and serialized checks, and ties the asset id to its canonical path. It also reads and inspects
 * the runtime NBT files, recomputes content_hash once every part has been read, and checks road
 * profile references.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.importer.RuntimeAssetLayout;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.nbt.StructureTemplateNbt;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.util.SafePaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Audits a resource tree of asset definitions and their runtime structures.
 * The optional `road_profile/` directory is read first because definitions
 * reference road profiles by profile ID.
 */
public final class ResourceTreeValidator {
    /**
     * 134217728 bytes is 128 × 1024 × 1024, i.e. 128 MiB; the limit applies to a runtime structure
     * file's size on disk.
     */
    private static final long MAX_COMPRESSED_NBT_BYTES = 134217728L;

    /**
     * Because NOFOLLOW_LINKS is used, a root that is itself a symbolic link to a directory fails
     * with NoSuchFileException, like a missing path.
     */
    public List<ValidationReport> validate(Path resourceRoot) throws IOException {
        Path root = resourceRoot.toAbsolutePath().normalize();
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new NoSuchFileException(root.toString());
        }
        SafePaths.requireNoSymbolicLinks(root, root);
        List<ValidationReport> reports = new ArrayList<>();
        Map<String, RoadModels.RoadProfile> profiles = loadProfiles(root, reports);
        RuntimeAssetLayout layout = new RuntimeAssetLayout(root);
        // Maps each canonical asset id to the first file that declared it. The map is shared
        // across all type directories, so the same id under two types is also caught.
        Map<String, Path> seenIds = new HashMap<>();
        for (AssetType type : AssetType.values()) {
            Path definitions = layout.definitionRoot(type);
            // An absent type directory is skipped without any report.
            if (!Files.isDirectory(definitions, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            SafePaths.requireNoSymbolicLinks(root, definitions);
            try (Stream<Path> files = Files.walk(definitions)) {
                // Sorting makes the walk order deterministic, which fixes which file counts as the
                // first holder of a duplicated id.
                for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .filter(path -> path.getFileName().toString().endsWith(".json"))
                        .sorted().toList()) {
                    reports.add(validateDefinition(root, layout, type, file, profiles, seenIds));
                }
            }
        }
        // The sort is stable, so reports with equal ids keep walk order. Profile reports use
        // "road_profile:" plus the file id, and undecodable definitions use their relative path as
        // the id.
        return reports.stream().sorted(Comparator.comparing(ValidationReport::assetId)).toList();
    }

    /**
     * Only profiles that raise no issues enter the returned map. A rejected profile gets its own
     * ROAD report instead, and any definition referring to it later fails with
     * ROAD_PROFILE_MISSING.
     */
    private static Map<String, RoadModels.RoadProfile> loadProfiles(Path root, List<ValidationReport> reports)
            throws IOException {
        Path profileRoot = root.resolve("data/b7_settlements/road_profile");
        Map<String, RoadModels.RoadProfile> profiles = new LinkedHashMap<>();
        if (!Files.isDirectory(profileRoot, LinkOption.NOFOLLOW_LINKS)) {
            return profiles;
        }
        SafePaths.requireNoSymbolicLinks(root, profileRoot);
        try (Stream<Path> files = Files.walk(profileRoot)) {
            for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted().toList()) {
                List<ValidationIssue> issues = new ArrayList<>();
                String relative = slash(profileRoot.relativize(file));
                // Strips the extension from the slash-separated relative path: "narrow.json" gives
                // "narrow", and "urban/narrow.json" gives "urban/narrow".
                String fileId = relative.substring(0, relative.length() - ".json".length());
                try {
                    SafePaths.requireNoSymbolicLinks(root, file);
                    RoadModels.RoadProfile profile =
                            DtcJson.fromJson(Files.readString(file), RoadModels.RoadProfile.class);
                    validateProfile(profile, fileId, issues);
                    // containsKey sees only profiles already accepted, so the first accepted file
                    // for an id wins and later ones are reported.
                    if (profiles.containsKey(profile.profileId())) {
                        issues.add(issue("ROAD_PROFILE_DUPLICATE", relative,
                                "duplicate road profile id " + profile.profileId()));
                    }
                    if (issues.isEmpty()) {
                        profiles.put(profile.profileId(), profile);
                    }
                } catch (RuntimeException | IOException exception) {
                    issues.add(issue("ROAD_PROFILE_JSON", relative, exception.getMessage()));
                }
                if (!issues.isEmpty()) {
                    reports.add(ValidationReport.of("road_profile:" + fileId, AssetType.ROAD, issues));
                }
            }
        }
        return profiles;
    }

    /**
     * All findings go into issues rather than being thrown. Widths and the grid size must be
     * strictly positive, while sidewalks, curb and setback may be zero. Example: road 6 with
     * sidewalks 2 and 2 fits a grid of 10 exactly, but a grid of 9 adds ROAD_PROFILE_GRID.
     */
    private static void validateProfile(
            RoadModels.RoadProfile profile, String fileId, List<ValidationIssue> issues) {
        // The id must start with a lowercase letter or digit, then may also use '_', '.' and '-';
        // no '/' is allowed.
        if (profile.profileId().isBlank()
                || !profile.profileId().matches("[a-z0-9][a-z0-9_.-]*")) {
            issues.add(issue("ROAD_PROFILE_ID", fileId, "profile_id is not canonical"));
        }
        if (!profile.profileId().equals(fileId)) {
            issues.add(issue("ROAD_PROFILE_FILE_ID", fileId, "profile_id must match its resource path"));
        }
        if (profile.gridCellSize() <= 0 || profile.roadWidth() <= 0
                || profile.connectorWidth() <= 0 || profile.sidewalkWidthLeft() < 0
                || profile.sidewalkWidthRight() < 0 || profile.curbHeight() < 0
                || profile.lotSetback() < 0
                || profile.connectorWidth() > profile.roadWidth()) {
            issues.add(issue("ROAD_PROFILE_DIMENSIONS", fileId,
                    "road profile dimensions are invalid"));
        }
        if (profile.roadWidth() + profile.sidewalkWidthLeft()
                + profile.sidewalkWidthRight() > profile.gridCellSize()) {
            issues.add(issue("ROAD_PROFILE_GRID", fileId,
                    "road and sidewalks exceed grid_cell_size"));
        }
    }

    /**
     * Returns early with only DEFINITION_JSON when the file cannot be read or decoded. After that,
     * each stage catches its own exceptions, so one failure does not hide the findings of later
     * stages.
     */
    private static ValidationReport validateDefinition(
            Path root,
            RuntimeAssetLayout layout,
            AssetType expectedType,
            Path file,
            Map<String, RoadModels.RoadProfile> profiles,
            Map<String, Path> seenIds
    ) {
        List<ValidationIssue> issues = new ArrayList<>();
        AssetDefinition definition;
        String relative = slash(root.relativize(file));
        byte[] definitionBytes;
        try {
            SafePaths.requireNoSymbolicLinks(root, file);
            definitionBytes = Files.readAllBytes(file);
            definition = DtcJson.decodeAssetDefinition(definitionBytes);
        } catch (RuntimeException | IOException exception) {
            issues.add(issue("DEFINITION_JSON", relative, exception.getMessage()));
            return ValidationReport.of(relative, expectedType, issues);
        }
        issues.addAll(AssetValidation.validate(definition).issues());
        issues.addAll(SerializedDefinitionChecks.validate(definitionBytes, definition));
        if (definition.assetType() != expectedType) {
            issues.add(issue("DEFINITION_TYPE_PATH", relative, "definition type does not match resource directory"));
        }
        // id stays null if parsing throws, and then every structure-file check is skipped.
        AssetIds.ParsedAssetId id = null;
        try {
            id = AssetIds.parse(definition.assetId());
            if (!"b7_settlements".equals(id.namespace())) {
                issues.add(issue("DEFINITION_NAMESPACE", relative, "asset namespace must be b7_settlements"));
            }
            Path expected = layout.definition(expectedType, id);
            if (!expected.equals(file.toAbsolutePath().normalize())) {
                issues.add(issue("DEFINITION_FILE_ID", relative, "asset id does not match canonical resource path"));
            }
            // putIfAbsent keeps the first file. The later file gets the issue, and its message
            // names the earlier path.
            Path previous = seenIds.putIfAbsent(id.canonical(), file);
            if (previous != null) {
                issues.add(issue("DUPLICATE_ASSET_ID", relative, "asset id also occurs at " + previous));
            }
        } catch (RuntimeException exception) {
            issues.add(issue("ASSET_ID", relative, exception.getMessage()));
        }
        // parts maps bundle path to the raw bytes read; its size decides below whether the content
        // hash can be recomputed.
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Set<Path> expectedPartFiles = new HashSet<>();
        // Structure files are only looked up for the b7_settlements namespace; other namespaces
        // already carry DEFINITION_NAMESPACE.
        if (id != null && "b7_settlements".equals(id.namespace())) {
            for (StructurePart part : definition.structureParts()) {
                try {
                    // The file is located from the part's declared index, while the bytes are
                    // stored under its bundle path.
                    Path target = layout.structurePart(definition.assetType(), id, part.index());
                    expectedPartFiles.add(target);
                    SafePaths.requireNoSymbolicLinks(root, target);
                    if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                        issues.add(issue("STRUCTURE_FILE_MISSING", slash(root.relativize(target)),
                                "runtime structure file is missing"));
                        continue;
                    }
                    long size = Files.size(target);
                    // Empty files and files over 128 MiB are skipped before reading, so they never
                    // reach parts and the content-hash check is skipped as well.
                    if (size <= 0 || size > MAX_COMPRESSED_NBT_BYTES) {
                        issues.add(issue("STRUCTURE_FILE_SIZE", slash(root.relativize(target)),
                                "compressed NBT size is invalid"));
                        continue;
                    }
                    byte[] bytes = Files.readAllBytes(target);
                    // Bytes are stored before the hash comparison, so a part with a wrong sha256
                    // still counts toward recomputing content_hash.
                    parts.put(part.bundlePath(), bytes);
                    if (!Hashing.matches(bytes, part.sha256())) {
                        issues.add(issue("STRUCTURE_HASH", slash(root.relativize(target)),
                                "structure SHA-256 does not match definition"));
                    }
                    StructureTemplateNbt.Summary summary = StructureTemplateNbt.inspect(bytes);
                    // Skipped when bounds are missing, because that case is left to the shared
                    // definition checks.
                    if (part.bounds() != null && !summary.dimensions().equals(part.bounds().dimensions())) {
                        issues.add(issue("STRUCTURE_BOUNDS", slash(root.relativize(target)),
                                "StructureTemplate size does not match declared part bounds"));
                    }
                    if (!summary.forbiddenRuntimeBlocks().isEmpty()) {
                        issues.add(issue("STRUCTURE_FORBIDDEN_BLOCK", slash(root.relativize(target)),
                                "runtime structure contains forbidden/editor blocks: "
                                        + summary.forbiddenRuntimeBlocks()));
                    }
                } catch (RuntimeException | IOException exception) {
                    // This issue is reported under the part's bundle path rather than the file
                    // path on disk.
                    issues.add(issue("STRUCTURE_NBT", part.bundlePath(), exception.getMessage()));
                }
            }
            rejectExtraPartFiles(root, layout, definition, id, expectedPartFiles, issues);
        }
        // Runs only when every declared part was read under a distinct bundle path; any missing,
        // oversized or failed part skips it. A definition with no parts gives 0 == 0, so the hash
        // is still computed, even when id is null.
        if (parts.size() == definition.structureParts().size()) {
            try {
                String computed = ContentHash.compute(definition, parts);
                if (!computed.equals(definition.contentHash())) {
                    issues.add(issue("CONTENT_HASH_MISMATCH", relative,
                            "content_hash does not match canonical definition and installed runtime structures"));
                }
            } catch (RuntimeException exception) {
                issues.add(issue("CONTENT_HASH_INPUT", relative, exception.getMessage()));
            }
        }
        validateProfileReferences(definition, profiles, issues);
        return ValidationReport.of(definition.assetId(), definition.assetType(), issues);
    }

    /**
     * Lists the directory holding part 0's file, without recursing, and reports each regular .nbt
     * file that is not among the paths built for declared parts. When the definition declares no
     * parts, expected is empty, so every .nbt file in that directory is reported.
     */
    private static void rejectExtraPartFiles(Path root, RuntimeAssetLayout layout,
            AssetDefinition definition, AssetIds.ParsedAssetId id, Set<Path> expected,
            List<ValidationIssue> issues) {
        Path first = layout.structurePart(definition.assetType(), id, 0);
        Path directory = first.getParent();
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            // A symbolic link or listing failure becomes a single STRUCTURE_DIRECTORY issue rather
            // than aborting the definition.
            SafePaths.requireNoSymbolicLinks(root, directory);
            try (Stream<Path> files = Files.list(directory)) {
                for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .filter(path -> path.getFileName().toString().endsWith(".nbt"))
                        .toList()) {
                    if (!expected.contains(file.toAbsolutePath().normalize())) {
                        issues.add(issue("UNLISTED_RUNTIME_STRUCTURE", slash(root.relativize(file)),
                                "structure file is not declared by the definition"));
                    }
                }
            }
        } catch (IOException exception) {
            issues.add(issue("STRUCTURE_DIRECTORY", slash(root.relativize(directory)), exception.getMessage()));
        }
    }

    /**
     * For buildings, each road frontage's surface height relative to the building's ground level
     * must equal the profile's surfaceY. Example: groundLevel 64 with roadSurfaceY 65 needs a
     * profile surfaceY of 1.
     */
    private static void validateProfileReferences(
            AssetDefinition definition,
            Map<String, RoadModels.RoadProfile> profiles,
            List<ValidationIssue> issues
    ) {
        if (definition instanceof BuildingDefinition building) {
            for (int i = 0; i < building.roadFrontages().size(); i++) {
                BuildingElements.RoadFrontage frontage = building.roadFrontages().get(i);
                String path = "$.road_frontages[" + i + "]";
                RoadModels.RoadProfile profile = profiles.get(frontage.requiredRoadProfile());
                if (profile == null) {
                    issues.add(issue("ROAD_PROFILE_MISSING", path + ".required_road_profile",
                            "referenced road profile does not exist"));
                } else if (frontage.roadSurfaceY() - building.groundLevel() != profile.surfaceY()) {
                    issues.add(issue("ROAD_PROFILE_SURFACE", path + ".road_surface_y",
                            "road surface does not match profile"));
                }
            }
        } else if (definition instanceof RoadDefinition road) {
            // A missing profile ends the road checks here, since connector and grid checks need
            // the profile's values.
            RoadModels.RoadProfile profile = profiles.get(road.roadProfile());
            if (profile == null) {
                issues.add(issue("ROAD_PROFILE_MISSING", "$.road_profile",
                        "referenced road profile does not exist"));
                return;
            }
            // Connectors from all four sides are pooled, so connector issues use the generic path
            // $.connectors without a side or position.
            List<RoadModels.RoadConnector> connectors = new ArrayList<>();
            connectors.addAll(road.connectorsNorth());
            connectors.addAll(road.connectorsEast());
            connectors.addAll(road.connectorsSouth());
            connectors.addAll(road.connectorsWest());
            for (RoadModels.RoadConnector connector : connectors) {
                validateConnector(connector, profile, issues);
            }
            // The grid check applies only to single-part roads with bounds. Example:
            // occupiedCellsX 2 and gridCellSize 8 require a width of 16.
            if (road.structureParts().size() == 1
                    && road.structureParts().getFirst().bounds() != null) {
                Geometry.Dimensions dimensions = road.structureParts().getFirst().bounds().dimensions();
                if (dimensions.width() != road.occupiedCellsX() * profile.gridCellSize()
                        || dimensions.depth() != road.occupiedCellsZ() * profile.gridCellSize()) {
                    issues.add(issue("ROAD_PROFILE_GRID", "$.structure_parts[0].bounds",
                            "single-part road dimensions must match occupied grid cells"));
                }
            }
        }
    }

    private static void validateConnector(
            RoadModels.RoadConnector connector,
            RoadModels.RoadProfile profile,
            List<ValidationIssue> issues
    ) {
        RoadModels.RoadEdgeSignature signature = connector.edgeSignature();
        // centerOffset must lie in [0, gridCellSize); with a grid of 8, offsets 0 to 7 pass.
        if (connector.width() != profile.connectorWidth()
                || connector.surfaceY() != profile.surfaceY()
                || connector.centerOffset() < 0
                || connector.centerOffset() >= profile.gridCellSize()) {
            issues.add(issue("ROAD_PROFILE_CONNECTOR", "$.connectors",
                    "connector dimensions do not match road profile"));
        }
        // A connector without an edge signature skips this comparison entirely.
        if (signature != null && (signature.roadWidth() != profile.roadWidth()
                || signature.sidewalkWidthLeft() != profile.sidewalkWidthLeft()
                || signature.sidewalkWidthRight() != profile.sidewalkWidthRight()
                || signature.curbHeight() != profile.curbHeight()
                || signature.surfaceY() != profile.surfaceY())) {
            issues.add(issue("ROAD_PROFILE_EDGE", "$.connectors.edge_signature",
                    "edge signature does not match road profile"));
        }
    }

    /**
     * Every issue this class creates is an ERROR; a null exception message is replaced so no issue
     * has a null text.
     */
    private static ValidationIssue issue(String code, String path, String message) {
        return new ValidationIssue(code, Severity.ERROR, path,
                message == null ? "validation failed" : message);
    }

    /**
     * Converts Windows separators so reported paths look the same on every platform.
     */
    private static String slash(Path path) {
        return path.toString().replace('\\', '/');
    }
}
