/*
 * Gives a player a one-time bicycle item when they claim one specific route reward, the one that
 * unlocks tier 2 from tier 1. A copy-on-death player attachment records that the item was
 * delivered, so a repeated claim only retries the progression step. claim first rechecks the route
 * offer and free inventory space, then inserts the item, sets the receipt and calls the
 * progression claim. On success it saves the player's data and reports the gain; on any other
 * outcome it removes the receipt and restores the currency snapshot.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.serialization.Codec;

import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.calsator.neofab.zusatz.Zusatz;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Route-bicycle availability, receipt, and exchange. */
@EventBusSubscriber(modid = "b7_settlements")
public final class TraderRouteBicycle {

    private static final int NORMAL_BUTTON = 13_002;
    private static final int BICYCLE_BUTTON = 13_003;
    /**
     * Only this claim id is eligible for the bicycle.
     */
    private static final String CLAIM = "b7_settlements:claim/route_start_forest_to_burnt_forest";
    /**
     * Looked up in the item registry on each use; bicycle() returns null when the id is not
     * registered, which disables visible and claim.
     */
    private static final Identifier BICYCLE =
            Identifier.parse("b7_vehicles:rostesel");
    /**
     * Defaults to false, is stored under the field "claimed", and is copied on death so a
     * respawned player keeps the receipt.
     */
    private static final AttachmentType<Boolean> RECEIPT = AttachmentType.builder(
            () -> false).serialize(Codec.BOOL.fieldOf("claimed")).copyOnDeath().build();

    private TraderRouteBicycle() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                Identifier.parse("b7_settlements:t1_route_bicycle_claim"), () -> RECEIPT);
    }

    /**
     * A null view is never visible; otherwise the view must describe this claim moving from tier 1
     * to tier 2.
     */
    public static boolean visible(TraderMenuData.RouteOfferView view) {
        return view != null && view.sourceTier() == 1 && view.unlockedTier() == 2
                && CLAIM.equals(view.claimId()) && bicycle() != null;
    }

    static boolean isRouteButton(int buttonId) {
        return buttonId == NORMAL_BUTTON || buttonId == BICYCLE_BUTTON;
    }

    static TraderProgressionService.ClaimOutcome claim(TraderProgressionService progression,
            ServerPlayer player, UUID settlement, String claim) {
        // The offer is re-read from the progression service instead of relying only on the claim
        // argument.
        TraderProgressionService.RouteOffer offer = progression.view(player, settlement)
                .routeOffer();
        Item item = bicycle();
        if (item == null || !CLAIM.equals(claim) || offer == null
                || !CLAIM.equals(offer.claimId()) || offer.sourceTier() != 1
                || offer.unlockedTier() != 2) {
            return unavailable();
        }
        // Receipt already set: the bicycle was handed out earlier, so only the progression claim
        // is attempted and no second item is given.
        if (Boolean.TRUE.equals(Zusatz.getExistingDataOrNull(player, RECEIPT))) {
            return progression.claim(player, settlement, claim);
        }

        Inventory inventory = player.getInventory();
        // At least one empty non-equipment slot is required, so a full inventory is refused before
        // anything is changed.
        if (!InventoryDelivery.available(inventory)
                || inventory.getNonEquipmentItems().stream().noneMatch(ItemStack::isEmpty)) {
            player.sendOverlayMessage(Component.translatable(
                    "gui.b7_settlements.trader.route_bicycle_full"));
            return unavailable();
        }

        // Both snapshots are taken before insertion: the currency one for rollback, the gain one
        // for afterCommit.
        CurrencyAdapter currency = new CurrencyAdapter();
        CurrencyAdapter.InventorySnapshot currencyBefore = currency.snapshot(player);
        ConfirmedInventoryGain.Snapshot before = ConfirmedInventoryGain.capture(player);
        ItemStack stack = new ItemStack(item);
        boolean persist = false;
        TraderProgressionService.ClaimOutcome outcome;
        try {
            InventoryDelivery.Result inserted = InventoryDelivery.insert(
                    inventory, stack, 1);
            // Anything but exactly one inserted with no remainder returns unavailable, and persist
            // is still false, so finally takes the rollback branch.
            if (inserted.inserted() != 1 || inserted.remainder() != 0) {
                player.sendOverlayMessage(Component.translatable(
                        "gui.b7_settlements.trader.route_bicycle_full"));
                return unavailable();
            }

            // The receipt is set before claiming so that, on success, it is saved together with
            // the claim.
            Zusatz.setData(player, RECEIPT, true);
            outcome = progression.claim(player, settlement, claim);
            // Only a CLAIMED status keeps the receipt; every other status is rolled back in
            // finally.
            persist = outcome.status() == TraderProgressionService.ClaimStatus.CLAIMED;
        } catch (RuntimeException exception) {
            /* Keep the receipt only if the saved progression already records the claim. */
            persist = TraderProgressionSavedData.get(player.level().getServer())
                    .player(player.getUUID()).claimed(claim);
            throw exception;
        } finally {
            // On success the player data is written at once; otherwise the receipt is dropped and
            // the currency snapshot is restored.
            if (persist) {
                Zusatz.getPlayerIo(player.level().getServer().getPlayerList()).save(player);
            } else {
                Zusatz.removeData(player, RECEIPT);
                currency.restore(player, currencyBefore);
            }
        }

        if (persist) {
            try {
                // Reports the one inserted bicycle against the inventory state captured before
                // insertion.
                ConfirmedInventoryGain.afterCommit(player, before, stack, 1);
            } catch (RuntimeException | LinkageError ignored) {
                /* The bicycle is already committed. */
            }
        }
        return outcome;
    }

    private static Item bicycle() {
        // Filtering on the registry key makes sure a fallback entry returned for an unknown id is
        // not used as the bicycle.
        return BuiltInRegistries.ITEM.getOptional(BICYCLE)
                .filter(value -> BICYCLE.equals(BuiltInRegistries.ITEM.getKey(value)))
                .orElse(null);
    }

    /**
     * UNAVAILABLE outcome with its flag set to false.
     */
    private static TraderProgressionService.ClaimOutcome unavailable() {
        return new TraderProgressionService.ClaimOutcome(
                TraderProgressionService.ClaimStatus.UNAVAILABLE, false);
    }
}
