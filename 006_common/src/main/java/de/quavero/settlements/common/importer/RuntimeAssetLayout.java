/*
 * Maps an asset type and parsed id to fixed file locations under one runtime resource root.
 * Definition JSON goes under data/<namespace>/<type dir>, and numbered structure parts go under
 * data/<namespace>/structure/<type dir>/<id path>. Every path is resolved through
 * SafePaths.resolveInside against that root.
 */
package de.quavero.settlements.common.importer;

import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.util.SafePaths;

import java.nio.file.Path;

public final class RuntimeAssetLayout {
    public static final String NAMESPACE = "b7_settlements";
    private final Path resourceRoot;

    /**
     * The root is made absolute and normalized once, so every derived path and every later prefix
     * comparison uses the same form.
     */
    public RuntimeAssetLayout(Path resourceRoot) {
        this.resourceRoot = resourceRoot.toAbsolutePath().normalize();
    }

    public Path resourceRoot() { return resourceRoot; }

    /**
     * Only ids in NAMESPACE are accepted; for example, id path "inns/large" gives
     * data/b7_settlements/<type dir>/inns/large.json.
     */
    public Path definition(AssetType type, AssetIds.ParsedAssetId id) {
        requireNamespace(id);
        return SafePaths.resolveInside(resourceRoot, "data/" + NAMESPACE + "/" + type.directoryName() + "/" + id.path() + ".json");
    }

    /**
     * Index 2 of that id gives .../structure/<type dir>/inns/large/part_2.nbt. Negative indices
     * are rejected, so no "part_-1" file can arise.
     */
    public Path structurePart(AssetType type, AssetIds.ParsedAssetId id, int index) {
        requireNamespace(id);
        if (index < 0) throw new IllegalArgumentException("part index must be non-negative");
        return SafePaths.resolveInside(resourceRoot, "data/" + NAMESPACE + "/structure/" + type.directoryName() + "/" +
                id.path() + "/part_" + index + ".nbt");
    }

    /**
     * Definition directory for one type; the importer walks it to find ids that already exist.
     */
    public Path definitionRoot(AssetType type) {
        return SafePaths.resolveInside(resourceRoot, "data/" + NAMESPACE + "/" + type.directoryName());
    }

    private static void requireNamespace(AssetIds.ParsedAssetId id) {
        if (!NAMESPACE.equals(id.namespace())) {
            throw new IllegalArgumentException("asset namespace must be " + NAMESPACE);
        }
    }
}
