// Stand-in for the game's interface (see README: stubs/): where a pack comes from.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> true;
    PackSource BUILT_IN = () -> true;

    boolean shouldAddAutomatically();
}
