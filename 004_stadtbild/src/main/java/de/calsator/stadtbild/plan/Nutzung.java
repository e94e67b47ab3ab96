/*
 * Building-by-use switch, fixed at class load; the value "false" in any case disables it, and
 * anything else enables it.
 */
package de.calsator.stadtbild.plan;

/** Gebäudewahl nach der Nutzung der Fläche. */
public final class Nutzung
{

    /** {@code -Db7.stadtbild.nutzung=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.nutzung"));

    private Nutzung()
    {
    }

    public static boolean an()
    {
        return AN;
    }
}
