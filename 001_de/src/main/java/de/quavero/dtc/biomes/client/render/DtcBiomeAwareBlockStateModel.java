/*
 * Wraps a baked block model and rewrites the parts it produces for the visual biome of each
 * position. collectParts first lets the wrapped model fill the list, then asks the render region
 * view for the biome, works out a palette slot for exposed ground, captures the corner
 * neighbourhood for that slot, and passes every new part through the sprite remapper before
 * appending position-hashed details. Geometry keys are salted with the position because every one
 * of these steps depends on it. When a biome lookup throws a runtime exception, the wrapped
 * model's parts stay as they are.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2K;
import de.calsator.neofab.neoforge.client.model.DelegateBlockStateModel;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jspecify.annotations.Nullable;

/**
 * Wraps one block state model so that its parts are retextured for the DTC visual biome at the
 * block's position, with connected ground corners on exposed ground tops and scattered ground
 * details.
 *
 * <p>With a null position, outside a render biome view or in a biome without custom textures,
 * the wrapped model's own parts are returned unchanged.</p>
 */
final class DtcBiomeAwareBlockStateModel extends DelegateBlockStateModel {
    /** One block in DETAIL_CHANCE gets a ground detail, one in EMBER_CHANCE a burnt-forest ember. */
    private static final int DETAIL_CHANCE = 16;
    private static final int EMBER_CHANCE = 32;
    /** The pine forest bakes twelve detail parts (with cones); the other biomes bake eight. */
    private static final int PINE_DETAIL_VARIANTS = 12;
    private static final int DETAIL_VARIANTS = 8;

    /**
     * Rewrites parts into biome-textured parts and supplies the debris and ember parts; it also
     * reports whether a biome has debris at all.
     */
    private final DtcBiomeSpriteRemapper remapper;
    /**
     * Passed unchanged to the corner capture; this class does not read it otherwise.
     */
    private final boolean nativeContact;

    DtcBiomeAwareBlockStateModel(BlockStateModel delegate, DtcBiomeSpriteRemapper remapper,
            boolean nativeContact) {
        super(delegate);
        this.remapper = remapper;
        this.nativeContact = nativeContact;
    }

    /**
     * The palette slot (1-based, 0 for none) whose material stands for a ground state in a biome.
     * The caller has already checked that the block is ground and exposed. Each ground family
     * names its material in order of preference; the first one the biome's palette holds wins.
     */
    static int surfaceSelectionOnVerifiedExposedState(BlockPos pos, BlockState ground, DtcVisualBiome biome) {
        // Biomes without custom textures never yield a slot, whatever the block.
        if (biome == null || !biome.hasCustomTextures()) {
            return 0;
        }
        List<String> palette = DtcGroundPalette.slots(biome);
        // Blocks outside the minecraft namespace map to an empty list, so they always yield 0.
        for (String material : materials(BuiltInRegistries.BLOCK.getKey(ground.getBlock()))) {
            int slot = palette.indexOf(material);
            // A match at list index 0 is not accepted, and a material missing from the palette
            // gives -1, so both fall through to the next preference. Example: grass_block in a
            // palette without grass_top but with soil at index 3 returns 3.
            if (slot > 0) {
                return slot;
            }
        }
        return 0;
    }

    private static List<String> materials(Identifier id) {
        if (!id.getNamespace().equals("minecraft")) {
            return List.of();
        }
        return switch (id.getPath()) {
            case "grass_block" -> List.of("grass_top", "soil");
            case "dirt" -> List.of("soil", "coarse_soil");
            case "coarse_dirt" -> List.of("coarse_soil", "soil", "gravel");
            case "podzol" -> List.of("litter", "soil");
            case "moss_block" -> List.of("moss", "grass_top");
            case "gravel" -> List.of("gravel");
            case "stone", "tuff", "basalt", "blackstone", "deepslate" -> List.of("rock", "gravel");
            case "sand", "sandstone" -> List.of("sand");
            case "red_sand", "red_sandstone" -> List.of("red_sand", "sand");
            case "terracotta", "gray_terracotta", "brown_terracotta", "orange_terracotta" ->
                    List.of("clay", "rock", "gravel");
            case "snow", "snow_block" -> List.of("snow");
            default -> List.of();
        };
    }

    @Override
    public void collectParts(BlockAndTintGetter level, @Nullable BlockPos pos, BlockState state, RandomSource random,
            List<BlockStateModelPart> output) {
        // Only parts this call appends are rewritten; earlier entries belong to the caller.
        int base = output.size();
        // The delegate appends its parts at index base and beyond.
        Bruecke.collectParts(this.delegate, level, pos, state, random, output);
        // A null position, or a level that is not a render biome view, keeps the plain parts.
        if (pos == null || !(level instanceof DtcRenderBiomeView view)) {
            return;
        }
        DtcVisualBiome biome;
        try {
            biome = view.dtc$getVisualBiome(pos);
            // Authored ground data decides the biome where the base biome has none.
            if (biome == DtcVisualBiome.BASE && view.dtc$hasGroundData(pos)) {
                biome = view.dtc$getGroundVisualBiome(pos, state);
            }
        } catch (RuntimeException unavailableSnapshotData) {
            return;
        }
        if (biome == null || !biome.hasCustomTextures()) {
            return;
        }
        // A slot above 0 marks exposed ground; every other part is remapped with slot 0, the -1L
        // corners default and no whole modes.
        int slot = groundSlot(level, view, pos, state, biome);
        long corners = -1L;
        int wholeModes = 0;
        if (slot > 0) {
            DtcCornerGround.Capture capture = DtcCornerGround.capture(level, pos, biome, slot, nativeContact);
            corners = capture.neighborhood();
            wholeModes = capture.nativeEdges();
        }
        for (int index = base; index < output.size(); index++) {
            DtcBiomeSpriteRemapper.BlockStateModelPartResult result =
                    remapper.remapPart(output.get(index), biome, slot, corners, slot > 0, wholeModes);
            // Unchanged parts stay in place, so the list keeps its original objects.
            if (result.changed()) {
                output.set(index, result.part());
            }
        }
        // Details are appended after the remap loop, so they are never remapped themselves.
        if (slot > 0) {
            addDetails(pos, state, biome, output);
        }
    }

