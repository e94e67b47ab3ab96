/*
 * Mod entry point: the constructor passes the event bus to the deco, leisure and sign registration
 * classes and sets up the city server events. It then builds block and item registers under the
 * horror namespace. No entries are added to them, but each pair from HorrorStandIns.MAP is added
 * as an alias so that the old ID resolves to a replacement ID.
 */
package de.calsator.world;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.deko.DtcDeko;
import com.ixnovik.cities.leisure.DtcLeisure;
import com.ixnovik.cities.signs.DtcSigns;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

@Mod(B7World.OWNER)
public final class B7World {
    public static final String OWNER = "b7_cities";
    private static final String HORROR = "horror_element_mod";

    public B7World(IEventBus bus) {
        DtcDeko.register(bus);
        DtcLeisure.register(bus);
        DtcSigns.register(bus);
        DtcCities.registerServerEvents();
        var blocks = DeferredRegister.create(Registries.BLOCK, HORROR);
        var items = DeferredRegister.create(Registries.ITEM, HORROR);
        // Alias each removed horror_element_mod id to its stand-in block and item.
        for (String[] mapping : HorrorStandIns.MAP) {
            // mapping[0] is a bare path that gets the horror namespace, e.g. "x" becomes
            // "horror_element_mod:x", while mapping[1] is parsed as a complete ID.
            Identifier removed = Identifier.fromNamespaceAndPath(HORROR, mapping[0]);
            Identifier replacement = Identifier.parse(mapping[1]);
            blocks.addAlias(removed, replacement);
            items.addAlias(removed, replacement);
        }
        // Registration comes after the loop, so every alias is already on both registers when they
        // are attached to the bus.
        blocks.register(bus);
        items.register(bus);
    }
}
