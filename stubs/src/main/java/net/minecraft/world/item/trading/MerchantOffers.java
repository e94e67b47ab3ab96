// Stand-in for the game's class (see README: stubs/): a merchant's list of trades (entries not modelled).
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/**
 * Holds plain objects; the game's list holds MerchantOffer entries.
 */
public class MerchantOffers extends ArrayList<Object> {
}
