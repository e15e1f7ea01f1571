/*
 * Replaces the getSoundType call inside levelEvent, so the sound comes from
 * DiscoveryParticles.sounds instead of the state alone.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.DiscoveryParticles;

import net.minecraft.class_2338;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Plays a broken discovery block's sound from its traits rather than from the plain block.
 */
@Mixin(class_761.class)
public abstract class DiscoveryBreakSoundMixin {
 @Redirect(method = "levelEvent", at = @At(value = "INVOKE",
  target = "Lnet/minecraft/world/level/block/state/BlockState;getSoundType()Lnet/minecraft/world/level/block/SoundType;"))
 private class_2498 sound(class_2680 state, int event, class_2338 pos, int data) {
  // The handler gets the state, then levelEvent's own arguments, so the event's position and the
  // client's current level reach the lookup.
  return DiscoveryParticles.sounds(class_310.method_1551().field_1687, pos, state);
 }
}
