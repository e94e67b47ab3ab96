// Stand-in for Mojang's DataFixerUpper serialization (not served by any registry; see README: stubs/): collects the
// fields of a map-shaped value while encoding; build(prefix) merges them into the prefix.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    RecordBuilder<T> setLifecycle(Lifecycle lifecycle);

    RecordBuilder<T> mapError(UnaryOperator<String> onError);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    /** The plain builder: keeps the entries in order and the first error, then merges through the ops. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private DataResult<?> failure;
        private Lifecycle lifecycle = Lifecycle.stable();
        private UnaryOperator<String> errorMapper = UnaryOperator.identity();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            return add(DataResult.success(key), value);
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            lifecycle = lifecycle.add(key.lifecycle()).add(value.lifecycle());
            if (key.isSuccess() && value.isSuccess()) {
                entries.add(Pair.of(key.getOrThrow(), value.getOrThrow()));
            } else {
                // When both key and value fail, only the key's error is kept; DataFixerUpper
                // combines both messages, as it does for every error added.
                withErrorsFrom(key.isSuccess() ? value : key);
            }
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            if (failure == null && result.isError()) {
                failure = result;
            }
            return this;
        }

        @Override
        public RecordBuilder<T> setLifecycle(Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        @Override
        public RecordBuilder<T> mapError(UnaryOperator<String> onError) {
            UnaryOperator<String> previous = errorMapper;
            // Here the mapper is applied at build time to whatever error was kept, even one added
            // later; DataFixerUpper's mapError changes only an error that is already present.
            errorMapper = message -> onError.apply(previous.apply(message));
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // Entries and errors stay after build here, so a second build repeats them;
            // DataFixerUpper's build starts the builder afresh.
            if (failure != null) {
                String message = errorMapper.apply(failure.error().orElseThrow().message());
                return DataResult.error(() -> message, lifecycle);
            }
            DataResult<T> merged = prefix == null || prefix.equals(ops.empty())
                    ? DataResult.success(ops.createMap(entries.stream()))
                    : ops.mergeToMap(prefix, MapLike.forMap(toMap(), ops));
            return merged.setLifecycle(lifecycle.add(merged.lifecycle()));
        }

        private java.util.Map<T, T> toMap() {
            java.util.Map<T, T> map = new java.util.LinkedHashMap<>();
            entries.forEach(entry -> map.put(entry.getFirst(), entry.getSecond()));
            return map;
        }
    }
}
