/*
 * Holds the land-use switch, read once at class load; only "false" in any case turns it off, and
 * no property leaves it on.
 */
package de.calsator.stadtbild.plan;

/** Flächennutzung der Stadtpläne: Wohnen, Gewerbe, Grün. */
public final class Flaechen
{

    /** {@code -Db7.stadtbild.flaechen=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.flaechen"));

    private Flaechen()
    {
    }

    public static boolean an()
    {
        return AN;
    }
}
