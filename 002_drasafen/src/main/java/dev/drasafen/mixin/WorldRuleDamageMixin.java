package dev.drasafen.mixin;

import dev.drasafen.game.WorldRules;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets world rules replace incoming damage. A null result keeps vanilla damage, NaN cancels it,
 * and an error in a rule is reported and leaves the damage unchanged.
 */
@Mixin(class_1309.class)
public abstract class WorldRuleDamageMixin {

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void drasafen$rules(
            class_1282 source, float amount, CallbackInfoReturnable<Boolean> info) {
        class_1309 self = (class_1309) (Object) this;
        Float replacement;
        try {
            // Only RuntimeException is caught; after reporting it, vanilla hurt runs with the
            // original amount.
            replacement = WorldRules.damage(self, source, amount);
        } catch (RuntimeException hostError) {
            WorldRules.hostError("on_damage", hostError);
            return;
        }
        if (replacement == null) return;
        // NaN returns false without running vanilla hurt. Any other number is applied through
        // redamage in place of the original amount.
        info.setReturnValue(
                replacement.isNaN() ? false : WorldRules.redamage(self, source, replacement));
    }
}
