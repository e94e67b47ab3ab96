// Stand-in for the core mod b7_core (see README: stubs/): block HP material classes with their HP,
// classified from the block's registry path.
package de.morau.dtccore.blockhp;

import java.util.Locale;

public enum BlockMaterial {
    EARTH(100),
    GLASS(50),
    WOOD(300),
    DOOR_WOOD(200),
    DOOR_METAL(500),
    REINFORCED_WOOD(900),
    STONE(600),
    METAL(800),
    OTHER(150);

    private final int maxHp;

    BlockMaterial(int maxHp) {
        this.maxHp = maxHp;
    }

    public int maxHp() {
        return maxHp;
    }

    /** Classifies a block by words in its registry path, e.g. "cellar_bilco_door_metal" is DOOR_METAL. */
    public static BlockMaterial classify(String registryPath) {
        String path = registryPath == null ? "" : registryPath.toLowerCase(Locale.ROOT);
        boolean metal = path.contains("iron") || path.contains("metal") || path.contains("steel");
        if (path.contains("boarded") || path.contains("reinforced")) return REINFORCED_WOOD;
        if (path.contains("door") || path.contains("hatch")) return metal ? DOOR_METAL : DOOR_WOOD;
        if (path.contains("glass")) return GLASS;
        if (metal) return METAL;
        if (path.contains("plank") || path.contains("log") || path.contains("wood")) return WOOD;
        if (path.contains("dirt") || path.contains("sand") || path.contains("gravel") || path.contains("grass")) return EARTH;
        if (path.contains("stone") || path.contains("brick") || path.contains("concrete") || path.contains("cobble")) return STONE;
        return OTHER;
    }
}
