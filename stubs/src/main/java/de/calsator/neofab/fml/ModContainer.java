// Stand-in for the mod loader (see README: stubs/): one loaded mod and its bus; its configs are loaded on registration.
package de.calsator.neofab.fml;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.fml.loading.FMLPaths;
import de.calsator.neofab.neoforge.common.ModConfigSpec;
import de.calsator.neofab.neoforgespi.language.IModFileInfo;
import de.calsator.neofab.neoforgespi.language.IModInfo;

import java.util.Map;

public class ModContainer {
    private final Info info;
    private final IEventBus eventBus;

    public ModContainer(String modId, String version, Map<String, Object> properties, IModFileInfo file, IEventBus eventBus) {
        this.info = new Info(modId, version, Map.copyOf(properties), file);
        this.eventBus = eventBus;
    }

    private record Info(String getModId, String getVersion, Map<String, Object> getModProperties,
                        IModFileInfo getOwningFile) implements IModInfo {
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    /** Gives each value its default, then the value from FMLPaths.CONFIGDIR/fileName where that file sets one. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        // A client config is not loaded on a dedicated server: its values keep throwing there.
        if (type == ModConfig.Type.CLIENT && FMLEnvironment.getDist().isDedicatedServer()) return;
        // Every config type is read at once from the config folder here, server configs included;
        // NeoForge reads a server config per world when the server starts.
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
