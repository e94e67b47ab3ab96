/*
 * Observes a server player's Fair Terms rank, progression ledger and heavy-equipment quote on the
 * server thread, and turns them into a price quote or an Admission. observe reads ranks and ledger
 * twice, around the equipment read. It rejects the result if the two reads differ, if the
 * revisions disagree, if the equipment quote is not current, if a nested read happened, or if any
 * captured player state (menu, connection, inventory, held stacks, game tick) changed meanwhile.
 * admit binds the caller's expected rank and equipment basis points to one observation;
 * stillCurrent later re-observes and compares. Every indeterminate case yields null or -1 instead
 * of a quote.
 */
package de.quavero.settlements.runtime.economy;

import de.morau.dtccore.api.CharacterProgressionApi;
import de.morau.dtccore.api.EquipmentTradeApi;
import de.morau.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Server-thread Fair Terms quote. The rank, ledger, heavy-equipment quote and
 * player state observed for a quote must stay unchanged for an admission to
 * remain current; an indeterminate observation yields no quote.
 */
public final class FairTermsAccess {
    /**
     * Holds a one-element flag only while an observation runs on this thread; a non-null value
     * means an outer observe is in progress.
     */
    private static final ThreadLocal<boolean[]> READING = new ThreadLocal<>();

    private FairTermsAccess() {}

    /**
     * Returns -1 when no determinate observation is available, and admits() never accepts that
     * value.
     */
    public static int pricingRank(Player player) {
        Observation observation = observe(player);
        return observation == null ? -1 : observation.priceRank();
    }

    public record PriceQuote(int rank, int equipmentBasisPoints) {}

    public static PriceQuote pricingQuote(Player player) {
        Observation observation = observe(player);
        return observation == null ? null
                : new PriceQuote(observation.priceRank(),
                        observation.equipment().basisPoints());
    }

    /**
     * Expects no heavy-equipment allowance, so it fails whenever the observed quote carries 500
     * basis points.
     */
    public static Admission admit(Player player, int rank) {
        return admit(player, rank, 0);
    }

    /**
     * Null unless the observed rank and equipment basis points equal the caller's values. With an
     * observed rank of 3 and 500 points, admit(player, 3, 500) succeeds and admit(player, 3, 0)
     * returns null.
     */
    public static Admission admit(Player player, int rank,
            int equipmentBasisPoints) {
        Observation observation = observe(player);
        return observation != null
                && admits(observation.priceRank(),
                        observation.equipment().basisPoints(), rank,
                        equipmentBasisPoints)
                        ? new Admission(observation) : null;
    }

    static boolean admits(int priceRank, int basisPoints, int rank,
            int equipmentBasisPoints) {
        return rank >= 0 && priceRank == rank
                && validEquipmentBasisPoints(equipmentBasisPoints)
                && basisPoints == equipmentBasisPoints;
    }

    /**
     * Accepts only 0 and 500, the same two values that FairTermsPricing.basisPoints allows.
     */
    static boolean validEquipmentBasisPoints(int basisPoints) {
        return basisPoints == 0 || basisPoints == 500;
    }

    public static final class Admission {
        private final Observation before;

        private Admission(Observation before) {
            this.before = before;
        }

        /**
         * Checks the equipment quote both before and after the fresh observation. The new
         * observation must match the old one by identity of player, level, menu, inventory,
         * connection and held stacks, and by held-stack contents, skill snapshot and ledger.
         */
        public boolean stillCurrent() {
            if (!before.equipment().current().getAsBoolean())
                return false;
            Observation observation = observe(before.player());
            return observation != null && before.sameBasis(observation)
                    && sameProjection(before.snapshot(),
                            observation.snapshot())
                    && before.ledger().equals(observation.ledger())
                    && before.equipment().current().getAsBoolean();
        }
    }

    /**
     * Plain Optional equality, so two empty snapshots count as the same.
     */
    static boolean sameProjection(Optional<CharacterSkillRanks.Snapshot> before, Optional<CharacterSkillRanks.Snapshot> after) {
        return before.equals(after);
    }

    /**
     * Compares with a CurrencyAdapter snapshot slot by slot, counts and components included, then
     * the offhand. A different list length counts as changed.
     */
    public static boolean unchangedInventory(Player player,
            CurrencyAdapter.InventorySnapshot snapshot) {
        var items = player.getInventory().getNonEquipmentItems();
        if (items.size() != snapshot.items().size())
            return false;
        for (int index = 0; index < items.size(); index++)
            if (!ItemStack.matches(
                    items.get(index), snapshot.items().get(index)))
                return false;
        return ItemStack.matches(
                player.getInventory().getItem(Inventory.SLOT_OFFHAND),
                snapshot.offhand());
    }

