/*
 * Lets the chat screen take long /ic commands: after init the shadowed field_2382 gets 32000
 * through method_1880, and normalizeChatMessage returns /ic text early without vanilla processing.
 */
package dev.drasafen.mixin;

import net.minecraft.class_342;
import net.minecraft.class_408;

import org.apache.commons.lang3.StringUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_408.class)
abstract class ChatCommandLengthMixin {
 @Shadow
 protected class_342 field_2382;

 @Inject(method = "init", at = @At("TAIL"))
 private void drasafen$longerField(CallbackInfo ci) {
  field_2382.method_1880(32000);
 }

 @Inject(method = "normalizeChatMessage", at = @At("HEAD"), cancellable = true)
 private void drasafen$keepLongCommand(String text, CallbackInfoReturnable<String> result) {
  String clean = StringUtils.normalizeSpace(text.trim());
  // Example: "  /ic  a   b " is trimmed and its whitespace runs collapsed to "/ic a b", which is
  // returned; text not starting with "/ic " falls through to vanilla.
  if (clean.startsWith("/ic ")) result.setReturnValue(clean);
 }
}
