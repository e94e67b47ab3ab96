// Stand-in for the game's interface (see README: stubs/): the sections of a resource's .mcmeta file.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionType;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> getSection(MetadataSectionType<T> type) {
            return Optional.empty();
        }
    };

    <T> Optional<T> getSection(MetadataSectionType<T> type);

    static ResourceMetadata fromJsonStream(InputStream input) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        return new ResourceMetadata() {
            @Override
            public <T> Optional<T> getSection(MetadataSectionType<T> type) {
                JsonElement section = root.get(type.name());
                return section == null ? Optional.empty()
                        : Optional.of(type.codec().parse(JsonOps.INSTANCE, section).getOrThrow());
            }
        };
    }
}
