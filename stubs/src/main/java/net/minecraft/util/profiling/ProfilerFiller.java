// Stand-in for the game's interface (see README: stubs/): receives profiler sections; EMPTY records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
