/*
 * Runs the host as a child JVM on the tests' classpath, feeds console commands through stdin and
 * returns the merged output. laufBis builds the command line and sends the commands. It may then
 * poll the output file for a marker, and finally waits for exit and requires the stop line. main
 * answers register queries after the host has run, and antwort extracts one command's reply.
 */
package de.calsator.neofab.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Startet den Host als eigenes Programm (eigene JVM mit dem Klassenpfad der Tests): die Register der
 * Mods und der Spiel-Bus sind statisch, der Host läuft also nur einmal je Prozess. Spielordner und
 * Temp-Ordner (darin die Welt) liegen im übergebenen Ordner.
 */
public final class HostLauf {

    /** Systemeigenschaft mit Abfragen {@code register|id,...}; ist sie gesetzt, läuft der Host über {@link #main}. */
    public static final String ABFRAGE = "b7.abfrage";

    private HostLauf() {
    }

    /** Optionen mit {@code -D} gehen an die JVM, die übrigen (z. B. {@code --client}) an den Host. Gibt stdout und stderr zurück. */
    public static String lauf(Path ordner, List<String> optionen, String... befehle) throws Exception {
        return laufBis(ordner, optionen, null, befehle);
    }

    /** Wie {@link #lauf}, hält die Eingabe aber offen, bis die Ausgabe {@code warteAuf} enthält (für Arbeit in eigenen Threads). */
    public static String laufBis(Path ordner, List<String> optionen, String warteAuf, String... befehle) throws Exception {
        List<String> aufruf = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dneofab.gameDir=" + ordner, "-Djava.io.tmpdir=" + ordner,
                "-Dstdout.encoding=UTF-8", "-Dstderr.encoding=UTF-8", "-cp", System.getProperty("java.class.path")));
        // JVM options must come before the main class, so the -D options are added here and every
        // other option goes after the class name as a program argument.
        optionen.stream().filter(o -> o.startsWith("-D")).forEach(aufruf::add);
        // When a query property is among the options, this class's main starts instead of Host, so
        // the queries run after Host.main returns.
        aufruf.add(optionen.stream().anyMatch(o -> o.startsWith("-D" + ABFRAGE + "=")) ? HostLauf.class.getName() : Host.class.getName());
        optionen.stream().filter(o -> !o.startsWith("-D")).forEach(aufruf::add);
        Path ausgabe = ordner.resolve("ausgabe.txt");
        // stderr is merged into stdout and both go to ausgabe.txt in the folder, which text() can
        // read while the process is still running.
        Process host = new ProcessBuilder(aufruf).directory(ordner.toFile()).redirectErrorStream(true)
                .redirectOutput(ausgabe.toFile()).start();
        try (Writer eingabe = host.outputWriter(StandardCharsets.UTF_8)) {
            eingabe.write(String.join("\n", befehle) + "\n");
            eingabe.flush();
            long frist = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
            // Checks every 50 ms until the marker shows up in the re-read file, the process ends,
            // or one minute has passed.
            while (warteAuf != null && host.isAlive() && System.nanoTime() < frist && !text(ausgabe).contains(warteAuf)) {
                Thread.sleep(50);
            }
        }
        // After three minutes the host is killed; the assertion below still needs the stop line in
        // the file.
        if (!host.waitFor(3, TimeUnit.MINUTES)) host.destroyForcibly();
        String text = text(ausgabe);
        assertTrue(text.contains("[host] server stopped"), text);
        return text;
    }

    private static String text(Path datei) throws Exception {
        return new String(Files.readAllBytes(datei), StandardCharsets.UTF_8);
    }

    /**
     * Der Host mit anschließender Abfrage der Register, die er nicht zeigt: je Abfrage eine Zeile
     * {@code [abfrage] register|id = schlüssel}, der Schlüssel des Eintrags, den die id findet (Aliase aufgelöst).
     */
    public static void main(String[] args) throws Exception {
        Host.main(args);
        for (String abfrage : System.getProperty(ABFRAGE).split(",")) {
            String[] teil = abfrage.split("\\|");
            // The attachment types register is matched by its own key; any other name is looked up
            // in the registry of registries.
            Registry<?> register = teil[0].equals(NeoForgeRegistries.ATTACHMENT_TYPES.key().identifier().toString())
                    ? NeoForgeRegistries.ATTACHMENT_TYPES : BuiltInRegistries.REGISTRY.getValue(Identifier.parse(teil[0]));
            System.out.println("[abfrage] " + abfrage + " = " + schluessel(register, Identifier.parse(teil[1])));
        }
    }

    private static <T> Identifier schluessel(Registry<T> register, Identifier id) {
        T wert = register.getValue(id);
        // Looking up the entry and then asking for its key turns an alias id into the key the
        // entry is registered under; an unknown id gives null, which is printed as null.
        return wert == null ? null : register.getKey(wert);
    }

    /** Was der Host auf einen Befehl ausgibt: die Zeilen nach {@code > befehl} bis einschließlich {@code [host] result n}. */
    public static String antwort(String ausgabe, String befehl) {
        int anfang = ausgabe.indexOf("> " + befehl + "\n");
        assertTrue(anfang >= 0, befehl + " nicht gelaufen:\n" + ausgabe);
        // For befehl list the reply starts 7 characters after the match, past '> ', the command
        // and its newline. It ends before the newline that closes the first result line after it.
        int ende = ausgabe.indexOf("\n", ausgabe.indexOf("[host] result", anfang));
        return ausgabe.substring(anfang + befehl.length() + 3, ende);
    }
}
