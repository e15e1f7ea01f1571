/*
 * After vanilla reads or writes the player's save fields, hands the same player and compound tag
 * to Captive.readPlayer or Captive.writePlayer, so Captive's state travels with the save.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Captive;

import net.minecraft.class_2487;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3222.class)
public abstract class CaptivePlayerDataMixin {
 @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
 private void captive$read(class_2487 nbt, CallbackInfo info) {
  // The cast goes through Object because this mixin class is not declared as the player type.
  Captive.readPlayer((class_3222)(Object)this, nbt);
 }

 @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
 private void captive$write(class_2487 nbt, CallbackInfo info) {
  Captive.writePlayer((class_3222)(Object)this, nbt);
 }
}
