// Stand-in for the core mod b7_core (see README: stubs/): marks the core's brawling weapons, whose
// swing cycle shortens with their tier.
package de.morau.dtccore.item;

public interface TieredBrawlingItem {
}
