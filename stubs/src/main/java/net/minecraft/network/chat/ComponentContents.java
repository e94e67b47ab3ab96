// Stand-in for the game's interface (see README: stubs/): the own content of a chat component (text, translation, key).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The content as plain text, translations resolved in the current language. */
    String resolveText();
}
