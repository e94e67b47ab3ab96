// Stand-in for the game's class (see README: stubs/): a named block/fluid state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.world.level.block.state.StateHolder;

/**
 * Properties compare by identity in this stub, since equals and hashCode are not overridden; in
 * the game, properties with the same name and value class, and for subclasses the same values, are
 * equal.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String name);

    public Value<T> value(T value) {
        return new Value<>(this, value);
    }

    public Value<T> value(StateHolder<?, ?> holder) {
        return new Value<>(this, holder.getValue(this));
    }

    public Stream<Value<T>> getAllValues() {
        return getPossibleValues().stream().map(this::value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz + ", values=" + getPossibleValues() + "}";
    }

    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        public String valueName() {
            return property.getName(value);
        }

        @Override
        public String toString() {
            return property.getName() + "=" + valueName();
        }
    }
}
