// Stand-in for the game's interface (see README: stubs/): an explosion as seen by the blocks it hits.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    Vec3 center();

    float radius();

    Entity getDirectSourceEntity();
}
