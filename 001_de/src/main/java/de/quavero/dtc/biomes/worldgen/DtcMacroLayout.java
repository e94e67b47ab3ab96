/*
 * Derives the macro layout parameters from a world seed: fromSeed fixes the origin at 0,0 and
 * scrambles the salted seed into noiseSalt. topologyKey folds all four fields through the same
 * mixer into one key.
 */
package de.quavero.dtc.biomes.worldgen;

/**
 * Seed-derived parameters of the DTC macro-region layout.
 */
public record DtcMacroLayout(long worldSeed, int originX, int originZ, long noiseSalt) {
    private static final long LAYOUT_SALT = 0x6a09e667f3bcc909L;
    private static final long X_GAMMA = 0x9e3779b97f4a7c15L;
    private static final long Z_GAMMA = 0xc2b2ae3d27d4eb4fL;

    public static DtcMacroLayout fromSeed(long worldSeed) {
        return new DtcMacroLayout(worldSeed, 0, 0, mix64(worldSeed ^ LAYOUT_SALT));
    }

    long topologyKey() {
        return mix64(noiseSalt
                ^ worldSeed
                ^ ((long) originX * X_GAMMA)
                ^ ((long) originZ * Z_GAMMA));
    }

    /**
     * Shift-xor-multiply rounds spread each input bit across the whole 64-bit result.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }
}
