/*
 * Stops the grindstone's merge step from combining two discovery stacks that Stacks.incompatible
 * rejects, answering before the vanilla merge code runs.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Stacks;

import net.minecraft.class_1799;
import net.minecraft.class_3803;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps unlike discoveries from being merged on the vanilla grindstone. */
@Mixin(class_3803.class)
public abstract class GrindstoneIdentityMixin {
    @Inject(method = "mergeItems", at = @At("HEAD"), cancellable = true)
    private void identity(
            class_1799 first, class_1799 second, CallbackInfoReturnable<class_1799> cir) {
        // Setting field_8037 at HEAD cancels the merge, so the vanilla body never runs for such a
        // pair; other pairs fall through untouched.
        if (Stacks.incompatible(first, second)) cir.setReturnValue(class_1799.field_8037);
    }
}
