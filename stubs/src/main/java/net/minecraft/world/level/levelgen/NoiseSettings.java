// Stand-in for the game's record (see README: stubs/): the vertical range of noise terrain and its cell size.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public static NoiseSettings create(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
        // No checks here; the game's create throws when minY or height is not a multiple of 16 or
        // the range leaves the dimension bounds.
        return new NoiseSettings(minY, height, noiseSizeHorizontal, noiseSizeVertical);
    }

    public static NoiseSettings create(int minY, int height) {
        return create(minY, height, 1, 2);
    }

    /** Narrows the range to what the height accessor allows. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor accessor) {
        int newMinY = Math.max(minY, accessor.getMinY());
        int newMaxY = Math.min(minY + height, accessor.getMaxY() + 1);
        return create(newMinY, Math.max(0, newMaxY - newMinY), noiseSizeHorizontal, noiseSizeVertical);
    }
}
