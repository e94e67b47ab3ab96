/*
 * load and corridorNetwork each read the file again and parse one key. Both accept on/true and
 * off/false in any case and with surrounding spaces, and throw IllegalArgumentException for
 * anything else. register then runs the given hookups in order, or none at all.
 */
package com.ixnovik.roadnetwork;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads the generation settings from {@code config/b7_roads.properties}:
 * {@code generation=on|off} (default off) and {@code corridor_network=true|false} (default true).
 * A missing file means the defaults; an unreadable file or an unknown value throws.
 */
final class RoadGenerationMode {
    static final String GENERATION_KEY = "generation";
    static final String CORRIDOR_NETWORK_KEY = "corridor_network";

    private RoadGenerationMode() {
    }

    static boolean load(Path file) throws IOException {
        // A value written as " ON " is trimmed and lowered to on and gives true, while yes throws.
        String value = read(file).getProperty(GENERATION_KEY, "off").trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "on", "true" -> true;
            case "off", "false" -> false;
            default -> throw new IllegalArgumentException("b7_roads generation must be on or off, not " + value);
        };
    }

    static boolean corridorNetwork(Path file) throws IOException {
        // This has the same parsing as load with the opposite default, so a file without this key
        // still gives true.
        String value = read(file).getProperty(CORRIDOR_NETWORK_KEY, "true").trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "true", "on" -> true;
            case "false", "off" -> false;
            default -> throw new IllegalArgumentException("b7_roads corridor_network must be true or false, not " + value);
        };
    }

    /**
     * Runs the binding and listener hookups only when generation is on; with generation off none of
     * them runs, so no chunk is ever written.
     */
    static void register(boolean enabled, Runnable... hookups) {
        if (!enabled) {
            return;
        }
        // Hookups run in argument order, and an exception from one stops the ones after it.
        for (Runnable hookup : hookups) {
            hookup.run();
        }
    }

    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        // A missing file leaves the Properties empty, so every getProperty call returns its
        // default.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        return properties;
    }
}
