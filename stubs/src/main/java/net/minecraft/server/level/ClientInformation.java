// Stand-in for the game's record (see README: stubs/): the settings a client reports (language, view distance).
package net.minecraft.server.level;

/**
 * Only language and view distance are kept; the game's record also carries chat, skin and arm
 * settings.
 */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
