// Stand-in for the core mod b7_core (see README: stubs/): visible damage stages by the share of HP lost.
package de.morau.dtccore.blockhp;

public enum DamageStage {
    NONE,
    LIGHT,
    MEDIUM,
    HEAVY,
    CRITICAL;

    /** NONE below 20 % lost, then one stage per further 20 %; CRITICAL from 80 %. */
    public static DamageStage of(int currentHp, int maxHp) {
        if (maxHp <= 0) {
            return NONE;
        }
        double lost = (maxHp - Math.max(0, currentHp)) / (double) maxHp;
        if (lost >= 0.8D) return CRITICAL;
        if (lost >= 0.6D) return HEAVY;
        if (lost >= 0.4D) return MEDIUM;
        if (lost >= 0.2D) return LIGHT;
        return NONE;
    }
}
