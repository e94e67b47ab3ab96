package de.quavero.dtc.biomes.client;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.quavero.dtc.biomes.worldgen.DtcV4WorldgenContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Selects the DTC overworld preset when the vanilla create-world screen opens
 * in its untouched default state. Each screen is handled only once.
 */
@EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT)
public final class DtcWorldPresetSelection {
    private static final ResourceKey<WorldPreset> DTC_OVERWORLD = DtcV4WorldgenContract.WORLD_PRESET;
    /**
     * Screens already handled, held weakly so closed screens can be collected.
     * Makes the opening event idempotent, so a repeated dispatch for the same
     * screen does not overwrite a choice made in the meantime.
     */
    private static final WeakIdentitySet<CreateWorldScreen> OPENED_SCREENS = new WeakIdentitySet<>();

    private DtcWorldPresetSelection() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // add returns false for a screen seen before, so a repeated event for the same screen
        // changes nothing.
        if (event.getNewScreen() instanceof CreateWorldScreen screen && OPENED_SCREENS.add(screen)) {
            WorldCreationUiState state = screen.getUiState();
            Holder<WorldPreset> selected = state.getWorldType().preset();
            // The preset holder may be null or have no key. Both give an empty Optional, and the
            // dialog is then left alone.
            Optional<ResourceKey<WorldPreset>> selectedKey = Optional.ofNullable(selected)
                    .flatMap(Holder::unwrapKey);
            if (!isFreshVanillaDialog(state.getSeed(), selectedKey)) return;

            // If the registry or the DTC preset is absent, ifPresent leaves the current selection
            // unchanged.
            state.getSettings().worldgenLoadContext()
                    .lookup(Registries.WORLD_PRESET)
                    .flatMap(registry -> registry.get(DTC_OVERWORLD))
                    .ifPresent(preset -> state.setWorldType(new WorldCreationUiState.WorldTypeEntry(preset)));
        }
    }

    /**
     * Only the untouched dialog is changed: empty seed field and the vanilla
     * normal preset selected.
     */
    static boolean isFreshVanillaDialog(String seed, Optional<ResourceKey<WorldPreset>> selectedPreset) {
        // Both conditions must hold. A typed seed or any other preset, such as flat, keeps the
        // user's choice.
        return seed.isEmpty() && selectedPreset.filter(WorldPresets.NORMAL::equals).isPresent();
    }

    /** Minimal identity-weak set; stale dead entries are pruned on every add. */
    static final class WeakIdentitySet<T> {
        private final List<WeakReference<T>> entries = new ArrayList<>();

        /**
         * Synchronized because events may reach the shared set from more than one thread.
         */
        synchronized boolean add(T value) {
            boolean present = false;
            // Walks backwards so that remove(i) does not shift entries that have not been visited
            // yet.
            for (int i = entries.size() - 1; i >= 0; i--) {
                T entry = entries.get(i).get();
                if (entry == null) {
                    entries.remove(i);
                } else if (entry == value) {
                    present = true;
                }
            }
            if (!present) entries.add(new WeakReference<>(value));
            return !present;
        }
    }
}
