/*
 * Patches the vanilla repair recipe in two places. canCombine refuses pairs that
 * Stacks.incompatible rejects, and the result of assemble is rebuilt from the first discovery
 * input so that input's own data is carried over.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Stacks;

import net.minecraft.class_1799;
import net.minecraft.class_4317;
import net.minecraft.class_7225;
import net.minecraft.class_9304;
import net.minecraft.class_9334;
import net.minecraft.class_9694;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the vanilla repair recipe from combining different discoveries. A repaired discovery is a
 * copy of its first input that takes the recipe's damage and enchantments.
 */
@Mixin(class_4317.class)
public abstract class RepairRecipeMixin {

    @Inject(method = "canCombine", at = @At("HEAD"), cancellable = true)
    private static void sameDiscovery(class_1799 first, class_1799 second, CallbackInfoReturnable<Boolean> cir) {
        // Answering false at HEAD skips the vanilla check for such pairs.
        if (Stacks.incompatible(first, second)) cir.setReturnValue(false);
    }

    @Inject(method = "assemble(Lnet/minecraft/world/item/crafting/CraftingInput;Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/world/item/ItemStack;", at = @At("RETURN"), cancellable = true)
    private void preserve(class_9694 input, class_7225.class_7874 registries, CallbackInfoReturnable<class_1799> cir) {
        class_1799 repaired = cir.getReturnValue();
        // An empty result is returned unchanged.
        if (repaired.method_7960()) return;

        // Slots are scanned in order and only the first discovery input is used; with no discovery
        // input the vanilla result stays.
        for (int slot = 0; slot < input.method_59983(); slot++) {
            class_1799 original = input.method_59984(slot);
            if (Stacks.definition(original) == null) continue;
            class_1799 result = original.method_46651(1);
            // The repaired damage is capped one below result.method_7936(); for example, 300
            // against 250 gives 249.
            result.method_7974(Math.min(repaired.method_7919(), result.method_7936() - 1));
            // Enchantments from the vanilla result replace the copy's, with field_49385 used when
            // the result has none.
            result.method_57379(class_9334.field_49633,
                    repaired.method_57825(class_9334.field_49633, class_9304.field_49385));
            cir.setReturnValue(result);
            return;
        }
    }
}
