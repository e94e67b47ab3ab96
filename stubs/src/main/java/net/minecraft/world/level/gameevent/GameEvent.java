// Stand-in for the game's record (see README: stubs/): a vibration-type game event (only announced here).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent("block_change", 16));
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent("block_open", 16));
    public static final Holder<GameEvent> BLOCK_CLOSE = Holder.direct(new GameEvent("block_close", 16));
}
