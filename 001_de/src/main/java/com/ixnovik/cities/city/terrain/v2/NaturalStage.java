package com.ixnovik.cities.city.terrain.v2;

/** How far natural generation had run on the terrain an exact source describes. */
public enum NaturalStage {
    /** Fresh chunks, no structures, carvers applied, no blending with old chunks. */
    FRESH_STRUCTURE_FREE_CARVERS_NO_BLEND
}
