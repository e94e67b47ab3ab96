// Stand-in for the game's class (see README: stubs/): the create-world screen. It shows the "Create" and "Cancel"
// buttons; creating hands the chosen state to onCreate, which the stand-in leaves to the host.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class CreateWorldScreen extends Screen {
    private final @Nullable Screen lastScreen;
    private final WorldCreationUiState uiState;
    private final Consumer<WorldCreationUiState> onCreate;

    public CreateWorldScreen(@Nullable Screen lastScreen, WorldCreationUiState uiState,
            Consumer<WorldCreationUiState> onCreate) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.uiState = uiState;
        this.onCreate = onCreate;
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), button -> onCreate.accept(uiState))
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
