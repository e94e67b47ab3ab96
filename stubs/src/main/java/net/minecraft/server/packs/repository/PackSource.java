// Stand-in for the game's interface (see README: stubs/): where a pack comes from (callers pass the constants on).
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = new PackSource() {
    };
    PackSource BUILT_IN = new PackSource() {
    };
}
