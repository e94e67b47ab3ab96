/*
 * Drives the Gemeinschaft mod through posted game events on the shared server and checks claims,
 * break speed and monster-free zones. starten builds and registers the mod once, then calls
 * Daten.schliessen so the tests begin with empty data. aufraeumen clears the data again and calls
 * Schutz.neulingeAufraeumen. The tests use coordinates far apart (30000, 40000, 41000), so their
 * areas do not overlap.
 */
package de.calsator.gemeinschaft;

import static de.quavero.settlements.runtime.GameplayHandlersJobTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.quavero.settlements.runtime.GameplayHandlersJobTest;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: the game events of Ereignisse, on the one server of this JVM (its start has passed: claims live in memory). */
class GemeinschaftEreignisseJobTest {

    /**
     * Set once in starten and shared by both tests.
     */
    private static MinecraftServer server;

    @BeforeAll
    static void starten() throws Exception { // constructed and registered as the host does (blocks, then items)
        server = GameplayHandlersJobTest.start();
        IEventBus bus = BusBuilder.builder().build();
        new Gemeinschaft(bus, new ModContainer(Gemeinschaft.ID, "1.0.0", Map.of(), null, bus));
        bus.post(new RegisterEvent(BuiltInRegistries.BLOCK.key(), BuiltInRegistries.BLOCK));
        bus.post(new RegisterEvent(BuiltInRegistries.ITEM.key(), BuiltInRegistries.ITEM));
        // Cleared after registration so the tests start with no stored claims or players.
        Daten.schliessen();
    }

    @AfterAll
    static void aufraeumen() { // no claim, rule or safe zone of this test may reach the other tests
        Daten.schliessen();
        Schutz.neulingeAufraeumen(Long.MAX_VALUE);
    }

    /**
     * Posts a break speed event for stone with an original speed of 2. Returns the new speed set
     * by the handlers, or -1 if a handler cancelled the break.
     */
    private static float tempo(ServerPlayer spieler, BlockPos pos) {
        var e = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(spieler, Blocks.STONE.defaultBlockState(), 2F, pos));
        return e.isCanceled() ? -1 : e.getNewSpeed();
    }

    @Test
    void einAnspruchBremstFremdeInSeinerFlaecheUndVerfaelltOhneSeinenBlock() {
        BlockPos block = new BlockPos(30000, 64, 30000);
        ServerPlayer besitzer = player("Anna", 30000.5, 64, 30000.5), fremder = player("Bodo", 30010.5, 64, 30000.5);
        var vorher = BlockSnapshot.create(server.overworld().dimension(), server.overworld(), block);
        // The claim block is placed first, then a place event is posted with the snapshot taken
        // before it. The owner's placement must not be cancelled.
        server.overworld().setBlock(block, Gemeinschaft.ANSPRUCH.get().defaultBlockState(), 3);
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(vorher, vorher.getState(), besitzer)).isCanceled());
        // Size 41 reaches 20 blocks each way; with the owner online strangers break at a quarter of the speed.
        assertEquals(0.5F, tempo(fremder, block.offset(20, 0, -20)));
        fremder.setGameMode(GameType.CREATIVE);
        assertEquals(2F, tempo(fremder, block.offset(20, 0, -20)), "creative players are not slowed");
        fremder.setGameMode(GameType.SURVIVAL);
        // Offset 21 is one block past the claim's reach of 20, so the stranger keeps full speed 2.
        assertEquals(2F, tempo(fremder, block.offset(21, 0, 0)));
        // The owner is never slowed inside their own claim.
        assertEquals(2F, tempo(besitzer, block.offset(5, 0, 5)));
        Regeln.setzen("landClaimOnlineDurabilityModifier", 0);
        // tempo turns the cancelled event into -1.
        assertEquals(-1F, tempo(fremder, block), "0 makes the blocks unbreakable");
        // With the claim block gone, the next cleanup may drop the claim.
        server.overworld().setBlock(block, Blocks.AIR.defaultBlockState(), 3);
        while (server.getTickCount() % 40 != 0) server.tickServer(() -> true); // the cleanup runs every 40 ticks
        // Once the loop stops on a tick count divisible by 40, the posted tick event runs the
        // cleanup, which removes the claim whose block is gone.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        assertTrue(Daten.inhalt().ansprueche.isEmpty());
    }

    @Test
    void anmeldenUndWiederbelebenGebenNeulingenEineMonsterfreieZone() {
        ServerPlayer neu = player("Cleo", 40000.5, 64, 40000.5);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(neu));
        // Logging in stores the player under its UUID string, together with its name.
        assertEquals("Cleo", Daten.inhalt().spieler.get(neu.getStringUUID()).name);
        // The core mod starts players at level 1, within playerSafeZoneLevel 5: no monsters within 24 blocks.
        assertTrue(Schutz.spawnVerboten(server, "minecraft:overworld", 40024, 64, 40024, Mc.tick(server)));
        // Moves the player 1000 blocks east, well outside the 24-block zone around the login
        // position.
        neu.setPos(41000.5, 64, 40000.5);
        // A respawn posted with true sets no zone at the new position, while a respawn posted with
        // false does.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(neu, true));
        assertFalse(Schutz.spawnVerboten(server, "minecraft:overworld", 41000, 64, 40000, Mc.tick(server)), "from the End");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(neu, false));
        assertTrue(Schutz.spawnVerboten(server, "minecraft:overworld", 41000, 64, 40000, Mc.tick(server)));
    }
}
