package dev.drasafen.mixin;

import dev.drasafen.core.BlockTraits;
import dev.drasafen.game.BlockPhysics;
import dev.drasafen.game.DiscoveryBlock;

import java.util.Optional;

import net.minecraft.class_1922;
import net.minecraft.class_1927;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_5362;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives discovery blocks the explosion resistance of their traits at the position.
 * A fluid's resistance still applies if it is higher. Without traits the vanilla
 * value is kept.
 */
@Mixin(class_5362.class)
public abstract class DiscoveryExplosionMixin {
 @Inject(method = "getBlockExplosionResistance", at = @At("HEAD"),
  cancellable = true)
 private void resistance(class_1927 explosion, class_1922 world, class_2338 pos,
  class_2680 state, class_3610 fluid, CallbackInfoReturnable<Optional<Float>> ci) {
  // The block type is checked first, so BlockPhysics is queried only for discovery blocks.
  if (state.method_26204() instanceof DiscoveryBlock) {
   BlockTraits traits = BlockPhysics.at(world, pos);
   if (traits != null) {
    // Example: trait resistance 2.0 over a fluid value of 100.0 returns 100.0. Trait 6.0 with
    // fluid 0.0 returns 6.0. The Optional is never empty here.
    ci.setReturnValue(Optional.of(Math.max(
     traits.resistance(), fluid.method_15760())));
   }
  }
 }
}
