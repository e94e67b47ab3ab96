/*
 * Green carpet and green wool item constants, each picked by DyeColor.GREEN from its dye-keyed
 * item family.
 */
package de.calsator.world.port262;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class PortItems {
    private PortItems() {}

    public static final Item GREEN_CARPET = Items.CARPET.pick(DyeColor.GREEN);
    public static final Item GREEN_WOOL = Items.WOOL.pick(DyeColor.GREEN);
}
