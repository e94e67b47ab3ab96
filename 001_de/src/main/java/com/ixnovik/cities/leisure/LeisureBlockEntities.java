/*
 * Registers the block entity types of the leisure blocks in a deferred register under the
 * b7_cities namespace, each bound to the set of blocks that may carry it. The sleeping bag type
 * covers every entry of LeisureBlocks.SLEEPING_BAGS, and the grill type covers only the BBQ grill.
 * Nothing is registered until register attaches TYPES to an event bus.
 */
package com.ixnovik.cities.leisure;

/** Block entities of the leisure system. */
public final class LeisureBlockEntities {

    private static final de.calsator.neofab.neoforge.registries.DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> TYPES =
        de.calsator.neofab.neoforge.registries.DeferredRegister.create(
            net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "b7_cities");

    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<com.ixnovik.cities.leisure.blockentity.SleepingBagBlockEntity>> SLEEPING_BAG =
        TYPES.register("sleeping_bag", () -> {
            java.util.Set<net.minecraft.world.level.block.Block> bags = new java.util.HashSet<>();
            // Calling get() on each bag needs the blocks to be registered already, which is why
            // this runs inside the supplier. One type serves every colour variant in the map.
            LeisureBlocks.SLEEPING_BAGS.values().forEach(b -> bags.add(b.get()));
            return new net.minecraft.world.level.block.entity.BlockEntityType<>(
                com.ixnovik.cities.leisure.blockentity.SleepingBagBlockEntity::new, bags);
        });

    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<com.ixnovik.cities.leisure.blockentity.GrillBlockEntity>> GRILL =
        TYPES.register("bbq_grill", () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
            com.ixnovik.cities.leisure.blockentity.GrillBlockEntity::new,
            java.util.Set.of(LeisureBlocks.BBQ_GRILL.get())));

    private LeisureBlockEntities() {
    }

    static void register(net.neoforged.bus.api.IEventBus bus) {
        TYPES.register(bus);
    }
}
