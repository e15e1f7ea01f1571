/*
 * Before the anvil menu builds its result, reads both input slots through ForgingInventoryAccessor
 * and, when Stacks.incompatible rejects a same-item pair, clears the output and skips vanilla
 * createResult entirely.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Stacks;

import net.minecraft.class_1706;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Empties the anvil result when both inputs are the same item but their stacks are
 * incompatible.
 */
@Mixin(class_1706.class)
public abstract class AnvilIdentityMixin {
 @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
 private void identity(CallbackInfo ci) {
  ForgingInventoryAccessor access = (ForgingInventoryAccessor)this;
  class_1799 left = access.icInput().method_5438(0);
  class_1799 right = access.icInput().method_5438(1);
  if (!right.method_7960()
   && right.method_31574(left.method_7909())
   && Stacks.incompatible(left, right)) {
   // Overwriting slot 0 before cancelling keeps a result left over from earlier inputs from
   // staying in the output.
   access.icOutput().method_5447(0, class_1799.field_8037);
   ci.cancel();
  }
 }
}
