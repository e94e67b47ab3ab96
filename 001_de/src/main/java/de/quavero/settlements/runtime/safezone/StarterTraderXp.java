/*
 * Grants a one-time XP award the first time a non-creative player has a secured interaction with a
 * tier-1 trader. Each such contact first notifies the challenge bridge, and only then checks a
 * boolean flag in the player's persisted data. If the flag is unset and a progression snapshot
 * exists, it requests an award under a claim id derived from the flag key. The flag is set once
 * the award is accepted, capped or already applied, so later contacts skip the award.
 */
package de.quavero.settlements.runtime.safezone;

import de.calsator.neofab.Bruecke2;
import de.morau.dtccore.api.CharacterProgressionApi;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Pays the T1-only first reward from the dedicated persisted-data claim. */
final class StarterTraderXp {
    /**
     * The key serves both as the persisted flag name and as the seed of the claim id.
     */
    private static final String CLAIMED = "b7_settlements.starter_trader_xp";
    private static final long BASE_XP = 500L;

    private StarterTraderXp() {
    }

    static void onSecuredInteraction(ServerPlayer player, MacroPlanTraderChain.Trader trader) {
        if (trader.tier() != 1 || player.isCreative()) return;
        StarterTraderChallengeBridge.onSecuredContact(player);
        CompoundTag root = Bruecke2.persistentData(player);
        CompoundTag persisted = root.getCompoundOrEmpty("PlayerPersisted");
        if (persisted.getBooleanOr(CLAIMED, false)) return;
        UUID character = player.getUUID();
        CharacterProgressionApi.Snapshot before = CharacterProgressionApi.snapshot(character).orElse(null);
        if (before == null) return;
        // A name-based UUID built from the key and the player UUID is the same on every call for a
        // given player, which lets the progression side answer "already_applied" on a repeat
        // request.
        UUID claimId = UUID.nameUUIDFromBytes((CLAIMED + ':' + character).getBytes(StandardCharsets.UTF_8));
        CharacterProgressionApi.AwardResult result = CharacterProgressionApi.award(
                character,
                new CharacterProgressionApi.AwardRequest(
                        CharacterProgressionApi.AwardSource.CHALLENGE_CLAIMED,
                        claimId,
                        BASE_XP,
                        before.revision()
                )
        );
        // Any other result code leaves the flag unset, so the next secured contact tries again.
        if (result.acceptedXp() > 0L || "at_cap".equals(result.code()) || "already_applied".equals(result.code())) {
            persisted.putBoolean(CLAIMED, true);
            root.put("PlayerPersisted", persisted);
        }
        if (result.acceptedXp() > 0L) {
            player.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.starter_trader_xp",
                    result.acceptedXp()
            ));
        }
    }
}
