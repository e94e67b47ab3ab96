// Stand-in for the game's class (see README: stubs/): codecs for sets of registry entries: one id, a list of ids,
// a "#tag", or inline elements (read through the registry lookup of RegistryOps).
package net.minecraft.core.registries.codec;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    public static <E> Codec<HolderSet<E>> holderSet(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                Optional<HolderGetter<E>> getter = ops instanceof RegistryOps<T> registryOps
                        ? registryOps.getter(registryKey) : Optional.empty();
                DataResult<String> text = ops.getStringValue(input);
                if (text.isSuccess()) {
                    String value = text.getOrThrow();
                    if (value.startsWith("#")) {
                        if (getter.isEmpty()) {
                            return DataResult.error(() -> "No registry lookup for tag " + value);
                        }
                        return Identifier.read(value.substring(1)).flatMap(id -> getter.get()
                                .get(TagKey.create(registryKey, id))
                                .<DataResult<HolderSet<E>>>map(DataResult::success)
                                .orElseGet(() -> DataResult.error(() -> "Missing tag " + value)))
                                .map(set -> Pair.of(set, ops.empty()));
                    }
                    return element(ops, input, getter).map(holder -> Pair.of(HolderSet.direct(List.of(holder)), ops.empty()));
                }
                // Here one list may mix ids with inline elements, while the game's holder set
                // codec rejects a list that mixes registry references with direct holders.
                return ops.getStream(input).flatMap(stream -> {
                    List<Holder<E>> holders = new ArrayList<>();
                    for (T entry : (Iterable<T>) stream::iterator) {
                        DataResult<Holder<E>> holder = element(ops, entry, getter);
                        if (holder.isError()) {
                            return DataResult.error(() -> "Bad entry " + entry);
                        }
                        holders.add(holder.getOrThrow());
                    }
                    return DataResult.success(Pair.of((HolderSet<E>) HolderSet.direct(holders), ops.empty()));
                });
            }

            private <T> DataResult<Holder<E>> element(DynamicOps<T> ops, T input, Optional<HolderGetter<E>> getter) {
                DataResult<String> text = ops.getStringValue(input);
                if (text.isSuccess()) {
                    if (getter.isEmpty()) {
                        return DataResult.error(() -> "No registry lookup for " + text.getOrThrow());
                    }
                    return Identifier.read(text.getOrThrow()).flatMap(id -> getter.get()
                            .get(ResourceKey.create(registryKey, id))
                            .<DataResult<Holder<E>>>map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Missing element " + id)));
                }
                if (elementCodec == null) {
                    return DataResult.error(() -> "Inline elements are not allowed here: " + input);
                }
                return elementCodec.parse(ops, input).map(Holder::direct);
            }

            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = input.unwrapKey();
                if (tag.isPresent()) {
                    return ops.mergeToPrimitive(prefix, ops.createString("#" + tag.get().location()));
                }
                // This stub always writes a list, even for a set of one element; the game's codec
                // writes such a set as the bare element, unless it was built to force a list.
                List<T> entries = new ArrayList<>();
                for (Holder<E> holder : input) {
                    Optional<ResourceKey<E>> key = holder.unwrapKey();
                    if (key.isPresent()) {
                        entries.add(ops.createString(key.get().identifier().toString()));
                    } else if (elementCodec != null) {
                        DataResult<T> inline = elementCodec.encodeStart(ops, holder.value());
                        if (inline.isError()) {
                            return inline;
                        }
                        entries.add(inline.getOrThrow());
                    } else {
                        return DataResult.error(() -> "Cannot encode an unregistered element");
                    }
                }
                return ops.mergeToPrimitive(prefix, ops.createList(entries.stream()));
            }
        };
    }
}
