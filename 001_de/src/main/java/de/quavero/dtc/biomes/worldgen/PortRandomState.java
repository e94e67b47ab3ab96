/*
 * Keeps one climate sampler per RandomState instance, built with the uncached sampler context. The
 * cache is emptied when the server stops. Both methods are synchronized on the class, so they can
 * be called from several threads.
 */
package de.quavero.dtc.biomes.worldgen;

import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

@EventBusSubscriber(modid = "b7_biomes")
public final class PortRandomState {
    /**
     * Keyed by identity, so two distinct but equal states each get their own sampler.
     */
    private static final Map<RandomState, Climate.Sampler> CLIMATE = new IdentityHashMap<>();

    public static synchronized Climate.Sampler climate(RandomState random) {
        return CLIMATE.computeIfAbsent(random, state -> state.createClimateSampler(SamplerContext.EMPTY_UNCACHED));
    }

    @SubscribeEvent
    public static synchronized void stopped(ServerStoppedEvent ignored) {
        // Clearing here drops the samplers and states left from a server that has stopped.
        CLIMATE.clear();
    }
}
