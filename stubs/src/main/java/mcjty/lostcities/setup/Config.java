// Stand-in for the Lost Cities mod (see README: stubs/): the common config options that the cities
// compatibility reads, with their defaults (the avoided structure list is private, as in the mod).
package mcjty.lostcities.setup;

import de.calsator.neofab.fml.loading.FMLPaths;
import de.calsator.neofab.neoforge.common.ModConfigSpec;

import java.util.List;

public final class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.ConfigValue<List<? extends String>> AVOID_STRUCTURES = BUILDER
            .comment("Structures that cities keep away from")
            .defineList("avoidStructures", List.of("minecraft:stronghold", "minecraft:ancient_city"),
                    value -> value instanceof String);
    public static final ModConfigSpec.BooleanValue AVOID_VILLAGES = BUILDER
            .comment("Keep cities away from villages").define("avoidVillages", true);
    public static final ModConfigSpec.BooleanValue AVOID_STRUCTURES_ADJACENT = BUILDER
            .comment("Also keep the chunks next to avoided structures free").define("avoidStructuresAdjacent", false);
    public static final ModConfigSpec.BooleanValue AVOID_VILLAGES_ADJACENT = BUILDER
            .comment("Also keep the chunks next to villages free").define("avoidVillagesAdjacent", false);

    private static final ModConfigSpec SPEC = BUILDER.build();

    static {
        // Lost Cities reads lostcities-common.toml at start; a missing file gives the defaults.
        SPEC.load(FMLPaths.CONFIGDIR.get().resolve("lostcities-common.toml"));
    }

    private Config() {
    }
}
