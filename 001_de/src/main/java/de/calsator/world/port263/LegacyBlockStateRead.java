/*
 * Accepts block states written with the current id/properties keys or the legacy Name/Properties
 * keys, and rewrites them to the current keys before decoding with the standard BlockState codec
 * or NbtUtils. Both paths reject an unregistered block. They also reject a state that carries both
 * forms of a key with different values, while identical duplicates pass. CODEC works with any
 * DynamicOps and encodes with the plain BlockState codec, so written states use only the current
 * form. readBlockState works on an NBT compound on a copy, checking every property name and value
 * against the block's state definition before reading.
 */
package de.calsator.world.port263;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Translates legacy vanilla block-state identifiers at the bridge boundary. */
public final class LegacyBlockStateRead {
  /**
   * Encoding is delegated unchanged; only the decoder tolerates legacy keys.
   */
  public static final Codec<BlockState> CODEC = Codec.of(
      BlockState.CODEC,
      new Decoder<>() {
        @Override
        public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
          // A bare string is treated as a block identifier and, once found in the registry, passed
          // to BlockState.CODEC as it is.
          Optional<String> direct = ops.getStringValue(input).result();
          if (direct.isPresent()) {
            String name = direct.get();
            Identifier id = Identifier.tryParse(name);
            return id != null && BuiltInRegistries.BLOCK.containsKey(id)
                ? BlockState.CODEC.decode(ops, input)
                : DataResult.error(() -> "Unknown block-state identifier: " + name);
          }
          // Input that is neither a string nor a map fails here with the error from getMap.
          return ops.getMap(input).flatMap(map -> {
            T id = map.get("id");
            T legacy = map.get("Name");
            // Both keys may be present if equal, for example id and Name both set to
            // minecraft:stone.
            if (id != null && legacy != null && !id.equals(legacy)) {
              return DataResult.error(() -> "Conflicting current/legacy block-state identifiers");
            }
            // id takes precedence; Name is used only when id is absent.
            T target = id == null ? legacy : id;
            if (target == null) {
              return DataResult.error(() -> "Block-state identifier missing (expected id or legacy Name)");
            }
            return ops.getStringValue(target).flatMap(rawName -> {
              Identifier parsed = Identifier.tryParse(rawName);
              if (parsed == null || !BuiltInRegistries.BLOCK.containsKey(parsed)) {
                return DataResult.error(() -> "Unknown block-state identifier: " + rawName);
              }
              // Name is removed and id set to the chosen value, so a Name-only map becomes an
              // id-keyed one.
              T converted = ops.set(ops.remove(input, "Name"), "id", target);
              // Accept legacy Properties as the current properties key.
              T props = map.get("properties");
              T legacyProps = map.get("Properties");
              // This check runs after the identifier check, so an unknown block is reported before
              // a properties conflict.
              if (props != null && legacyProps != null && !props.equals(legacyProps)) {
                return DataResult.error(() -> "Conflicting current/legacy state properties: " + rawName);
              }
              T wrappedProps = props != null ? props : legacyProps;
              // Properties is always dropped, and the chosen value is written back under the
              // current properties key.
              T canonical = ops.remove(converted, "Properties");
              if (wrappedProps != null) canonical = ops.set(canonical, "properties", wrappedProps);
              // Property names and values are left to BlockState.CODEC to validate on this path.
              return BlockState.CODEC.decode(ops, canonical);
            });
          });
        }
      });

  /** Decodes a direct NBT block state, converting legacy Name/Properties keys first. */
  public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
    // All rewriting happens on the copy, so the caller's tag keeps its legacy keys.
    var copy = tag.copy();
    Tag current = copy.get("id");
    Tag legacy = copy.get("Name");
    if (current != null && legacy != null && !current.equals(legacy)) {
      throw new IllegalArgumentException("Conflicting block-state id and Name: " + tag);
    }
    Tag name = current == null ? legacy : current;
    // A missing identifier and a non-string one fail the same way.
    if (!(name instanceof StringTag id)) {
      throw new IllegalArgumentException("Missing string block-state identifier: " + tag);
    }
    Identifier blockId = Identifier.tryParse(id.value());
    if (blockId == null) throw new IllegalArgumentException("Malformed block-state identifier: " + id.value());
    // The block is looked up through the given HolderGetter, not the built-in registry, so the
    // caller's block set decides what is known.
    var block = blocks.get(ResourceKey.create(Registries.BLOCK, blockId))
        .orElseThrow(() -> new IllegalArgumentException("Unknown block-state identifier: " + blockId))
        .value();
    Tag currentProperties = copy.get("properties");
    Tag legacyProperties = copy.get("Properties");
    if (currentProperties != null && legacyProperties != null
        && !currentProperties.equals(legacyProperties)) {
      throw new IllegalArgumentException("Conflicting block-state properties: " + blockId);
    }
    Tag properties = currentProperties == null ? legacyProperties : currentProperties;
    // Properties present in any form other than a compound throw.
    if (properties != null && !(properties instanceof CompoundTag)) {
      throw new IllegalArgumentException("Malformed block-state properties: " + blockId);
    }
    if (properties instanceof CompoundTag propertyTag) {
      // Every key must name a property of this block and its string value must parse for it; an
      // unknown key such as foo throws.
      for (String rawKey : propertyTag.keySet()) {
        var property = block.getStateDefinition().getProperty(rawKey);
        String rawValue = propertyTag.getString(rawKey)
            .orElseThrow(() -> new IllegalArgumentException(
                "Nonstrings block-state property: " + blockId + "/" + rawKey));
        if (property == null || property.getValue(rawValue).isEmpty()) {
          throw new IllegalArgumentException(
              "Unknown or invalid block-state property: " + blockId + "/"
                  + rawKey + "=" + rawValue);
        }
      }
    }
    // The tag is rewritten to the current keys before the NbtUtils read that follows.
    copy.remove("Name");
    copy.put("id", id);
    copy.remove("Properties");
    if (properties != null) copy.put("properties", properties);
    return NbtUtils.readBlockState(blocks, copy);
  }

  private LegacyBlockStateRead() {}
}
