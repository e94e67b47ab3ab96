// Stand-in for the mod loader (see README: stubs/): the loaded mods (filled by the host).
package de.calsator.neofab.fml;

import de.calsator.neofab.neoforgespi.language.IModFileInfo;
import de.calsator.neofab.neoforgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static volatile ModList current;

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final List<IModFileInfo> files;

    private ModList(List<ModContainer> containers, List<IModFileInfo> files) {
        // A repeated mod id quietly replaces the earlier container here, while FML stops loading
        // with an error on duplicate mod ids.
        for (ModContainer container : containers) this.containers.put(container.getModId(), container);
        this.files = List.copyOf(files);
    }

    /** Sets the loaded mods; the host calls this before it constructs any mod. */
    public static ModList of(List<ModContainer> containers, List<IModFileInfo> files) {
        current = new ModList(containers, files);
        return current;
    }

    public static ModList get() {
        return current;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }

    public IModFileInfo getModFileById(String modId) {
        ModContainer container = containers.get(modId);
        return container == null ? null : container.getModInfo().getOwningFile();
    }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>();
        for (ModContainer container : containers.values()) mods.add(container.getModInfo());
        return mods;
    }
}
