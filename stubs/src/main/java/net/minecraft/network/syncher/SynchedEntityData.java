// Stand-in for the game's class (see README: stubs/): the values an entity syncs to clients.
// Syncing is not modelled; entities only get a builder to define theirs on.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
