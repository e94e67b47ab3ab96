// Stand-in for the mod loader (see README: stubs/): model loading events: standalone models to load, and the baked result to modify.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.client.model.standalone.StandaloneModelKey;
import de.calsator.neofab.neoforge.client.model.standalone.UnbakedStandaloneModel;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.Identifier;

public abstract class ModelEvent extends Event {
    /** The sprites stitched into the block atlas, by name. */
    public interface AtlasSprites {
        TextureAtlasSprite getSprite(Identifier name);
    }

    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final ModelBakery.BakingResult bakingResult;
        private final AtlasSprites blockAtlas;

        public ModifyBakingResult(ModelBakery.BakingResult bakingResult, AtlasSprites blockAtlas) {
            this.bakingResult = bakingResult;
            this.blockAtlas = blockAtlas;
        }

        public ModelBakery.BakingResult getBakingResult() {
            return bakingResult;
        }

        public AtlasSprites getBlockAtlasPreparations() {
            return blockAtlas;
        }
    }

    public static class RegisterStandalone extends ModelEvent implements IModBusEvent {
        private final Map<StandaloneModelKey<?>, UnbakedStandaloneModel<?>> models;

        public RegisterStandalone(Map<StandaloneModelKey<?>, UnbakedStandaloneModel<?>> models) {
            this.models = models;
        }

        public <T> void register(StandaloneModelKey<T> key, UnbakedStandaloneModel<T> model) {
            if (models.putIfAbsent(key, model) != null) throw new IllegalArgumentException("Duplicate standalone model " + key.name());
        }
    }
}
