/*
 * Widens the allowed-biome list of selected structures during the ADD phase of structure
 * modification. For a matching structure, the biomes it already allows and the configured biomes
 * are merged into one ordered, duplicate-free set and written back as a direct holder set. The
 * codec reads both sets from the "structures" and "biomes" fields.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo;
import de.calsator.neofab.neoforge.common.world.StructureModifier;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Adds the configured biomes to the allowed biomes of the configured structures.
 */
public record AddDtcBiomesStructureModifier(HolderSet<Structure> structures,
                                            HolderSet<Biome> biomes) implements StructureModifier {
	/**
	 * The structures field takes registry references or inline structure definitions through the
	 * holder-set codec, while biomes uses the biome list codec.
	 */
	public static final MapCodec<AddDtcBiomesStructureModifier> CODEC =
		RecordCodecBuilder.mapCodec(instance -> instance.group(
			RegistryCodecs.holderSet(Registries.STRUCTURE, Structure.DIRECT_CODEC)
				.fieldOf("structures").forGetter(AddDtcBiomesStructureModifier::structures),
			Biome.LIST_CODEC.fieldOf("biomes").forGetter(AddDtcBiomesStructureModifier::biomes)
		).apply(instance, AddDtcBiomesStructureModifier::new));

	@Override
	public void modify(final RegistryAccess registryAccess,
	                   final Holder<Structure> structure,
	                   final Phase phase,
	                   final ModifiableStructureInfo.StructureInfo.Builder builder) {
		// Other phases and non-listed structures leave the builder untouched.
		if (phase != Phase.ADD || !this.structures.contains(structure)) return;

		// Existing biomes stay first in their order, and a configured biome that is already
		// allowed is not added twice.
		final LinkedHashSet<Holder<Biome>> allowedBiomes = new LinkedHashSet<>();
		builder.getStructureSettings().getBiomes().forEach(allowedBiomes::add);
		this.biomes.forEach(allowedBiomes::add);
		final HolderSet<Biome> combinedBiomes =
			HolderSet.direct(List.copyOf(allowedBiomes));
		builder.getStructureSettings().setBiomes(combinedBiomes);
	}

	@Override
	public MapCodec<? extends StructureModifier> codec() {
		return CODEC;
	}
}
