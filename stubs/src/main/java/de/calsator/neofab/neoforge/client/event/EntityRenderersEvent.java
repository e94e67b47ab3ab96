// Stand-in for the mod loader (see README: stubs/): posted on the mod bus so that mods tie renderers to
// their entity and block entity types.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new LinkedHashMap<>();

        /**
         * The provider is only kept in a map for later reading, whereas NeoForge hands it straight
         * to the game's renderer registry; registering a type again replaces its provider.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            entityRenderers.put(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                        BlockEntityRendererProvider<T, ?> provider) {
            blockEntityRenderers.put(type, provider);
        }

        /** The renderers registered so far, for the game's renderer dispatchers. */
        public Map<EntityType<?>, EntityRendererProvider<?>> getEntityRenderers() {
            // Map.copyOf does not keep the insertion order of the LinkedHashMap, and it throws if
            // a null type or provider was registered.
            return Map.copyOf(entityRenderers);
        }

        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> getBlockEntityRenderers() {
            return Map.copyOf(blockEntityRenderers);
        }
    }
}
