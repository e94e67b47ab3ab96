// Stand-in for the mod loader (see README: stubs/): what a payload handler gets besides the payload.
package de.calsator.neofab.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player who sent (server side) or receives (client side) the payload. */
    Player player();

    /** Runs the work on the game thread; this stand-in delivers on it already, so the work runs now. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
