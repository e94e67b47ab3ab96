/*
 * Gives VendingSaleInventoryScope access to an Inventory's item list, selected slot and change
 * counter through the Access interface, and brackets each setItem call with enter and leave calls
 * on that scope. Inside the bracket, just before the list store, the scope decides whether to take
 * over the store; if it does, setItem stops there.
 */
package de.quavero.settlements.runtime.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.quavero.settlements.runtime.economy.VendingSaleInventoryScope;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes Inventory internals to VendingSaleInventoryScope and scopes every
 * Inventory.setItem call for it.
 */
@Mixin(Inventory.class)
public abstract class VendingInventorySaleMixin
    implements VendingSaleInventoryScope.Access {

  @Shadow @Final private NonNullList<ItemStack> items;
  @Shadow private int selected;
  @Shadow private int timesChanged;

  @Override
  public NonNullList<ItemStack> dtcVendingItems() {
    return items;
  }

  @Override
  public int dtcVendingSelected() {
    return selected;
  }

  @Override
  public void dtcVendingChanged() {
    // Lets the scope advance timesChanged after editing items directly, since writes to the
    // shadowed list bypass Inventory's own methods.
    timesChanged++;
  }

  @WrapMethod(method = "setItem")
  private void dtcVendingSetItemScope(
      int slot,
      ItemStack item,
      Operation<Void> original
  ) {
    Object token = VendingSaleInventoryScope.enterSetItem((Inventory)(Object)this);
    try {
      original.call(slot, item);
    } finally {
      VendingSaleInventoryScope.leaveSetItem(token);
    }
  }

  /**
   * Runs just before setItem calls NonNullList.set; when the scope defers the
   * store, the rest of setItem is cancelled.
   */
  @Inject(
      method = "setItem",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/core/NonNullList;set(ILjava/lang/Object;)Ljava/lang/Object;"
      ),
      cancellable = true,
      require = 1
  )
  private void dtcVendingAfterHeadNotice(int slot, ItemStack item, CallbackInfo ci) {
    if (VendingSaleInventoryScope.deferOwnStore(
        (Inventory)(Object)this,
        slot,
        item
    )) {
      ci.cancel();
    }
  }
}
