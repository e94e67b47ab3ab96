/*
 * Sets up the leisure mod's client side. init hooks three things onto the mod event bus: renderer
 * registration, sit key registration and the English art pack. It then routes game-bus key,
 * mouse-button and client-tick events to SitKeyHandler. It also installs a hook in RiderInput so
 * ride code can read the local player's key presses. init must be given the mod event bus before
 * the registration events it listens for are posted.
 */
package com.ixnovik.cities.leisure.client;

import com.ixnovik.cities.leisure.LeisureBlockEntities;
import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.client.render.GrillRenderer;
import com.ixnovik.cities.leisure.client.render.RideEntityRenderer;
import com.ixnovik.cities.leisure.ride.RiderInput;
import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.common.NeoForge;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.Identifier;

import org.slf4j.LoggerFactory;

/** Client wiring of the leisure mod (renderers, key mappings, input bridge). */
public final class DtcLeisureClient {

    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
            Identifier.fromNamespaceAndPath("b7_cities", "leisure"));

    /** Sit down on the aimed-at block; registered without a key conflict context. */
    public static final KeyMapping SIT_KEY;

    static {
        KeyConflictContext context = KeyConflictContext.IN_GAME;
        SIT_KEY = new KeyMapping(
                "key.b7_cities.sit", InputConstants.Type.KEYBOARD, 8, CATEGORY);
    }

    private DtcLeisureClient() {}

    public static void init(IEventBus modEventBus) {
        Bruecke.addListener(modEventBus, DtcLeisureClient::registerRenderers,
                EntityRenderersEvent.RegisterRenderers.class);
        Bruecke.addListener(modEventBus, DtcLeisureClient::registerKeys,
                RegisterKeyMappingsEvent.class);

        // the English pictures, a linkage problem here leaves the German ones
        try {
            // DtcLanguageArt only adds a pack-finder listener here; if its classes fail to link,
            // the error is logged and the game runs on without the English pack.
            DtcLanguageArt.init(modEventBus);
        } catch (LinkageError e) {
            LoggerFactory.getLogger("b7_cities/language_art")
                    .warn("English pictures disabled: {}", e.toString());
        }

        Bruecke.addListener(NeoForge.EVENT_BUS, SitKeyHandler::onKey, InputEvent.Key.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, SitKeyHandler::onMouse, InputEvent.MouseButton.Pre.class);
        // HIGHEST priority lets SitKeyHandler discard pending inventory and sit clicks before
        // lower-priority listeners of the same pre-tick event run.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGHEST, SitKeyHandler::onClientTick,
                ClientTickEvent.Pre.class);
        // The ride code gets key presses only for the local player; for any other entity, or when
        // no player exists, it gets null.
        RiderInput.clientInput = entity -> {
            LocalPlayer player = Minecraft.getInstance().player;
            return player != null && entity == player ? player.input.keyPresses : null;
        };
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Seat and slide ride entities get a renderer that draws nothing, while the other rides
        // use RideEntityRenderer.
        event.registerEntityRenderer(LeisureEntities.SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SLIDE_RIDE.get(), NoopRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SWING.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SEESAW.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.CAROUSEL.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SPRING_RIDER.get(), RideEntityRenderer::new);
        event.registerBlockEntityRenderer(LeisureBlockEntities.GRILL.get(), GrillRenderer::new);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        // The category is registered before the key, since SIT_KEY was built with CATEGORY.
        event.registerCategory(CATEGORY);
        event.register(SIT_KEY);
    }
}
