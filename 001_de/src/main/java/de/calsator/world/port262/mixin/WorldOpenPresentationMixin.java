/*
 * Skips the experimental-settings confirmation for worlds matching the shipped profile, both when
 * creating a world and when reopening a saved one. Each path tests the visible settings first,
 * then tests the fully resolved dimensions, and cancels the vanilla flow only when both pass.
 */
package de.calsator.world.port262.mixin;

import com.mojang.serialization.Lifecycle;

import de.calsator.neofab.zusatz.Zusatz;
import de.calsator.world.port262.client.ManagedWorldPresentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.storage.LevelDataAndDimensions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldOpenFlows.class)
abstract class WorldOpenPresentationMixin {
    /**
     * Shadow of the vanilla step that carries on opening the world; the mixin supplies the real
     * body, so this one never runs.
     */
    @Shadow
    private void openWorldLoadBundledResourcePack(LevelStorageSource.LevelStorageAccess access, WorldStem stem, PackRepository repository, Runnable cancel) {
        throw new AssertionError();
    }

    @Inject(method = "confirmWorldCreation", at = @At("HEAD"), cancellable = true)
    private static void b7$createManagedWorld(Minecraft minecraft, CreateWorldScreen screen, Lifecycle lifecycle, Runnable cancel, boolean confirmed, CallbackInfo callback) {
        // Only the unconfirmed experimental case is taken over; a confirmed prompt or a stable
        // lifecycle falls through to vanilla.
        if (confirmed || lifecycle != Lifecycle.experimental()) return;
        WorldCreationContext context = screen.getUiState().getSettings();
        if (context.options().isOldCustomizedWorld()
                || !ManagedWorldPresentation.matches(context.selectedDimensions(), context.dataConfiguration())) return;
        // Baking merges datapack dimensions into the selection, so a datapack that adds or alters
        // a stem fails the second match.
        WorldDimensions.Complete complete = context.selectedDimensions().bake(context.datapackDimensions());
        if (!ManagedWorldPresentation.matches(new WorldDimensions(complete.dimensions()), context.dataConfiguration())) return;
        // The vanilla confirmation is skipped and the supplied runnable runs directly in its
        // place.
        callback.cancel();
        cancel.run();
    }

    @Inject(method = "openWorldCheckWorldStemCompatibility", at = @At("HEAD"), cancellable = true)
    private void b7$reopenManagedWorld(LevelStorageSource.LevelStorageAccess access, WorldStem stem, PackRepository repository, Runnable cancel, CallbackInfo callback) {
        LevelDataAndDimensions.WorldDataAndGenSettings loaded = stem.worldDataAndGenSettings();
        WorldGenSettings settings = loaded.genSettings();
        // A recorded warning confirmation, a non-experimental lifecycle, a legacy customized world
        // or non-matching settings all leave opening to vanilla.
        if (!(loaded.data() instanceof PrimaryLevelData data) || Zusatz.hasConfirmedExperimentalWarning(data)
                || data.worldGenSettingsLifecycle() != Lifecycle.experimental()
                || settings.options().isOldCustomizedWorld()
                || !ManagedWorldPresentation.matches(settings.dimensions(), data.getDataConfiguration())) return;
        RegistryAccess registries = stem.registries().compositeAccess();
        // The loaded LEVEL_STEM registry must match as well; a missing registry gives an empty
        // Optional and returns to vanilla.
        if (registries.lookup(Registries.LEVEL_STEM)
                .filter(levels -> ManagedWorldPresentation.matches(
                        new WorldDimensions(levels), data.getDataConfiguration()))
                .isEmpty()) return;
        callback.cancel();
        // Jumps straight to the bundled resource pack step, skipping the compatibility check this
        // method would otherwise perform.
        openWorldLoadBundledResourcePack(access, stem, repository, cancel);
    }
}
