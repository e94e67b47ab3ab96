package com.ixnovik.cities.leisure.client;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.event.AddPackFindersEvent;
import de.calsator.neofab.neoforgespi.language.IModFileInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The English pictures for the texted signs and the graffiti, offered as
 * a built-in client resource pack unless the language is German.
 */
public final class DtcLanguageArt {

    /** The pack id, as listed in the resource pack selection screen. */
    public static final String PACK_ID = "dtc_cities_en_art";

    /**
     * The leading slash makes the class resource lookup start at the classpath root, not at this
     * package.
     */
    private static final String ROOT = "/resourcepacks/dtc_cities_en/pack.mcmeta";
    /**
     * No leading slash, so it resolves below a content root or below the root of a jar file
     * system.
     */
    private static final String FOLDER = "resourcepacks/dtc_cities_en";
    private static final String MOD_ID = "b7_cities";

    /** Jar file systems opened for us, reused per file. */
    private static final Map<Path, FileSystem> OPENED = new HashMap<>();

    private static final Logger LOG =
            LoggerFactory.getLogger(MOD_ID + "/language_art");
    /**
     * Cached result of root(). It is set once and reused by every later pack reload.
     */
    private static Path root;
    /**
     * Once true, root() never searches again and returns null for the rest of the session.
     */
    private static boolean failed;

    private DtcLanguageArt() {}

    public static void init(IEventBus modEventBus) {
        Bruecke.addListener(modEventBus, DtcLanguageArt::findPacks,
                AddPackFindersEvent.class);
    }

    private static void findPacks(AddPackFindersEvent event) {
        // Only client resource packs get this pack. Data pack searches pass through.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        event.addRepositorySource(consumer -> {
            // The language is read each time the source is queried, not at registration.
            if (german()) return; // German keeps the base pictures
            Path path = root();
            if (path == null) return;             // logged further up
            Component title = Component.translatable("pack.b7_cities.language_art");
            PackLocationInfo info = new PackLocationInfo(PACK_ID, title,
                    PackSource.BUILT_IN, Optional.empty());
            Pack.Metadata meta = new Pack.Metadata(title, PackCompatibility.COMPATIBLE,
                    FeatureFlagSet.of(), List.of());
            // The last false leaves the pack movable in the list.
            consumer.accept(new Pack(info,
                    new PathPackResources.PathResourcesSupplier(path),
                    meta,
                    // required, on top of the other packs
                    new PackSelectionConfig(true, Pack.Position.TOP, false)));
        });
    }

    /** True for the German languages. */
    private static boolean german() {
        Minecraft mc = Minecraft.getInstance();
        // Options can still be null early in startup. A null code counts as not German, so the
        // pack is offered.
        String code = mc != null && mc.options != null ? mc.options.languageCode : null;
        // For example, de_de and de_ch match. nds_de is named alone because it lacks the de_
        // prefix.
        return code != null && (code.startsWith("de_") || code.equals("nds_de"));
    }

    /**
     * Where the pack sits.
     * <p>The folder is looked up among the content roots of the mod file
     * first, a jar being read as a file system; the class resource lookup
     * remains as a backup. A failure is logged once and not retried.
     */
    private static synchronized Path root() {
        if (root == null && !failed) {
            String fmlProblem;
            try {
                root = fromModFile();
                // The reason the first route missed is kept and logged only if the backup route
                // fails too.
                fmlProblem = root == null ? "pack folder not among the content roots of the mod file" : null;
            } catch (Exception | LinkageError e) {
                fmlProblem = e.toString();
            }
            if (root == null) {
                try {
                    root = fromClassResource();
                } catch (Exception | LinkageError e) {
                    // Set only when both routes fail. Root stays null, and the repository source
                    // then adds nothing.
                    failed = true; // the German ones stay
                    LOG.warn("English sign/graffiti pictures not available, "
                            + "the German ones stay (mod file: {}; class resource: {})",
                            fmlProblem, e.toString());
                }
            }
        }
        return root;
    }

    private static Path fromModFile() throws IOException {
        IModFileInfo info = ModList.get().getModFileById(MOD_ID);
        // Null when no mod file is loaded under MOD_ID.
        if (info == null) return null;
        // There can be several roots. The first one that holds pack.mcmeta wins, and roots without
        // it are skipped.
        for (Path content : info.getFile().getContents().getContentRoots()) {
            Path folder = Files.isDirectory(content)      // the folder run
                    ? content.resolve(FOLDER)
                    : jar(content).getPath(FOLDER);       // the built jar
            if (Files.isRegularFile(folder.resolve("pack.mcmeta"))) return folder;
        }
        return null;
    }

    private static FileSystem jar(Path file) throws IOException {
        FileSystem fs = OPENED.get(file);
        // A closed file system is replaced. Paths from it could no longer be read by the pack.
        if (fs == null || !fs.isOpen()) {
            // Never closed here, because the pack keeps reading through it.
            fs = FileSystems.newFileSystem(file);
            OPENED.put(file, fs);
        }
        return fs;
    }

    /** The folder one level above where pack.mcmeta was found. */
    private static Path fromClassResource() throws Exception {
        URL url = DtcLanguageArt.class.getResource(ROOT);
        if (url == null) throw new IllegalStateException(ROOT + " missing in the mod jar");
        URI uri = url.toURI();
        Path mcmeta;
        try {
            // For a jar URI this throws until a file system for that jar is open.
            mcmeta = Path.of(uri);
        } catch (FileSystemNotFoundException notOpen) {
            try {
                // If another caller opened it first, the exception is ignored and Path.of then
                // succeeds.
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // already opened elsewhere
            }
            mcmeta = Path.of(uri);
        }
        // The folder holding pack.mcmeta, which is the pack root.
        return mcmeta.getParent();
    }
}
