// Stand-in for Mojang's DataFixerUpper serialization (not served by any registry; see README: stubs/): the outcome of
// decoding or encoding, either a value or an error message (optionally with a partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    /**
     * In this stub, a success made without a lifecycle is stable. In DataFixerUpper, such a
     * success is experimental, so lifecycles that are later combined with add can come out
     * differently here.
     */
    static <R> DataResult<R> success(R result) {
        return new Success<>(result, Lifecycle.stable());
    }

    static <R> DataResult<R> success(R result, Lifecycle lifecycle) {
        return new Success<>(result, lifecycle);
    }

    /**
     * As with success, an error made without a lifecycle is stable in this stub, while
     * DataFixerUpper marks it experimental.
     */
    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty(), Lifecycle.stable());
    }

    static <R> DataResult<R> error(Supplier<String> message, Lifecycle lifecycle) {
        return new Error<>(message, Optional.empty(), lifecycle);
    }

    static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new Error<>(message, Optional.of(partialResult), Lifecycle.stable());
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Lifecycle lifecycle();

    Optional<R> resultOrPartial();

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> setLifecycle(Lifecycle lifecycle);

    <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E;

    default boolean isSuccess() {
        return this instanceof Success<R>;
    }

    default boolean isError() {
        return this instanceof Error<R>;
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    record Success<R>(R value, Lifecycle lifecycle) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.of(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public Optional<R> resultOrPartial() {
            return Optional.of(value);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value), lifecycle);
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            DataResult<T> next = function.apply(value);
            return next.setLifecycle(lifecycle.add(next.lifecycle()));
        }

        @Override
        public DataResult<R> setLifecycle(Lifecycle lifecycle) {
            return new Success<>(value, lifecycle);
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) {
            return value;
        }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue, Lifecycle lifecycle) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public Optional<R> resultOrPartial() {
            return partialValue;
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function), lifecycle);
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) {
                return new Error<>(messageSupplier, Optional.empty(), lifecycle);
            }
            DataResult<T> next = function.apply(partialValue.get());
            Supplier<String> joined = next.error()
                    .<Supplier<String>>map(error -> () -> message() + "; " + error.message())
                    .orElse(messageSupplier);
            return new Error<>(joined, next.resultOrPartial(), lifecycle.add(next.lifecycle()));
        }

        @Override
        public DataResult<R> setLifecycle(Lifecycle lifecycle) {
            return new Error<>(messageSupplier, partialValue, lifecycle);
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
            throw exceptionSupplier.apply(message());
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(value -> ": " + value).orElse("") + "]";
        }
    }
}
