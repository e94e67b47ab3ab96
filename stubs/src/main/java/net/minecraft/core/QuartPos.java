// Stand-in for the game's class (see README: stubs/): conversions between blocks, quarts (4 blocks) and sections.
package net.minecraft.core;

public final class QuartPos {
    public static final int BITS = 2;
    public static final int MASK = 3;
    private static final int SECTION_TO_QUARTS_BITS = 2;

    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> BITS;
    }

    public static int quartLocal(int quart) {
        return quart & MASK;
    }

    public static int toBlock(int quart) {
        return quart << BITS;
    }

    public static int fromSection(int section) {
        return section << SECTION_TO_QUARTS_BITS;
    }

    public static int toSection(int quart) {
        return quart >> SECTION_TO_QUARTS_BITS;
    }
}
