/*
 * Ties the player's advancement tracker to Captive. While Captive.active holds for the server,
 * each flush queues the server's root nodes for visibility updates, and the visibility redirect
 * also shows nodes whose display is present with method_824 false. award is bracketed:
 * Captive.beforeGrant runs at its head, before vanilla changes anything, and Captive.completed
 * runs at its return only when award returned true.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Captive;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_8005;
import net.minecraft.class_8779;
import net.minecraft.class_8781;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2985.class)
public abstract class CaptiveAdvancementMixin {
 @Shadow
 private class_3222 field_13391;

 @Shadow
 private boolean field_13396;

 @Shadow
 @Final
 private Set<class_8781> field_41736;

 @Inject(method = "flushDirty", at = @At("HEAD"))
 private void captive$showTasks(class_3222 player, CallbackInfo info) {
  // Roots are queued only when the shadowed flag field_13396 is set and Captive is active; they go
  // into field_41736 before vanilla flushDirty runs, and the set ignores duplicates.
  if (field_13396 && Captive.active(player.method_37908().method_8503())) {
   for (class_8781 root : player.method_37908().method_8503().method_3851().method_53646().method_715()) {
    field_41736.add(root);
   }
  }
 }

 @Redirect(
  method = "updateTreeVisibility",
  at = @At(value = "INVOKE", target = "Lnet/minecraft/server/advancements/AdvancementVisibilityEvaluator;evaluateVisibility(Lnet/minecraft/advancements/AdvancementNode;Ljava/util/function/Predicate;Lnet/minecraft/server/advancements/AdvancementVisibilityEvaluator$Output;)V")
 )
 private void captive$visibleTree(class_8781 root, Predicate<class_8781> done, class_8005.class_8006 consumer) {
  boolean active = Captive.active(field_13391.method_37908().method_8503());
  // Vanilla evaluation still runs with the same root and predicate; only its output is widened.
  // Example: a node reported hidden, with active true and a present display whose method_824 is
  // false, reaches the consumer as visible.
  class_8005.method_48031(root, done, (advancement, visible) ->
   consumer.accept(advancement, visible || (active && advancement.method_53647().comp_1913()
    .filter(display -> !display.method_824()).isPresent())));
 }

 @Inject(method = "award", at = @At("HEAD"))
 private void captive$baseline(class_8779 advancement, String criterion, CallbackInfoReturnable<Boolean> info) {
  Captive.beforeGrant(field_13391);
 }

 @Inject(method = "award", at = @At("RETURN"))
 private void captive$completed(class_8779 advancement, String criterion, CallbackInfoReturnable<Boolean> info) {
  if (info.getReturnValueZ()) {
   Captive.completed(field_13391, advancement);
  }
 }
}
