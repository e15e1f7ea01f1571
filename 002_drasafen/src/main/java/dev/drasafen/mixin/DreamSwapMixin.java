package dev.drasafen.mixin;

import dev.drasafen.game.DreamProtection;

import net.minecraft.class_2846;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels the hand swap player action of players that dream protection blocks. */
@Mixin(class_3244.class)
public abstract class DreamSwapMixin {
 @Shadow public class_3222 field_14140;

 @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
 private void drasafen$dreamSwap(class_2846 packet, CallbackInfo info) {
  // When method_18854 is false this returns without cancelling, and vanilla handles that call.
  if (!field_14140.method_37908().method_8503().method_18854()) return;
  // Only the field_12969 action is intercepted. Other player actions reach vanilla even for
  // blocked players.
  if (packet.method_12363() == class_2846.class_2847.field_12969
   && DreamProtection.blocks(field_14140)) {
   // Drop the swap and resync the player's inventory menu.
   info.cancel();
   field_14140.field_7498.method_34252();
  }
 }
}
