/*
 * Registers the entity types of the leisure system under b7_cities: one seat entity and five ride
 * entities. All are in MobCategory.MISC, are fire immune and cannot be summoned, and all share a
 * client tracking range of 8 chunks. Only the slide ride differs in size and update rate. register
 * attaches the deferred register to an event bus.
 */
package com.ixnovik.cities.leisure;

/** Entities of the leisure system. */
public final class LeisureEntities {

    private static final de.calsator.neofab.neoforge.registries.DeferredRegister.Entities ENTITIES =
        de.calsator.neofab.neoforge.registries.DeferredRegister.createEntities("b7_cities");

    /**
     * The hitbox is 0.25 by 0.25 blocks. updateInterval(20) sends position updates to clients once
     * every 20 ticks, once a second.
     */
    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<com.ixnovik.cities.leisure.seat.SeatEntity>> SEAT =
        ENTITIES.registerEntityType("seat", com.ixnovik.cities.leisure.seat.SeatEntity::new,
            net.minecraft.world.entity.MobCategory.MISC,
            b -> b.sized(0.25f, 0.25f).noSummon().fireImmune().clientTrackingRange(8).updateInterval(20));

    /**
     * Swing, seesaw, carousel and spring rider use identical settings: a 0.5 by 0.5 hitbox and
     * updates every 20 ticks.
     */
    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<com.ixnovik.cities.leisure.ride.SwingEntity>> SWING =
        ENTITIES.registerEntityType("swing", com.ixnovik.cities.leisure.ride.SwingEntity::new,
            net.minecraft.world.entity.MobCategory.MISC,
            b -> b.sized(0.5f, 0.5f).noSummon().fireImmune().clientTrackingRange(8).updateInterval(20));

    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<com.ixnovik.cities.leisure.ride.SeesawEntity>> SEESAW =
        ENTITIES.registerEntityType("seesaw", com.ixnovik.cities.leisure.ride.SeesawEntity::new,
            net.minecraft.world.entity.MobCategory.MISC,
            b -> b.sized(0.5f, 0.5f).noSummon().fireImmune().clientTrackingRange(8).updateInterval(20));

    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<com.ixnovik.cities.leisure.ride.CarouselEntity>> CAROUSEL =
        ENTITIES.registerEntityType("carousel", com.ixnovik.cities.leisure.ride.CarouselEntity::new,
            net.minecraft.world.entity.MobCategory.MISC,
            b -> b.sized(0.5f, 0.5f).noSummon().fireImmune().clientTrackingRange(8).updateInterval(20));

    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<com.ixnovik.cities.leisure.ride.SpringRiderEntity>> SPRING_RIDER =
        ENTITIES.registerEntityType("spring_rider", com.ixnovik.cities.leisure.ride.SpringRiderEntity::new,
            net.minecraft.world.entity.MobCategory.MISC,
            b -> b.sized(0.5f, 0.5f).noSummon().fireImmune().clientTrackingRange(8).updateInterval(20));

    /**
     * This entity is 0.4 wide and 0.3 high. updateInterval(1) sends updates every tick, twenty
     * times as often as the other entities here, so clients receive its position each tick.
     */
    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<com.ixnovik.cities.leisure.ride.SlideRideEntity>> SLIDE_RIDE =
        ENTITIES.registerEntityType("slide_ride", com.ixnovik.cities.leisure.ride.SlideRideEntity::new,
            net.minecraft.world.entity.MobCategory.MISC,
            b -> b.sized(0.4f, 0.3f).noSummon().fireImmune().clientTrackingRange(8).updateInterval(1));

    private LeisureEntities() {
    }

    /**
     * Must be called with the event bus before any holder's get() is used; the holders resolve
     * only after registration.
     */
    static void register(net.neoforged.bus.api.IEventBus bus) {
        ENTITIES.register(bus);
    }
}
