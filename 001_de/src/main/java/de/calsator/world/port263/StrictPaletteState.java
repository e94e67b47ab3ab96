package de.calsator.world.port263;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;

/** Validates one authored palette state's current identifier and properties. */
public final class StrictPaletteState {
  /** Validates the state, then returns its id or legacy Name string. */
  public static String name(CompoundTag value) {
    // Called only for its checks. It throws on a bad id, Name or properties, and the result is
    // discarded.
    LegacyBlockStateRead.readBlockState(BuiltInRegistries.BLOCK, value);
    return value.getString("id").or(() -> value.getString("Name")).orElseThrow(
        () -> new IllegalArgumentException("Structure palette has no string block identifier"));
  }

  /** Validates the state, then returns its properties or legacy Properties compound, if present. */
  public static Optional<CompoundTag> properties(CompoundTag value) {
    // Validates the whole state first. Properties wins over legacy Properties, and the two were
    // already required to match.
    name(value);
    return value.getCompound("properties").or(() -> value.getCompound("Properties"));
  }

  private StrictPaletteState() {}
}
