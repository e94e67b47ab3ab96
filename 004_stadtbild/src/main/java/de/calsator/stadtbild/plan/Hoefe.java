/*
 * Courtyard switch, read once at class load; only the text "false", ignoring case, disables it,
 * and absence enables it.
 */
package de.calsator.stadtbild.plan;

/** Innenhöfe in geschlossenen Blöcken. */
public final class Hoefe
{

    /** {@code -Db7.stadtbild.hoefe=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.hoefe"));

    private Hoefe()
    {
    }

    public static boolean an()
    {
        return AN;
    }
}
