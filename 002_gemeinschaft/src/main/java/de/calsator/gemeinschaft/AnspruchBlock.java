/*
 * Handles right-clicks on the claim block. It looks up the claim at the block's position and
 * records one on the spot if none exists and the spot is free. It then either lets the owner pick
 * the block back up or shows the claim info. The block's own use hook and the central right-click
 * listener both call klick, so both paths share one piece of logic.
 */
package de.calsator.gemeinschaft;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Der Anspruch-Block. Rechtsklick zeigt den Anspruch an (Anzeige), Shift+Rechtsklick mit leerer Hand
 * nimmt den Block zurück.
 */
public final class AnspruchBlock extends Block {

    public AnspruchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success, because claim data is read and changed on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) klick(sp, level, pos);
        return InteractionResult.SUCCESS;
    }

    /** Rechtsklick-Logik, geteilt mit dem zentralen RightClickBlock-Handler. */
    static void klick(ServerPlayer sp, Level level, BlockPos pos) {
        String dim = Mc.dim(level);
        Daten.Anspruch a = Schutz.anspruchAn(dim, pos.getX(), pos.getY(), pos.getZ());
        // A null claim means the block stands without a record, and it is added only when
        // platzierung returns null for this player.
        if (a == null) {
            // noch nicht eingetragen (z.B. direkt per /setblock gesetzt) → nachtragen
            Object[] belegung = Schutz.platzierung(Mc.server(sp), dim, pos.getX(), pos.getZ(), sp.getStringUUID());
            if (belegung != null) return; // bleibt Block ohne Wirkung
            a = Ereignisse.eintragen(sp, dim, pos);
        }
        // Pick-up needs all three conditions: sneaking, an empty main hand and ownership. Anyone
        // else falls through to the info display.
        if (sp.isShiftKeyDown() && sp.getMainHandItem().isEmpty() && a.besitzer.equals(sp.getStringUUID())) {
            level.removeBlock(pos, false);
            Daten.inhalt().ansprueche.remove(a);
            Daten.geaendert();
            ItemStack item = new ItemStack(Gemeinschaft.ANSPRUCH_ITEM.get());
            // With a full inventory the item is dropped at the player instead of being lost.
            if (!sp.getInventory().add(item)) sp.spawnAtLocation(Mc.level(sp), item);
            Mc.leiste(sp, Component.translatable("b7_gemeinschaft.claim.picked_up"));
            return;
        }
        Anzeige.info(sp, a);
    }
}
