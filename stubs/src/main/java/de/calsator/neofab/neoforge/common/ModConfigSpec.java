// Stand-in for the mod loader (see README: stubs/): a mod's config values with their defaults.
// The file format is plain "path.key = value" lines ('#' starts a comment); a missing file or key
// keeps the default, an unreadable or out-of-range value too.
package de.calsator.neofab.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Sets every value from the file where it has one, else to its default; the values then read. */
    public void load(Path file) {
        Map<String, String> lines = new HashMap<>();
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    String text = line.strip();
                    int equals = text.indexOf('=');
                    if (text.isEmpty() || text.startsWith("#") || equals < 0) continue;
                    lines.put(text.substring(0, equals).strip(), text.substring(equals + 1).strip());
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        for (ConfigValue<?> value : values) value.load(lines.get(value.path()));
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Predicate<Object> valid;
        private volatile T value;
        private volatile boolean loaded;

        ConfigValue(String path, T defaultValue, Function<String, T> parser, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.valid = valid;
        }

        void load(String text) {
            T read = null;
            if (text != null) {
                try {
                    read = parser.apply(text);
                } catch (RuntimeException unreadable) {
                    read = null;
                }
            }
            value = read != null && valid.test(read) ? read : defaultValue;
            loaded = true;
        }

        public String path() {
            return path;
        }

        /** Throws IllegalStateException until the owning config is loaded. */
        public T get() {
            if (!loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            return value;
        }

    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, text -> switch (text.toLowerCase(java.util.Locale.ROOT)) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                default -> null;
            }, any -> true);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, Integer::valueOf, any -> (Integer) any >= min && (Integer) any <= max);
        }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        /** A comment is only written into config files, which this stand-in reads but never writes. */
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            section.addAll(Arrays.asList(name.split("\\.")));
            return this;
        }

        public Builder pop() {
            section.removeLast();
            return this;
        }

        private String path(String key) {
            return section.isEmpty() ? key : String.join(".", section) + "." + key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, min, max));
        }

        /** A list of strings, written in the file as comma-separated items. */
        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue, Predicate<Object> elementValid) {
            // The items always come out as stripped strings, whatever T is, so elementValid only
            // ever sees strings, unlike NeoForge, which reads a TOML array whose items keep their
            // own types.
            @SuppressWarnings("unchecked")
            Function<String, List<? extends T>> parser = text -> text.isBlank() ? List.of()
                    : (List<? extends T>) Arrays.stream(text.split(",")).map(String::strip).toList();
            return add(new ConfigValue<>(path(key), List.copyOf(defaultValue), parser,
                    any -> ((List<?>) any).stream().allMatch(elementValid)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }
}
