// Stand-in for the mod loader (see README: stubs/): changes a structure's settings in phases when the server loads its data.
package de.calsator.neofab.neoforge.common.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.Structure;

public interface StructureModifier {
    void modify(RegistryAccess registryAccess, Holder<Structure> structure, Phase phase,
                ModifiableStructureInfo.StructureInfo.Builder builder);

    MapCodec<? extends StructureModifier> codec();

    enum Phase {
        BEFORE_EVERYTHING, ADD, REMOVE, MODIFY, AFTER_EVERYTHING
    }
}
