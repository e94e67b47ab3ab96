// Stand-in for Mojang's DataFixerUpper serialization (not served by any registry; see README: stubs/): collects the
// elements of a list-shaped value while encoding; build(prefix) merges them into the prefix.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public interface ListBuilder<T> {
    DynamicOps<T> ops();

    DataResult<T> build(T prefix);

    ListBuilder<T> add(T value);

    ListBuilder<T> add(DataResult<T> value);

    ListBuilder<T> withErrorsFrom(DataResult<?> result);

    ListBuilder<T> mapError(UnaryOperator<String> onError);

    /** The plain builder: keeps the elements in order and the first error, then merges through the ops. */
    final class Builder<T> implements ListBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<T> elements = new ArrayList<>();
        private DataResult<?> failure;
        private Lifecycle lifecycle = Lifecycle.stable();
        private UnaryOperator<String> errorMapper = UnaryOperator.identity();

        public Builder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public ListBuilder<T> add(T value) {
            elements.add(value);
            return this;
        }

        @Override
        public ListBuilder<T> add(DataResult<T> value) {
            lifecycle = lifecycle.add(value.lifecycle());
            value.result().ifPresentOrElse(elements::add, () -> withErrorsFrom(value));
            return this;
        }

        @Override
        public ListBuilder<T> withErrorsFrom(DataResult<?> result) {
            // Only the first error is kept; DataFixerUpper's builder joins the messages of every
            // failed element.
            if (failure == null && result.isError()) {
                failure = result;
            }
            return this;
        }

        @Override
        public ListBuilder<T> mapError(UnaryOperator<String> onError) {
            UnaryOperator<String> previous = errorMapper;
            // Here the mapper is applied at build time to whatever error was kept, even one added
            // later; DataFixerUpper's mapError changes only an error that is already present.
            errorMapper = message -> onError.apply(previous.apply(message));
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // Elements and errors stay after build here, so a second build repeats them;
            // DataFixerUpper's build starts the builder afresh.
            if (failure != null) {
                String message = errorMapper.apply(failure.error().orElseThrow().message());
                return DataResult.error(() -> message, lifecycle);
            }
            DataResult<T> merged = prefix == null || prefix.equals(ops.empty())
                    ? DataResult.success(ops.createList(elements.stream()))
                    : ops.mergeToList(prefix, elements);
            return merged.setLifecycle(lifecycle.add(merged.lifecycle()));
        }
    }
}