    private static Observation observe(Player player) {
        // A read re-entered during an observation marks that observation as indeterminate.
        boolean[] reading = READING.get();
        if (reading != null) {
            reading[0] = true;
            return null;
        }
        if (!(player instanceof ServerPlayer serverPlayer))
            return null;
        var level = serverPlayer.level();
        var server = level.getServer();
        // Rejects, before anything is read: calls off the server thread, removed, dead or
        // spectating players, and a player object no longer registered under its UUID.
        if (!server.isSameThread() || serverPlayer.isRemoved()
                || !serverPlayer.isAlive() || serverPlayer.isSpectator()
                || server.getPlayerList().getPlayer(
                        serverPlayer.getUUID()) != serverPlayer)
            return null;

        // Installed before the external reads, so any re-entrant observe they trigger is recorded
        // in this flag.
        boolean[] flag = new boolean[1];
        READING.set(flag);
        try {
            var menu = serverPlayer.containerMenu;
            var connection = serverPlayer.connection;
            boolean creative = serverPlayer.getAbilities().instabuild;
            var inventory = serverPlayer.getInventory();
            int slot = inventory.getSelectedSlot();
            var main = serverPlayer.getMainHandItem();
            var off = serverPlayer.getOffhandItem();
            // The copies let later checks detect in-place changes to the same stack objects, which
            // reference comparison alone would miss.
            var mainCopy = main.copy();
            var offCopy = off.copy();
            long tick = level.getGameTime();
            var first = CharacterProgressionApi.skillRanksSnapshot(
                    server, serverPlayer.getUUID());
            var ledger = CharacterProgressionApi.snapshot(
                    serverPlayer.getUUID());
            var equipment = EquipmentTradeApi.read(serverPlayer);
            // The second read of ranks and ledger, after the equipment read, detects a change made
            // while reading. If a rank snapshot exists, a ledger must also exist, with a revision
            // equal to the snapshot's owner revision.
            var second = CharacterProgressionApi.skillRanksSnapshot(
                    server, serverPlayer.getUUID());
            var secondLedger = CharacterProgressionApi.snapshot(
                    serverPlayer.getUUID());
            if (equipment == null || !first.equals(second)
                    || !ledger.equals(secondLedger)
                    || first.isPresent()
                            && (ledger.isEmpty() || first.orElseThrow()
                                    .ownerRevision() != ledger.orElseThrow()
                                            .revision())
                    || flag[0] || !equipment.current().getAsBoolean())
                return null;
            // Requires the same game tick, menu, connection, creative flag, inventory, selected
            // slot and held stacks as captured at the start. The whole observation therefore
            // describes one unchanged moment.
            if (flag[0] || serverPlayer.level() != level
                    || level.getGameTime() != tick
                    || !server.isSameThread()
                    || serverPlayer.containerMenu != menu
                    || serverPlayer.connection != connection
                    || serverPlayer.getAbilities().instabuild != creative
                    || serverPlayer.hasDisconnected()
                    || serverPlayer.getInventory() != inventory
                    || inventory.getSelectedSlot() != slot
                    || serverPlayer.getMainHandItem() != main
                    || serverPlayer.getOffhandItem() != off
                    || !ItemStack.matches(main, mainCopy)
                    || !ItemStack.matches(off, offCopy)
                    || serverPlayer.isRemoved() || !serverPlayer.isAlive()
                    || serverPlayer.isSpectator()
                    || server.getPlayerList().getPlayer(
                            serverPlayer.getUUID()) != serverPlayer)
                return null;
            return flag[0]
                    ? null : new Observation(serverPlayer, level, menu,
                            inventory, slot, main, off, mainCopy, offCopy,
                            first, ledger, equipment, connection, creative);
        } catch (RuntimeException | LinkageError failure) {
            return null;
        } finally {
            // Always cleared, so the next observe on this thread is not taken as nested.
            READING.remove();
        }
    }

    private record Observation(ServerPlayer player, ServerLevel level,
            AbstractContainerMenu menu, Inventory inventory, int slot,
            ItemStack main, ItemStack off, ItemStack mainCopy,
            ItemStack offCopy,
            Optional<CharacterSkillRanks.Snapshot> snapshot,
            Optional<CharacterProgressionApi.Snapshot> ledger,
            EquipmentTradeApi.Quote equipment,
            ServerGamePacketListenerImpl connection, boolean creative) {
        /**
         * Rank 0 when no skill snapshot exists.
         */
        int priceRank() {
            return snapshot
                    .map(value -> value.rank(
                            CharacterSkillRanks.Role.FAIR_TERMS))
                    .orElse(0);
        }

        /**
         * Uses reference identity for the captured objects and content comparison for the
         * held-stack copies. Either replacing a stack or changing one breaks the basis.
         */
        boolean sameBasis(Observation other) {
            return player == other.player && level == other.level
                    && menu == other.menu && inventory == other.inventory
                    && connection == other.connection
                    && creative == other.creative
                    && equipment.basisPoints() == other.equipment.basisPoints()
                    && slot == other.slot && main == other.main
                    && off == other.off
                    && ItemStack.matches(mainCopy, other.mainCopy)
                    && ItemStack.matches(offCopy, other.offCopy);
        }
    }
}
