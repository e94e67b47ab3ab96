// Stand-in for the game's enum (see README: stubs/): the spawn category of an entity type.
package net.minecraft.world.entity;

/**
 * This stub lacks some of the game's categories, such as AXOLOTLS.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    WATER_CREATURE,
    MISC
}
