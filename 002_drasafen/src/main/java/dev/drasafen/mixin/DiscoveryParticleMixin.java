/*
 * Sits on the particle engine and gives DiscoveryParticles the first say over item, crack and
 * destroy effects whenever a client level is set, with vanilla running when it declines. Its
 * particles are drawn from the queue stored under class_3999.field_17832, and its state is dropped
 * whenever vanilla clears particles.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.DiscoveryParticles;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.Stacks;

import java.util.Map;
import java.util.Queue;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2392;
import net.minecraft.class_2394;
import net.minecraft.class_2680;
import net.minecraft.class_3999;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands item, crack and break particles of discoveries to {@link DiscoveryParticles}
 * and lets it draw after the vanilla particles.
 */
@Mixin(class_702.class)
public abstract class DiscoveryParticleMixin {
 /**
  * The createParticle, crack and destroy hooks check this for null first, leaving vanilla
  * behaviour when no client level is set.
  */
 @Shadow
 protected class_638 field_3834;

 @Shadow
 @Final
 private Map<class_3999, Queue<class_703>> field_3830;

 @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
 private void discoveryItem(class_2394 effect, double x, double y, double z,
  double vx, double vy, double vz, CallbackInfoReturnable<class_703> ci) {
  if (this.field_3834 != null && effect instanceof class_2392 item) {
   // Only item particles whose stack has a Discovery definition are replaced; the returned
   // particle becomes createParticle's result.
   Discovery discovery = Stacks.definition(item.method_10289());
   if (discovery != null) {
    ci.setReturnValue(DiscoveryParticles.item(
     this.field_3834, discovery, x, y, z, vx, vy, vz));
   }
  }
 }

 @Inject(method = "crack", at = @At("HEAD"), cancellable = true)
 private void discoveryChip(class_2338 pos, class_2350 direction, CallbackInfo ci) {
  // Vanilla crack particles are skipped only when breaking returns true; false lets them spawn.
  if (this.field_3834 != null && DiscoveryParticles.breaking(
   this.field_3834, pos, direction)) ci.cancel();
 }

 @Inject(method = "destroy", at = @At("HEAD"), cancellable = true)
 private void discoveryBreak(class_2338 pos, class_2680 state, CallbackInfo ci) {
  if (this.field_3834 != null && DiscoveryParticles.broken(
   this.field_3834, pos, state)) ci.cancel();
 }

 @Inject(method = "render", at = @At("TAIL"))
 private void discoveryDraw(class_765 lightmap, class_4184 camera, float delta,
  CallbackInfo ci) {
  // Map.get returns null when no queue exists for that key, and that null is passed on as is.
  DiscoveryParticles.render(
   this.field_3830.get(class_3999.field_17832), lightmap, camera, delta);
 }

 @Inject(method = "clearParticles", at = @At("TAIL"))
 private void discoveryClear(CallbackInfo ci) {
  DiscoveryParticles.clear();
 }
}
