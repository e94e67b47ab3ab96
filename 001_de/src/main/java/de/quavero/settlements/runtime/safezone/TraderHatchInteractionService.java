/*
 * Blocks players from using any block that the hatch-access lookup reports as locked, and answers
 * eligible attempts with a reply packet and an occasional knock sound. The right-click handler
 * delegates to denyPlayerUse, which denies whenever a locked site is found or the lookup throws.
 * Feedback is throttled per player, the knock per server and site, and error logging per server,
 * all in static maps shared across calls; clear drops one server's entries from all three.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/** Denies use of locked hatches and replies with a rate-limited knock. */
public final class TraderHatchInteractionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Weak keys let entries for discarded player objects be collected; each value is the game time
     * of that player's last reply.
     */
    private static final Map<ServerPlayer, Long> LAST_REPLY = new WeakHashMap<>();
    /**
     * Identity maps compare servers by reference; per server, the inner map holds the last knock
     * tick for each site id.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> LAST_KNOCK = new IdentityHashMap<>();
    private static final Map<MinecraftServer, Long> LAST_FAILURE = new IdentityHashMap<>();
    /**
     * The cooldown is in game ticks, so 60 is three seconds at 20 ticks per second.
     */
    private static final int COOLDOWN = 60;

    private TraderHatchInteractionService() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !denyPlayerUse(player, event.getPos())) return;
        event.setUseBlock(TriState.FALSE);
        event.setUseItem(TriState.FALSE);
        // The result is set and the event cancelled only if it is not already cancelled, so an
        // earlier cancellation keeps its own result.
        if (!event.isCanceled()) {
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
        }
    }

    public static boolean denyPlayerUse(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.level();
        UUID site;
        try {
            site = TraderSafezoneHatchAccess.lockedSite(level, position).orElse(null);
        } catch (RuntimeException | LinkageError exception) {
            logFailure(player, exception);
            // A lookup failure denies the use rather than allowing it.
            return true;
        }
        if (site == null) return false;
        // A lock is authoritative even when range or connection checks disqualify feedback.
        if (player.isRemoved() || !player.isAlive() || player.isSpectator() || player.connection == null
                || !player.isWithinBlockInteractionRange(position, 0.25D)) {
            return true;
        }
        long now = level.getGameTime();
        // Within the per-player cooldown the denial stays silent: with a reply at tick 100, an
        // attempt at 130 gets nothing and one at 160 replies again.
        if (!elapsed(LAST_REPLY.get(player), now, COOLDOWN)) return true;
        // The timestamp is stored before replying, so a reply that throws still starts the
        // cooldown.
        LAST_REPLY.put(player, now);
        try {
            reply(player, position, site, now);
        } catch (RuntimeException | LinkageError exception) {
            logFailure(player, exception);
        }
        return true;
    }

    private static void reply(ServerPlayer player, BlockPos position, UUID site, long now) {
        B7Haendler.luke(player);
        ServerLevel level = player.level();
        Entity trader = level.getEntity(TraderIdentity.entityUuid(site));
        // A missing entity or one that fails the identity check falls back to the generic trader
        // name.
        Component name = trader != null && TraderIdentity.isExpected(trader.getUUID(), trader.entityTags())
                ? trader.getDisplayName() : Component.translatable("entity.b7_settlements.trader");
        PacketDistributor.sendToPlayer(player, new TraderHatchReplyPayload(level.dimension().identifier(), position, name));
        Map<UUID, Long> perSite = LAST_KNOCK.computeIfAbsent(level.getServer(), ignored -> new HashMap<>());
        // The knock cooldown is per site and shared by all players, so two players at the same
        // hatch within 60 ticks hear one knock.
        if (elapsed(perSite.get(site), now, COOLDOWN)) {
            perSite.put(site, now);
            level.playSound(null, position.below(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.BLOCKS, 0.35F, 0.65F);
        }
    }

    private static void logFailure(ServerPlayer player, Throwable exception) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // 1,200 ticks allows at most one logged error per server per minute.
        if (elapsed(LAST_FAILURE.get(level.getServer()), now, 1_200)) {
            LAST_FAILURE.put(level.getServer(), now);
            LOGGER.error("Hatch lookup or reply failed; interaction remains denied", exception);
        }
    }

    static boolean elapsed(Long previous, long now, int interval) {
        // A time earlier than the stored one counts as elapsed: previous 500 and now 200 gives
        // true, so a clock that moved backwards never locks feedback out.
        return previous == null || now < previous || now - previous >= interval;
    }

    public static void clear(MinecraftServer server) {
        // Player entries carry no server key, so they are matched through each player's level by
        // server reference.
        LAST_REPLY.keySet().removeIf(player -> player.level().getServer() == server);
        LAST_KNOCK.remove(server);
        LAST_FAILURE.remove(server);
    }
}
