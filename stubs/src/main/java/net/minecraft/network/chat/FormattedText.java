// Stand-in for the game's interface (see README: stubs/): text (possibly styled) that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