    /** The slot of an exposed ground block, 0 for anything else. */
    private static int groundSlot(BlockAndTintGetter level, DtcRenderBiomeView view, BlockPos pos, BlockState state,
            DtcVisualBiome biome) {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Rejects non-ground ids and covered tops. Because && binds tighter than ||, the axis test
        // applies only to basalt and deepslate, which are rejected unless their axis is Y. The
        // mutable position is scratch space handed to the exposure check.
        if (!DtcConnectedGround.isGroundId(blockId)
                || !DtcConnectedGround.exposed(level, pos, state, new BlockPos.MutableBlockPos())
                || (state.is(Blocks.BASALT) || state.is(Blocks.DEEPSLATE))
                        && state.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
            return 0;
        }
        // Snow layers are only retextured where their DTC classification is known.
        if (state.is(Blocks.SNOW)) {
            try {
                // Ground data, where a position has it, decides availability; otherwise the
                // biome's availability does. Anything other than KNOWN_DTC, including a lookup
                // that throws, gives 0.
                DtcRenderBiomeView.Availability availability = view.dtc$hasGroundData(pos)
                        ? view.dtc$getGroundAvailability(pos, state)
                        : view.dtc$getBiomeAvailability(pos);
                if (availability != DtcRenderBiomeView.Availability.KNOWN_DTC) {
                    return 0;
                }
            } catch (RuntimeException unavailableSnapshotData) {
                return 0;
            }
        }
        // The material lookup runs on the state that DtcConnectedGround.groundState returns for
        // this block.
        return surfaceSelectionOnVerifiedExposedState(pos, DtcConnectedGround.groundState(blockId, state), biome);
    }

    /**
     * Scatters rocks and branches (and embers in the burnt forest) over exposed ground. The choice
     * depends only on the position, so a block keeps its details across rebuilds.
     */
    private void addDetails(BlockPos pos, BlockState state, DtcVisualBiome biome, List<BlockStateModelPart> output) {
        // The packed position is mixed so neighbouring blocks get unrelated hashes. The low bits,
        // the bits from 16 up and the bits from 32 up drive the three separate choices below.
        long hash = mix(pos.asLong());
        // Snow layers supply their layer count, 1 to 8. Every other block counts as a full top of
        // 8.
        int height = state.is(Blocks.SNOW) ? state.getValue(BlockStateProperties.LAYERS) : 8;
        // Only the snow biome has details scaled to partial snow layers.
        boolean fullTop = height == 8 || biome == DtcVisualBiome.SNOW;
        // Example: when the hash modulo 16 is 0, a detail is placed. Its variant is 1 + ((hash >>>
        // 16) mod 12), giving 1 to 12, in the pine forest, and 1 to 8 elsewhere.
        if (fullTop && remapper.hasDebrisParts(biome) && Math.floorMod(hash, DETAIL_CHANCE) == 0) {
            int variants = biome == DtcVisualBiome.PINE_FOREST ? PINE_DETAIL_VARIANTS : DETAIL_VARIANTS;
            output.add(remapper.debrisPart(biome, 1 + (int) Math.floorMod(hash >>> 16, (long) variants), height));
        }
        // Embers need a full top and use their own hash bits, so one block can carry both a detail
        // and an ember.
        if (height == 8 && biome == DtcVisualBiome.BURNT_FOREST && remapper.hasEmberPart()
                && Math.floorMod(hash >>> 32, EMBER_CHANCE) == 0) {
            output.add(remapper.emberPart());
        }
    }

    /** @return the wrapped geometry key, salted with the position when both are present */
    @Override
    public @Nullable Object createGeometryKey(BlockAndTintGetter level, @Nullable BlockPos pos, BlockState state,
            RandomSource random) {
        // A null key from the delegate passes through unchanged, as does any key when the position
        // is null.
        Object key = Bruecke2K.geometryKey(this.delegate, level, pos, state, random);
        // The biome, the neighbours and the details all depend on the position.
        return key == null || pos == null ? key : new GeometryKey(key, pos.asLong());
    }

    /**
     * Bit-mixing step. The xor-shifts and multiplications spread every input bit over the result,
     * so floorMod gives varied values for adjacent positions.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Record equality combines the delegate's key with the packed position, so equal delegate keys
     * at different positions never share geometry.
     */
    private record GeometryKey(Object delegateKey, long position) {
    }
}
