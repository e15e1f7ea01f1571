package dev.drasafen.mixin;

import dev.drasafen.game.WorldRules;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs world rule entity ticks after the server world's normal entity tick, for entities the rules
 * are ticking. Errors in a rule are reported.
 */
@Mixin(class_3218.class)
public abstract class WorldRuleTickMixin {

    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void drasafen$rules(class_1297 entity, CallbackInfo info) {
        // Checked before the try, so entities the rules do not tick skip the call entirely.
        if (!WorldRules.ticking(entity)) return;
        try {
            WorldRules.entityTick(
                    (class_3218) (Object) this,
                    entity);
        } catch (RuntimeException hostError) {
            // Catching here keeps a failing rule from propagating out of tickNonPassenger.
            WorldRules.hostError("on_entity_tick", hostError);
        }
    }
}
