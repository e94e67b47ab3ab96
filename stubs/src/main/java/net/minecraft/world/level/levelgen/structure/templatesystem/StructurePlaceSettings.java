// Stand-in for the game's class (see README: stubs/): how a template is placed (rotation, mirror, entities, random; no processors).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.ZERO;
    private boolean ignoreEntities;
    private RandomSource random;

    public StructurePlaceSettings setMirror(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings setRandom(RandomSource random) {
        this.random = random;
        return this;
    }

    public StructurePlaceSettings setKnownShape(boolean knownShape) {
        // The argument is ignored here, as in setFinalizeEntities, unlike the game, which stores
        // both flags.
        return this;
    }

    public StructurePlaceSettings setFinalizeEntities(boolean finalizeEntities) {
        return this;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public BlockPos getRotationPivot() {
        return rotationPivot;
    }

    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    /** None: placements here are not clipped to a box. */
    public BoundingBox getBoundingBox() {
        return null;
    }

    public List<StructureProcessor> getProcessors() {
        // Always empty, since this stub has no way to add processors, unlike the game's
        // addProcessor.
        return List.of();
    }

    /** The given random, or one seeded from the position. */
    public RandomSource getRandom(BlockPos pos) {
        if (random != null) return random;
        // Unlike the game, which seeds from the clock for a null position and from Mth.getSeed
        // otherwise, so palette picks differ.
        return pos == null ? RandomSource.create(0L) : RandomSource.create(pos.asLong());
    }

    /** One palette chosen with this settings' random for the position. */
    public StructureTemplate.Palette getRandomPalette(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        if (palettes.isEmpty()) throw new IllegalStateException("No palettes");
        return palettes.get(getRandom(pos).nextInt(palettes.size()));
    }
}
