/*
 * Holds the fixed relative entry names of a bundle, which both the reader and the writer use to
 * check the same layout; runtimeStructure builds the name of the runtime structure part at a
 * zero-based index.
 */
package de.quavero.settlements.common.bundle;

/** Canonical relative ZIP paths for a 7DTC asset bundle. */
public final class BundlePaths {
    public static final String MANIFEST = "manifest.json";
    public static final String SOURCE_STRUCTURE = "source/project_structure.nbt";
    public static final String EDITOR_METADATA = "source/editor_metadata.json";
    public static final String RUNTIME_DEFINITION = "runtime/definition.json";
    public static final String RUNTIME_STRUCTURES_PREFIX = "runtime/structures/";
    public static final String VALIDATION_REPORT = "reports/validation.json";
    public static final String DEPENDENCY_REPORT = "reports/dependencies.json";
    public static final String SHA256_SUMS = "SHA256SUMS.txt";

    private BundlePaths() {
    }

    /**
     * Index 2 yields runtime/structures/part_2.nbt, and a negative index is rejected before any
     * name is built.
     */
    public static String runtimeStructure(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index must be non-negative");
        }
        return RUNTIME_STRUCTURES_PREFIX + "part_" + index + ".nbt";
    }
}
