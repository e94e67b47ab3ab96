// Stand-in for the game's interface (see README: stubs/): a read-only map of item components by type.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public interface DataComponentMap {
    DataComponentMap EMPTY = new Simple(Map.of());

    /** Saved components as a map of component id to its own encoding; transient ones are left out. */
    Codec<DataComponentMap> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<Pair<DataComponentMap, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Builder builder = builder();
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                    DataResult<String> key = ops.getStringValue(entry.getFirst());
                    Identifier id = key.result().map(Identifier::tryParse).orElse(null);
                    DataComponentType<Object> type = id == null ? null
                            : (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null || type.codec() == null) {
                        return DataResult.error(() -> "Unknown or transient component " + entry.getFirst());
                    }
                    DataResult<Object> value = type.codec().parse(ops, entry.getSecond());
                    // Swaps the value codec's error for a short message and keeps no partial
                    // result, where the game's map codec passes the inner error text on.
                    if (value.isError()) {
                        return DataResult.error(() -> "Bad component " + id);
                    }
                    builder.set(type, value.getOrThrow());
                }
                return DataResult.success(Pair.of(builder.build(), ops.empty()));
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(DataComponentMap input, DynamicOps<T> ops, T prefix) {
            Map<T, T> encoded = new LinkedHashMap<>();
            for (DataComponentType<?> type : input.keySet()) {
                DataComponentType<Object> typed = (DataComponentType<Object>) type;
                if (typed.codec() == null) {
                    continue;
                }
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) {
                    return DataResult.error(() -> "Unregistered component " + type);
                }
                DataResult<T> value = typed.codec().encodeStart(ops, input.get(typed));
                if (value.isError()) {
                    return DataResult.error(() -> "Cannot encode component " + id);
                }
                encoded.put(ops.createString(id.toString()), value.getOrThrow());
            }
            return ops.mergeToMap(prefix, encoded);
        }
    };

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    static Builder builder() {
        return new Builder();
    }

    final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
            return this;
        }

        public DataComponentMap build() {
            return new Simple(new LinkedHashMap<>(values));
        }
    }

    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) map.get(type);
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return java.util.Collections.unmodifiableSet(map.keySet());
        }
    }
}
