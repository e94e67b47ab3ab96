// Stand-in for the game's class (see README: stubs/): the current language's translations (key -> text); none are loaded here.
package net.minecraft.locale;

import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    /**
     * Always empty: lookups return the key or fallback, not a translation.
     */
    private static final Language INSTANCE = fromMap(Map.of());

    public static Language getInstance() {
        return INSTANCE;
    }

    /** A language answering from the given translations (e.g. the parts' en_us.json files). */
    public static Language fromMap(Map<String, String> translations) {
        Map<String, String> copy = Map.copyOf(translations);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }
        };
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        // Styles are dropped here, unlike the game.
        return FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }
}
