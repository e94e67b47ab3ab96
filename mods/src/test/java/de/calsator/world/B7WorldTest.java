package de.calsator.world;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.bus.EventBus;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.registries.RegisterEvent;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The host shows no registry; so the mod is built on its own bus, and the registration fired as the host fires it. */
class B7WorldTest {

    private static final EventBus BUS = new EventBus(B7World.OWNER);

    @BeforeAll
    static void registrieren() {
        new B7World(BUS);
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.CREATIVE_MODE_TAB))
            BUS.post(new RegisterEvent(registry.key(), registry));
    }

    private static Identifier id(String pfad) {
        return Identifier.fromNamespaceAndPath(B7World.OWNER, pfad);
    }

    @Test
    void dekoFreizeitUndSchilderErreichenDieRegister() {
        for (String block : List.of("old_wardrobe", "swing_seat", "billboard"))
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)) && BuiltInRegistries.ITEM.containsKey(id(block)), block);
        ResourceKey<CreativeModeTab> deko = ResourceKey.create(BuiltInRegistries.CREATIVE_MODE_TAB.key(), id("deko"));
        BuildCreativeModeTabContentsEvent inhalt =
                new BuildCreativeModeTabContentsEvent(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(deko), deko);
        BUS.post(inhalt);
        assertTrue(!inhalt.getEntries().isEmpty());
    }

    @Test
    void alteHorrorIdsZeigenAufIhreErsatzbloecke() {
        for (String[] alt : HorrorStandIns.MAP) {
            Identifier ersatz = Identifier.parse(alt[1]);
            Identifier entfernt = Identifier.fromNamespaceAndPath("horror_element_mod", alt[0]);
            // The stand-in must exist: a missing id would find the default (air) under both names.
            assertTrue(BuiltInRegistries.BLOCK.containsKey(ersatz) && BuiltInRegistries.ITEM.containsKey(ersatz), alt[1]);
            assertSame(BuiltInRegistries.BLOCK.getValue(ersatz), BuiltInRegistries.BLOCK.getValue(entfernt), alt[0]);
            assertSame(BuiltInRegistries.ITEM.getValue(ersatz), BuiltInRegistries.ITEM.getValue(entfernt), alt[0]);
        }
    }
}
