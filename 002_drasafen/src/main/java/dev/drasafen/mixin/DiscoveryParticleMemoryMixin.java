/*
 * Watches chunk block writes in client-side levels: at the head of setBlockState,
 * DiscoveryParticles.remember receives the level, the position and the incoming state.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.DiscoveryParticles;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2818.class)
public abstract class DiscoveryParticleMemoryMixin {
 @Shadow
 @Final
 private class_1937 field_12858;

 @Inject(method = "setBlockState", at = @At("HEAD"))
 private void discoveryRemember(class_2338 pos, class_2680 state, boolean moving,
  CallbackInfoReturnable<class_2680> ci) {
  // The pattern match limits this to chunks whose level is a class_638; chunks of any other level
  // class pass through untouched.
  if (this.field_12858 instanceof class_638 client) {
   // Tell the particle code about client block changes before they are applied.
   DiscoveryParticles.remember(client, pos, state);
  }
 }
}
