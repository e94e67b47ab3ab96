// Stand-in for the game's class (see README: stubs/): string helpers.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isAllowedChatCharacter(int c) {
        return c != 167 && c >= 32 && c != 127;
    }

    /** Drops characters that may not be typed into chat (section sign, control characters). */
    public static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().filter(StringUtil::isAllowedChatCharacter).forEach(out::appendCodePoint);
        return out.toString();
    }
}
