/*
 * Plays quiet UI ticks for hovering and opening in the trader catalogue, each with a fixed pitch
 * and volume, through the client sound manager.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Small UI-sound helper used by the trader catalogue. */
final class TraderUiSounds {
    private TraderUiSounds() {
    }

    static void playHoverTick() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.48F, 0.08F);
    }

    static void playOpenTick() {
        play(SoundEvents.BUNDLE_INSERT, 1.18F, 0.24F);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft minecraft = Minecraft.getInstance();
        // A missing client instance, player or sound manager makes the call a no-op, so sounds
        // requested outside a world are silently dropped.
        if (minecraft == null || minecraft.player == null || minecraft.getSoundManager() == null) {
            return;
        }
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}
