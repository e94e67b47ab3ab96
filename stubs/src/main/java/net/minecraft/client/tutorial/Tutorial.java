// Stand-in for the game's class (see README: stubs/): the beginner hints; the stand-in shows none.
package net.minecraft.client.tutorial;

public class Tutorial {
    public void onOpenInventory() {
    }
}
