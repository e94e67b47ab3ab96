/*
 * Mod entry point that the loader constructs with the mod event bus and container. The constructor
 * registers the client config and passes the bus to three registration helpers.
 */
package de.quavero.dtc.biomes;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.config.ModConfig;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

@Mod(DtcBiomes.MOD_ID)
public final class DtcBiomes
{
    /**
     * This is also the namespace for every key, tag and registry entry built in the mod's other
     * classes.
     */
    public static final String MOD_ID = "b7_biomes";

    /**
     * The config is registered as CLIENT type, so DtcBiomesClientConfig.SPEC governs the
     * client-side config file.
     */
    public DtcBiomes(final IEventBus modBus, final ModContainer container)
    {
        container.registerConfig(ModConfig.Type.CLIENT, DtcBiomesClientConfig.SPEC);
        DtcBiomeRegistries.register(modBus);
        DtcStumpRegistries.register(modBus);
        DtcRiverGroundAttachments.register(modBus);
    }
}
