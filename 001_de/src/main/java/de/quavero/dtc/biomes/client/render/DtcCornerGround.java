/*
 * Builds and decodes a packed 3x3 snapshot of ground-texture slots around a block, so a renderer
 * can pick connected-ground variants per corner or for a whole face. capture reads the center and
 * its eight neighbours through eligibleSurface, which yields a slot and height or a native sand or
 * snow marker. It packs them into a long of 4-bit slots plus an int of 2-bit native edges.
 * cornerCode and the two wholeFaceCode overloads reduce the 2x2 tuples around each corner to slots
 * and fold them into one mixed-radix index. valid and uniform let callers check a stored
 * neighborhood before decoding it.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class DtcCornerGround {
    /**
     * Corner identifiers accepted by cornerCode; values outside 0..3 make it return -1.
     */
    static final int CORNER_NORTH_WEST = 0;
    static final int CORNER_NORTH_EAST = 1;
    static final int CORNER_SOUTH_EAST = 2;
    static final int CORNER_SOUTH_WEST = 3;

    /**
     * Nibble positions in the packed neighborhood, row-major with north (negative z) first and
     * west (negative x) first in each row, matching the capture loop order.
     */
    private static final int NORTH_WEST = 0;
    private static final int NORTH = 1;
    private static final int NORTH_EAST = 2;
    private static final int WEST = 3;
    private static final int CENTER = 4;
    private static final int EAST = 5;
    private static final int SOUTH_WEST = 6;
    private static final int SOUTH = 7;
    private static final int SOUTH_EAST = 8;
    /**
     * Nine 4-bit slots fill the low 36 bits; any higher bit or the sign bit marks a neighborhood
     * as invalid.
     */
    private static final long NEIGHBOURHOOD_BITS = 0xfffffffffL;
    /**
     * Nine 2-bit native materials fill the low 18 bits.
     */
    private static final int NATIVE_MATERIAL_BITS = 0x3ffff;
    /**
     * A neighborhood of -1 is negative, so validNeighborhood rejects it and the decoders return -1
     * or false.
     */
    private static final Capture UNAVAILABLE_CAPTURE = new Capture(-1L, 0);

    /**
     * neighborhood holds one slot at bits index*4, where 0 means unknown or not matching;
     * nativeEdges holds 0b01 for sand or 0b10 for snow at bits index*2.
     */
    record Capture(long neighborhood, int nativeEdges) {}

    private DtcCornerGround() {}

    /**
     * Passes allowNative false, so no native edges are recorded and only the slot half is needed.
     */
    static long neighborhood(BlockAndTintGetter level, BlockPos pos, DtcVisualBiome biome,
            int centerVariant) {
        return capture(level, pos, biome, centerVariant, false).neighborhood();
    }

    static Capture capture(BlockAndTintGetter level, BlockPos pos, DtcVisualBiome biome,
            int centerVariant, boolean allowNative) {
        if (!(level instanceof DtcRenderBiomeView view) || !biome.hasCustomTextures()) {
            return UNAVAILABLE_CAPTURE;
        }
        // Palette entry 0 is not a selectable variant, so usable slots run 1..paletteSize; the cap
        // of 15 keeps every slot inside one nibble.
        int paletteSize = DtcGroundPalette.slots(biome).size() - 1;
        if (paletteSize <= 0 || paletteSize > 15 || centerVariant <= 0 || centerVariant > paletteSize) {
            return UNAVAILABLE_CAPTURE;
        }
        try {
            BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
            // The center is read with allowNative false and a required height of 0, so it comes
            // back only as height<<4|slot or 0.
            int centerSurface = eligibleSurface(level, view, pos, biome, paletteSize,
                    above, false, 0);
            int actualCenter = centerSurface & 0xf;
            if (actualCenter != centerVariant) return UNAVAILABLE_CAPTURE;
            // The center height, 8 for full blocks or the layer count for snow layers, is the
            // height every neighbour must match.
            int centerHeight = centerSurface >>> 4;
            // The center slot sits at CENTER*4 = 16 bits.
            long result = (long) actualCenter << 16;
            int nativeEdges = 0;
            BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
            int index = 0;
            for (int deltaZ = -1; deltaZ <= 1; deltaZ++) {
                for (int deltaX = -1; deltaX <= 1; deltaX++, index++) {
                    if (index == CENTER) continue;
                    neighbour.setWithOffset(pos, deltaX, 0, deltaZ);
                    int surface = eligibleSurface(level, view, neighbour, biome, paletteSize,
                            above, allowNative, centerHeight);
                    // A neighbour at another height, including native or rejected ones whose
                    // height nibble is 0, is stored as 0; e.g. a 3-layer snow neighbour beside a
                    // full-block center gets slot 0 even if its variant matches.
                    int slot = (surface >>> 4 & 0xf) == centerHeight ? surface & 0xf : 0;
                    result |= (long) slot << index * 4;
                    // Native results carry their material in bits 8 and 9, while matching results
                    // stay below 0x90, so this shift yields only the native marker.
                    nativeEdges |= (surface >>> 8) << index * 2;
                }
            }
            return new Capture(result, nativeEdges);
        } catch (RuntimeException unavailableSnapshotData) {
            return UNAVAILABLE_CAPTURE;
        }
    }

    /**
     * Returns -1 for bad input; otherwise a code in 0..paletteSize^4-1 built from the corner's
     * four quadrants, with unknown quadrants borrowed from the nearest known one.
     */
    static int cornerCode(long neighborhood, int corner, int paletteSize) {
        if (!validNeighborhood(neighborhood) || corner < CORNER_NORTH_WEST
                || corner > CORNER_SOUTH_WEST || paletteSize <= 0 || paletteSize > 15
                || neighborhoodSlot(neighborhood, CENTER) == 0) {
            return -1;
        }
        int tuple = cornerTuple(neighborhood, corner);
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            int slot = tupleSlot(tuple, quadrant);
            if (slot > paletteSize) return -1;
        }
        // Filling runs after the range check, so an out-of-range slot is never copied into an
        // empty quadrant.
        tuple = fillUnknownQuadrants(tuple);
        // Tuple quadrants are ordered NW, NE, SW, SE.
        int northWest = tupleSlot(tuple, 0);
        int northEast = tupleSlot(tuple, 1);
        int southWest = tupleSlot(tuple, 2);
        int southEast = tupleSlot(tuple, 3);
        if ((northWest | northEast | southWest | southEast) == 0) return -1;
        // Mixed radix with base paletteSize and digits slot-1; e.g. paletteSize 3 with NW 1, NE 2,
        // SW 3, SE 1 gives ((0*3+1)*3+2)*3+0 = 15.
        return ((((northWest - 1) * paletteSize + northEast - 1) * paletteSize + southWest - 1)
                * paletteSize) + southEast - 1;
    }

    /**
     * Each corner tuple includes the nonzero center, so majoritySlot always finds a slot here and
     * every digit stays in 1..paletteSize.
     */
    static int wholeFaceCode(long neighborhood, int paletteSize) {
        if (!validNeighborhood(neighborhood) || paletteSize <= 0 || paletteSize > 15
                || neighborhoodSlot(neighborhood, CENTER) == 0) return -1;
        for (int index = NORTH_WEST; index <= SOUTH_EAST; index++) {
            int slot = neighborhoodSlot(neighborhood, index);
            if (slot > paletteSize) return -1;
        }

        int nw = majoritySlot(cornerTuple(neighborhood, CORNER_NORTH_WEST));
        int ne = majoritySlot(cornerTuple(neighborhood, CORNER_NORTH_EAST));
        int sw = majoritySlot(cornerTuple(neighborhood, CORNER_SOUTH_WEST));
        int se = majoritySlot(cornerTuple(neighborhood, CORNER_SOUTH_EAST));
        return ((((nw - 1) * paletteSize + (ne - 1)) * paletteSize + (sw - 1)) * paletteSize)
                + (se - 1);
    }

    /**
     * Like the slot-only overload, but a corner touching a native sand or snow neighbour is forced
     * to the palette's sand or snow slot.
     */
    static int wholeFaceCode(long neighborhood, int nativeMaterials,
            DtcVisualBiome biome) {
        if (biome == null || !biome.hasCustomTextures()
                || (nativeMaterials & ~NATIVE_MATERIAL_BITS) != 0
                || ((nativeMaterials >>> 8) & 0b11) != 0) {
            return -1;
        }
        List<String> palette = DtcGroundPalette.slots(biome);
        int paletteSize = palette.size() - 1;
        if (nativeMaterials == 0) return wholeFaceCode(neighborhood, paletteSize);
        // Passing the neighborhood's own center as the expected value only checks that it is
        // nonzero and in range.
        if (!valid(neighborhood, paletteSize, neighborhoodSlot(neighborhood, CENTER))) return -1;
        long nativeNeighborhood = 0L;
        for (int index = NORTH_WEST; index <= SOUTH_EAST; index++) {
            int material = (nativeMaterials >>> index * 2) & 0b11;
            // A position cannot be both native and a matched slot, and 0b11 is not a material.
            if (material == 0b11
                    || (material != 0 && neighborhoodSlot(neighborhood, index) != 0)) return -1;
            nativeNeighborhood |= (long) material << index * 4;
        }
        // Both names must appear in the palette at a nonzero index to be usable slots.
        int sand = palette.indexOf("sand");
        int snow = palette.indexOf("snow");
        if (sand <= 0 || snow <= 0) return -1;
        int nw = anchoredSlot(cornerTuple(neighborhood, CORNER_NORTH_WEST),
                cornerTuple(nativeNeighborhood, CORNER_NORTH_WEST), sand, snow);
        int ne = anchoredSlot(cornerTuple(neighborhood, CORNER_NORTH_EAST),
                cornerTuple(nativeNeighborhood, CORNER_NORTH_EAST), sand, snow);
        int sw = anchoredSlot(cornerTuple(neighborhood, CORNER_SOUTH_WEST),
                cornerTuple(nativeNeighborhood, CORNER_SOUTH_WEST), sand, snow);
        int se = anchoredSlot(cornerTuple(neighborhood, CORNER_SOUTH_EAST),
                cornerTuple(nativeNeighborhood, CORNER_SOUTH_EAST), sand, snow);
        return ((((nw - 1) * paletteSize + (ne - 1)) * paletteSize + (sw - 1))
                * paletteSize) + (se - 1);
    }

    /**
     * Snow in any quadrant wins over sand, and sand wins over the DTC majority; e.g. native
     * quadrants sand, none, snow, none return snow.
     */
    private static int anchoredSlot(int dtcTuple, int nativeTuple, int sand, int snow) {
        boolean hasSand = false;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            int material = tupleSlot(nativeTuple, quadrant);
            if (material == 2) return snow;
            hasSand |= material == 1;
        }
        return hasSand ? sand : majoritySlot(dtcTuple);
    }

    /**
     * Returns the most frequent nonzero slot, ties going to the smaller slot; e.g. 2,3,3,2 gives
     * 2. With no nonzero slot it returns 16.
     */
    private static int majoritySlot(int tuple) {
        int bestSlot = 16;
        int bestCount = 0;
        for (int candidate = 0; candidate < 4; candidate++) {
            int slot = tupleSlot(tuple, candidate);
            if (slot == 0) continue;
            int count = 0;
            for (int index = 0; index < 4; index++) {
                if (tupleSlot(tuple, index) == slot) count++;
            }
            if (count > bestCount || count == bestCount && slot < bestSlot) {
                bestSlot = slot;
                bestCount = count;
            }
        }
        return bestSlot;
    }

    /**
     * Checks shape, palette bounds, the expected center and that no neighbour exceeds paletteSize.
     */
    static boolean valid(long neighborhood, int paletteSize, int expectedCenter) {
        if (!validNeighborhood(neighborhood) || paletteSize <= 0 || paletteSize > 15
                || expectedCenter <= 0 || expectedCenter > paletteSize
                || neighborhoodSlot(neighborhood, CENTER) != expectedCenter) return false;
        for (int index = NORTH_WEST; index <= SOUTH_EAST; index++) {
            if (neighborhoodSlot(neighborhood, index) > paletteSize) return false;
        }
        return true;
    }

    /**
     * Unknown neighbours (0) do not break uniformity, so a center of 5 with neighbours of 5 and 0
     * counts as uniform.
     */
    static boolean uniform(long neighborhood) {
        if (!validNeighborhood(neighborhood)) return false;
        int center = neighborhoodSlot(neighborhood, CENTER);
        if (center == 0) return false;
        for (int index = NORTH_WEST; index <= SOUTH_EAST; index++) {
            int slot = neighborhoodSlot(neighborhood, index);
            if (slot != 0 && slot != center) return false;
        }
        return true;
    }

    /**
     * Returns height<<4|slot for a matching exposed ground block, a native marker in bits 8-9 when
     * allowed, or 0. The above position is scratch storage shared by every call.
     */
    private static int eligibleSurface(BlockAndTintGetter level, DtcRenderBiomeView view,
            BlockPos pos, DtcVisualBiome biome, int paletteSize, BlockPos.MutableBlockPos above,
            boolean allowNative, int centerHeight) {
        DtcVisualBiome actualBiome = view.dtc$getVisualBiome(pos);
        BlockState state = null;
        // A BASE column with ground data is reclassified by its block state, which is read once
        // here and reused below.
        boolean authoredGround = actualBiome == DtcVisualBiome.BASE
                && view.dtc$hasGroundData(pos);
        if (authoredGround) {
            state = level.getBlockState(pos);
            actualBiome = view.dtc$getGroundVisualBiome(pos, state);
        }
        if (actualBiome != biome) {
            // A known-native eligible patch beside custom terrain is a stable material edge.
            // Unknown availability stays empty instead of being inferred as sand.
            if (allowNative && actualBiome == DtcVisualBiome.BASE
                    && view.dtc$getBiomeAvailability(pos)
                            == DtcRenderBiomeView.Availability.KNOWN_NATIVE) {
                // Reuses the state already read for authored ground.
                BlockState nativeState = state == null ? level.getBlockState(pos) : state;
                boolean sand = nativeState.is(Blocks.SAND);
                boolean snowLayer = nativeState.is(Blocks.SNOW);
                if (!sand && !snowLayer && !nativeState.is(Blocks.SNOW_BLOCK)) return 0;
                // Full sand and snow blocks count as height 8, the same height used for full DTC
                // ground.
                int height = snowLayer ? nativeState.getValue(BlockStateProperties.LAYERS) : 8;
                if (height == centerHeight
                        && DtcConnectedGround.exposed(level, pos, nativeState, above)) {
                    return (sand ? 0b01 : 0b10) << 8;
                }
            }
            return 0;
        }
        if (state == null) state = level.getBlockState(pos);
        boolean snowLayer = state.is(Blocks.SNOW);
        // Snow has no guessed native edge: its DTC classification must be known.
        if (snowLayer && (authoredGround
                ? view.dtc$getGroundAvailability(pos, state)
                : view.dtc$getBiomeAvailability(pos))
                != DtcRenderBiomeView.Availability.KNOWN_DTC) return 0;
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Basalt and deepslate count only with a vertical axis; sideways pillars give 0.
        if (!DtcConnectedGround.isGroundId(blockId)
                || !DtcConnectedGround.exposed(level, pos, state, above)
                || (state.is(Blocks.BASALT) || state.is(Blocks.DEEPSLATE))
                        && state.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) return 0;
        int slot = DtcBiomeAwareBlockStateModel.surfaceSelectionOnVerifiedExposedState(pos,
                DtcConnectedGround.groundState(blockId, state), biome);
        int height = snowLayer ? state.getValue(BlockStateProperties.LAYERS) : 8;
        // A slot outside 1..paletteSize becomes 0, so it cannot spill out of its nibble.
        return slot > 0 && slot <= paletteSize ? height << 4 | slot : 0;
    }

    private static boolean validNeighborhood(long neighborhood) {
        return neighborhood >= 0L && (neighborhood & ~NEIGHBOURHOOD_BITS) == 0L;
    }

    /**
     * Each tuple is the 2x2 block meeting at that corner, so every tuple includes the center.
     */
    private static int cornerTuple(long neighborhood, int corner) {
        return switch (corner) {
            case CORNER_NORTH_WEST -> tuple(neighborhood, NORTH_WEST, NORTH, WEST, CENTER);
            case CORNER_NORTH_EAST -> tuple(neighborhood, NORTH, NORTH_EAST, CENTER, EAST);
            case CORNER_SOUTH_EAST -> tuple(neighborhood, CENTER, EAST, SOUTH, SOUTH_EAST);
            case CORNER_SOUTH_WEST -> tuple(neighborhood, WEST, CENTER, SOUTH_WEST, SOUTH);
            default -> 0;
        };
    }

    /**
     * Packs four slots into one int, 4 bits each, in argument order.
     */
    private static int tuple(long neighborhood, int northWest, int northEast, int southWest,
            int southEast) {
        return neighborhoodSlot(neighborhood, northWest)
                | neighborhoodSlot(neighborhood, northEast) << 4
                | neighborhoodSlot(neighborhood, southWest) << 8
                | neighborhoodSlot(neighborhood, southEast) << 12;
    }

    /**
     * Each empty quadrant takes the slot of the nearest filled quadrant in the original tuple by
     * Manhattan distance, with ties going to the lower quadrant index; e.g. 0,2,0,3 becomes
     * 2,2,3,3.
     */
    private static int fillUnknownQuadrants(int original) {
        int filled = original;
        for (int target = 0; target < 4; target++) {
            if (tupleSlot(original, target) != 0) continue;
            int bestDistance = Integer.MAX_VALUE;
            int bestSlot = 0;
            for (int candidate = 0; candidate < 4; candidate++) {
                int candidateSlot = tupleSlot(original, candidate);
                if (candidateSlot == 0) continue;
                // Bit 0 of a quadrant index is its west-east column and bit 1 its north-south row.
                int distance = Math.abs((target & 1) - (candidate & 1))
                        + Math.abs((target >>> 1) - (candidate >>> 1));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestSlot = candidateSlot;
                }
            }
            // Only zero nibbles are targets, so OR-ing the chosen slot in cannot alter a filled
            // one.
            filled |= bestSlot << target * 4;
        }
        return filled;
    }

    private static int neighborhoodSlot(long neighborhood, int index) {
        return (int) (neighborhood >>> index * 4) & 0xf;
    }

    private static int tupleSlot(int tuple, int quadrant) {
        return tuple >>> quadrant * 4 & 0xf;
    }
}
