// Stand-in for the game's class (see README: stubs/): content naming a key binding (shown as its name).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    @Override
    public String resolveText() {
        return name;
    }
}
