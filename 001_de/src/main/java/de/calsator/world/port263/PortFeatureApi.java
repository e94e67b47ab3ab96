package de.calsator.world.port263;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Feature type identity and configuration introspection. */
public final class PortFeatureApi {
    public static Identifier typeId(final Feature feature) {
        // The id comes from the codec, so features sharing one codec report the same id.
        return BuiltInRegistries.FEATURE_TYPE.getKey(feature.codec());
    }

    /** Returns true when the feature's codec encodes it as exactly {@code {}}. */
    public static boolean hasUnitConfiguration(final Feature feature) {
        // Encoding errors throw here instead of yielding false.
        final JsonElement encoded = (JsonElement) feature.codec().codec().encodeStart(JsonOps.INSTANCE, feature)
                .getOrThrow();
        return encoded.isJsonObject() && encoded.getAsJsonObject().size() == 0;
    }

    private PortFeatureApi() {
    }
}
