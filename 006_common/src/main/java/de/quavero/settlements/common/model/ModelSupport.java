/*
 * Static helpers the model records call from their constructors to normalise input. Null strings,
 * lists, sets and maps become empty values. Non-null collections are copied into unmodifiable
 * forms, so later changes to the caller's collection do not reach the record. requireFinite is the
 * shared check for double fields.
 */
package de.quavero.settlements.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Shared normalisation for the model records: nulls become empty, collections become immutable copies. */
final class ModelSupport {
    private ModelSupport() {
    }

    static String text(String value) {
        return value == null ? "" : value;
    }

    /** Keeps order and null elements (validators report those); a null list becomes empty. */
    static <T> List<T> list(List<T> values) {
        // Copies before wrapping because List.of and List.copyOf throw on the null elements this
        // method keeps.
        return values == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(values));
    }

    /** Sorted copy, duplicates kept; a null list becomes empty. */
    static List<String> sortedStrings(List<String> values) {
        // Stream.toList returns an unmodifiable list.
        return values == null ? List.of() : values.stream().sorted().toList();
    }

    static <E extends Enum<E>> Set<E> enumSet(Set<E> values, Class<E> type) {
        // The EnumSet copy iterates in enum declaration order, whatever the order of the input
        // set.
        EnumSet<E> copy = EnumSet.noneOf(type);
        if (values != null) {
            copy.addAll(values);
        }
        return Collections.unmodifiableSet(copy);
    }

    static Map<String, String> sortedMap(Map<String, String> values) {
        // The TreeMap copy sorts entries by key, so iteration order is stable.
        return values == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(values));
    }

    static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }
}
