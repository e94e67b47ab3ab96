/*
 * Holds the mod's block tag keys as shared constants, created once when the class loads, so every
 * lookup uses the same key object.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tag keys built through DtcSettlements.id. The keys only name tags; the members come from
 * the tag data under data/b7_settlements/tags/block.
 */
public final class DtcBlockTags {
    public static final TagKey<Block> NATURAL_VEGETATION_CLEARABLE = create("natural_vegetation_clearable");
    public static final TagKey<Block> CITY_ROAD_PALETTE_V2 = create("city/road_palette_v2");
    public static final TagKey<Block> CITY_CARRIAGEWAY_V2 = create("city/carriageway_v2");
    public static final TagKey<Block> CITY_ROADSIDE_SUPPORT_V2 = create("city/roadside_support_v2");
    public static final TagKey<Block> PHASE_FOUR_NATURAL_SUPPORT = create("phase_four/natural_support");

    private DtcBlockTags() {
    }

    private static TagKey<Block> create(String path) {
        // Every key is a block-registry key; a path with slashes, such as city/road_palette_v2,
        // names a tag file in a subfolder of the block tag data.
        return TagKey.create(Registries.BLOCK, DtcSettlements.id(path));
    }
}
