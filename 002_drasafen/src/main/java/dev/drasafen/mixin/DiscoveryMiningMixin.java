/*
 * Wraps destroyBlock so the whole break runs inside BlockPhysics.postMine. postMine is handed the
 * traits that BlockPhysics.at reads for the position, and a callback that runs the original break.
 */
package dev.drasafen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.drasafen.game.BlockPhysics;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3225;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Keeps a discovery block's traits known while a player breaks it, so hardness and tool wear
 * still read them after its block entity is gone.
 */
@Mixin(class_3225.class)
public abstract class DiscoveryMiningMixin {
 @Shadow
 protected class_3218 field_14007;

 @WrapMethod(method = "destroyBlock")
 private boolean mine(class_2338 pos, Operation<Boolean> original) {
  // A one-element array lets the lambda hand out the original's result. It stays false if postMine
  // never runs the callback.
  boolean[] broken = new boolean[1];
  // The traits are read before the break removes the block entity.
  BlockPhysics.postMine(field_14007, pos, BlockPhysics.at(field_14007, pos),
   () -> broken[0] = original.call(pos));
  return broken[0];
 }
}
