/*
 * Shows a title, a subtitle and two sounds to every connected player standing inside the given
 * box. Packets go straight to each player's connection, so only those players see and hear them.
 * Each sound is positioned at the receiving player.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;

/** Sends the safezone completion title and sounds to nearby players. */
final class TraderSafezoneCelebration {
    private TraderSafezoneCelebration() {
    }

    static void send(ServerLevel level, AABB nearby) {
        for (ServerPlayer player : level.players()) {
            // Players outside the box, or without a connection, are skipped.
            if (!nearby.contains(player.position()) || player.connection == null) continue;
            try {
                // The timing is sent first: a fade-in of 10 ticks, 70 ticks on screen and a
                // fade-out of 25. The subtitle is sent before the title, because sending the title
                // starts the display.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 25));
                player.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.translatable("message.b7_settlements.safezone_subtitle")));
                player.connection.send(new ClientboundSetTitleTextPacket(
                        Component.translatable("message.b7_settlements.safezone_title").withStyle(ChatFormatting.GOLD)));
                player.connection.send(new ClientboundSoundPacket(
                        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE),
                        SoundSource.MASTER, player.getX(), player.getY(), player.getZ(), 0.75F, 1.0F, level.getGameTime()));
                player.connection.send(new ClientboundSoundPacket(
                        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.BEACON_ACTIVATE),
                        SoundSource.MASTER, player.getX(), player.getY(), player.getZ(), 0.35F, 0.9F, level.getGameTime()));
            } catch (RuntimeException exception) {
                // Failures are caught per player, so one failed delivery does not stop the others.
                LogUtils.getLogger().warn("Cannot deliver safezone celebration to {}", player.getUUID(), exception);
            }
        }
    }
}
