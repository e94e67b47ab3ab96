// Stand-in for the game's class (see README: stubs/): thrown for an invalid namespaced id.
package net.minecraft.resources;

public class IdentifierException extends RuntimeException {
    public IdentifierException(String message) {
        super(message);
    }
}
