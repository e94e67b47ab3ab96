// Stand-in for the game's interface (see README: stubs/): a profiler that callers pass on; EMPTY is the one there is (nothing is recorded).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
