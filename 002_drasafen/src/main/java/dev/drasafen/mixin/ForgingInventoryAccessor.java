/*
 * Getters for a forging menu's inputSlots and resultSlots; AnvilIdentityMixin casts its anvil menu
 * to this to read the inputs and clear the result.
 */
package dev.drasafen.mixin;

import net.minecraft.class_1263;
import net.minecraft.class_1731;
import net.minecraft.class_4861;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a forging menu's input and result containers. */
@Mixin(class_4861.class)
public interface ForgingInventoryAccessor {
 @Accessor("inputSlots")
 class_1263 icInput();

 @Accessor("resultSlots")
 class_1731 icOutput();
}
