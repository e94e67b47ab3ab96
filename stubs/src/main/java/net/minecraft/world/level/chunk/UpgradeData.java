// Stand-in for the game's class (see README: stubs/): pending old-format fixes of a chunk (always empty here).
package net.minecraft.world.level.chunk;

public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }

    public boolean isEmpty() {
        return true;
    }
}
