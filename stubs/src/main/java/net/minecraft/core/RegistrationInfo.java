// Stand-in for the game's record (see README: stubs/): where a registry entry came from.
package net.minecraft.core;

import java.util.Optional;

/**
 * Holds the pack as a string and has no lifecycle, where the game's record holds a KnownPack and a
 * Lifecycle.
 */
public record RegistrationInfo(Optional<String> knownPackInfo) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Optional.empty());
}
