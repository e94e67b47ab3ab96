// Stand-in for the game's record (see README: stubs/): how doors, trapdoors, plates and buttons of one material behave and sound.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;

public record BlockSetType(
        String name,
        boolean canOpenByHand,
        boolean canOpenByWindCharge,
        boolean canButtonBeActivatedByArrows,
        PressurePlateSensitivity pressurePlateSensitivity,
        SoundType soundType,
        SoundEvent doorClose,
        SoundEvent doorOpen,
        SoundEvent trapdoorClose,
        SoundEvent trapdoorOpen,
        SoundEvent pressurePlateClickOff,
        SoundEvent pressurePlateClickOn,
        SoundEvent buttonClickOff,
        SoundEvent buttonClickOn) {
    /**
     * Every sound event of OAK is null in this stub, unlike the game, where each one is a wood
     * sound.
     */
    public static final BlockSetType OAK = new BlockSetType("oak", true, true, true, PressurePlateSensitivity.EVERYTHING,
            SoundType.WOOD, null, null, null, null, null, null, null, null);

    public enum PressurePlateSensitivity {
        EVERYTHING,
        MOBS
    }
}
