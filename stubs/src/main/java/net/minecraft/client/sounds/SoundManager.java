// Stand-in for the game's class (see README: stubs/): plays sounds (nothing is heard: no audio device here).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
