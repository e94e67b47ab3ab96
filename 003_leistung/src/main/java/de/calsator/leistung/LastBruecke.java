package de.calsator.leistung;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.Util;

/**
 * BRUECKE zur Laufzeit: bündelt die Zugriffe auf Klassen von Spiel und Lader an einer Stelle.
 */
final class LastBruecke {

    private LastBruecke() {
    }

    static boolean klient() {
        return de.calsator.neofab.fml.loading.FMLEnvironment.getDist().isClient();
    }

    static net.minecraft.server.MinecraftServer server() {
        return de.calsator.neofab.neoforge.server.ServerLifecycleHooks.getCurrentServer();
    }

    /** Der gemeinsame Hintergrund-Pool des Spiels. */
    static Object hintergrundPool() {
        // Typed as Object so callers need no game types.
        return Util.backgroundExecutor().service();
    }

    /** Der Konfigurationsordner (config). */
    static java.nio.file.Path konfigOrdner() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir();
    }

    // ---- NBT lesen und schreiben ----

    static CompoundTag nbtLesen(java.nio.file.Path pfad) throws java.io.IOException {
        // unlimitedHeap() places no size limit on the read, so a very large file is loaded in
        // full.
        return NbtIo.readCompressed(pfad, NbtAccounter.unlimitedHeap());
    }

    static void nbtSchreiben(CompoundTag tag, java.nio.file.Path pfad) throws java.io.IOException {
        NbtIo.writeCompressed(tag, pfad);
    }

    /** Unkomprimiert in eine Datenausgabe schreiben. */
    static void nbtRoh(CompoundTag tag, java.io.DataOutput ausgabe) throws java.io.IOException {
        NbtIo.write(tag, ausgabe);
    }

    /** Unkomprimiert aus einem Bytefeld lesen. */
    static CompoundTag nbtAusBytes(byte[] klotz) throws java.io.IOException {
        // Counterpart to nbtRoh: it expects uncompressed bytes, not the compressed form from
        // nbtSchreiben.
        return NbtIo.read(
                new java.io.DataInputStream(new java.io.ByteArrayInputStream(klotz)),
                NbtAccounter.unlimitedHeap());
    }

    /** Feste Datenversion. */
    static int datenversion() {
        // The same fixed number is returned whatever the running game version is.
        return 5023;
    }

    /** Baut eine Kennung aus Namensraum und Pfad. */
    static Object kennung(String namespace, String pfad) {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(namespace, pfad);
    }

    /** Liest den Kopflampen-Wert (nbt `b7_kopflampe`; 0 = keiner). */
    static int lampe(net.minecraft.world.item.ItemStack helm) {
        net.minecraft.world.item.component.CustomData daten = helm
                .get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // A helmet without custom data, or without the key, reads as 0.
        return daten == null ? 0 : daten.copyTag().getIntOr("b7_kopflampe", 0);
    }

    /** Setzt den Kopflampen-Wert (nbt `b7_kopflampe`); 0 oder weniger entfernt ihn. */
    static void lampe(net.minecraft.world.item.ItemStack helm, int wert) {
        net.minecraft.world.item.component.CustomData.update(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA, helm,
                tag -> {
                    // Values of 0 or below remove the key rather than storing it. The getter then
                    // reads 0 again, so "0 = none" stays consistent.
                    if (wert > 0) {
                        tag.putInt("b7_kopflampe", wert);
                    } else {
                        tag.remove("b7_kopflampe");
                    }
                });
    }
}
