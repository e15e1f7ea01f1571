/*
 * Hooks the head of every container menu's clicked handler and skips all of vanilla's slot
 * handling for that click whenever DreamProtection.blocks returns true for the clicking player;
 * slot, button and action are not consulted.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.DreamProtection;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels container clicks of players that dream protection blocks. */
@Mixin(class_1703.class)
public abstract class DreamInventoryMixin {
 @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
 private void drasafen$dreamInventory(int slotIndex, int button,
  class_1713 action, class_1657 player, CallbackInfo info) {
  if (DreamProtection.blocks(player)) {
   info.cancel();
  }
 }
}
