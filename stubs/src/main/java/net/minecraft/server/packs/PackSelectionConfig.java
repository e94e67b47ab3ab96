// Stand-in for the game's record (see README: stubs/): whether a pack is required, where it goes, whether it is fixed.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
