// Stand-in for the game's class (see README: stubs/): packed 0xAARRGGBB colour helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /** Blends two colours channel by channel in sRGB space, delta 0 giving the first, 1 the second. */
    public static int srgbLerp(float delta, int from, int to) {
        return color(
                Math.round(Mth.lerp(delta, alpha(from), alpha(to))),
                Math.round(Mth.lerp(delta, red(from), red(to))),
                Math.round(Mth.lerp(delta, green(from), green(to))),
                Math.round(Mth.lerp(delta, blue(from), blue(to))));
    }
}
