package dev.drasafen.mixin;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.runtime.BehaviorHost;
import dev.drasafen.runtime.LivePrograms;

import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores a stack's live behavior module and forwards inventory ticks to item scripts.
 */
@Mixin(class_1799.class)
public class ItemBehaviorMixin implements BehaviorHost {

    /**
     * Holds one module per stack instance and is null until drasafen$setModule is called.
     */
    @Unique
    private Object drasafen$module;

    @Override
    public Object drasafen$getModule() {
        return drasafen$module;
    }

    @Override
    public void drasafen$setModule(Object module) {
        drasafen$module = module;
    }

    // Inventory ticks for players; block and robot families get none.

    @Inject(method = "inventoryTick", at = @At("HEAD"))
    private void inventory(
            class_1937 level,
            class_1297 entity,
            int slot,
            boolean held,
            CallbackInfo ci) {
        // Scripts run only with a server level; client-side ticks return here.
        if (!(level instanceof class_3218 server)) return;
        // Looked up on every server tick, for any entity, before the family and player checks.
        Discovery d = LivePrograms.item((class_1799) (Object) this, server);
        if (d != null
                && !Set.of("block", "robot").contains(d.family())
                && entity instanceof class_3222 player) {
            // The script receives the slot index in its amount field.
            ScriptRuntime.itemEvent("on_inventory_tick", (class_1799) (Object) this, player,
                    c -> c.amount = slot);
        }
    }

}
