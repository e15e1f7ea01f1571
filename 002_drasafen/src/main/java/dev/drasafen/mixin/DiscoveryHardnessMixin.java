/*
 * Runs at the head of getDestroySpeed on each block state and answers only for states whose block
 * is a DiscoveryBlock, taking the value from BlockPhysics.at for the queried world and position
 * and returning its hardness unchanged.
 */
package dev.drasafen.mixin;

import dev.drasafen.core.BlockTraits;
import dev.drasafen.game.BlockPhysics;
import dev.drasafen.game.DiscoveryBlock;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives discovery blocks the hardness of their traits at the position. Without traits
 * the vanilla value is kept.
 */
@Mixin(class_4970.class_4971.class)
public abstract class DiscoveryHardnessMixin {
 @Inject(method = "getDestroySpeed", at = @At("HEAD"),
  cancellable = true)
 private void hardness(class_1922 world, class_2338 pos,
  CallbackInfoReturnable<Float> ci) {
  // The cast goes through Object because this mixin class is not declared as the block state type.
  if (((class_2680)(Object)this).method_26204() instanceof DiscoveryBlock) {
   BlockTraits traits = BlockPhysics.at(world, pos);
   if (traits != null) ci.setReturnValue(traits.hardness());
  }
 }
}
