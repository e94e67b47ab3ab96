// Stand-in for the game's record (see README: stubs/): the attack-animation data component.
package net.minecraft.world.item.component;

import net.minecraft.world.item.SwingAnimationType;

public record SwingAnimation(SwingAnimationType type, int duration) {
}
