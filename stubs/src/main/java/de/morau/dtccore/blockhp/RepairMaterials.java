// Stand-in for the core mod b7_core (see README: stubs/): what a hammer repair consumes for a block
// and how much HP one unit restores.
package de.morau.dtccore.blockhp;

import de.morau.dtccore.api.BlockHpApi;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public final class RepairMaterials {
    private RepairMaterials() {
    }

    public record Requirement(Item displayItem, int repairHp) {
    }

    /** One unit restores percentPerUnit percent of the profile's HP (at least 1). */
    public static Requirement forBlock(BlockState state, BlockHpApi.Profile profile, int percentPerUnit) {
        Item item = switch (profile.material()) {
            case DOOR_METAL, METAL -> Items.IRON_INGOT;
            case STONE -> Items.COBBLESTONE;
            case GLASS -> Items.GLASS;
            case EARTH -> Items.DIRT;
            default -> Items.OAK_PLANKS;
        };
        return new Requirement(item, Math.max(1, profile.maxHp() * percentPerUnit / 100));
    }
}
