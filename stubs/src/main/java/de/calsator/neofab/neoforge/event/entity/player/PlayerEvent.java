// Stand-in for the mod loader (see README: stubs/): events about one player: login, logout, respawn, dimension change, break speed.
package de.calsator.neofab.neoforge.event.entity.player;

import net.neoforged.bus.api.ICancellableEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEvent;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public abstract class PlayerEvent extends LivingEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        public boolean isEndConquered() {
            return endConquered;
        }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        /**
         * No dimensions are carried; NeoForge's event also gives the dimension left and the one
         * entered.
         */
        public PlayerChangedDimensionEvent(Player player) {
            super(player);
        }
    }

    /** How fast the player breaks a block; cancelling stops the breaking. */
    public static class BreakSpeed extends PlayerEvent implements ICancellableEvent {
        private float newSpeed;
        private final Optional<BlockPos> position;

        public BreakSpeed(Player player, BlockState state, float originalSpeed, BlockPos position) {
            super(player);
            // The block state and the original speed are not kept; NeoForge's event returns both.
            this.newSpeed = originalSpeed;
            this.position = Optional.ofNullable(position);
        }

        public float getNewSpeed() {
            return newSpeed;
        }

        public void setNewSpeed(float newSpeed) {
            this.newSpeed = newSpeed;
        }

        public Optional<BlockPos> getPosition() {
            return position;
        }
    }
}
