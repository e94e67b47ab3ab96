// Stand-in for the game's class (see README: stubs/): a mob's path following (paths are not computed,
// so there is never one to stop).
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void stop() {
    }
}
