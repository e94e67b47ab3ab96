// Stand-in for the game's class (see README: stubs/): a kind of entity, how to make one and its size.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final String descriptionId;

    private EntityType(Builder<T> builder, ResourceKey<EntityType<?>> key) {
        this.factory = builder.factory;
        this.width = builder.width;
        this.height = builder.height;
        this.descriptionId = key == null ? "entity.unregistered"
                : "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    /** Makes a new entity of this type in the level (not yet added to it). */
    public T create(Level level, EntitySpawnReason reason) {
        // reason is ignored and no feature-flag check is made, while the game's version returns
        // null for a type whose features are disabled.
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        // The holder is looked up on every call here, while the game's type holds its own
        // intrusive holder from construction.
        return BuiltInRegistries.ENTITY_TYPE.get(BuiltInRegistries.ENTITY_TYPE.getKey(this)).orElseThrow();
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** The spawn category only matters to natural spawning, which is not modelled. */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** Summoning by command is not modelled; accepted and ignored. */
        public Builder<T> noSummon() {
            return this;
        }

        /** Fire is not modelled; accepted and ignored. */
        public Builder<T> fireImmune() {
            return this;
        }

        /** Tracking range only matters to the network layer; accepted and ignored. */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        /** Update interval only matters to the network layer; accepted and ignored. */
        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(this, key);
        }
    }
}
