// Stand-in for the game's record (see README: stubs/): a villager's profession and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;

public record VillagerData(ResourceKey<VillagerProfession> profession, int level) {
    public VillagerData withProfession(HolderGetter.Provider registries, ResourceKey<VillagerProfession> profession) {
        // registries is ignored here, while the game resolves the key to a profession holder.
        return new VillagerData(profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(profession, level);
    }
}
