// Stand-in for the game's class (see README: stubs/): the vanilla potion kinds the callers name.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public final class Potions {
    /**
     * A direct holder that is in no registry; the game's potions are registered references.
     */
    public static final Holder<Potion> WATER = Holder.direct(new Potion("water"));

    private Potions() {
    }
}
