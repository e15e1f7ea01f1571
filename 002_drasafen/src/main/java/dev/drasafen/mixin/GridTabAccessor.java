/*
 * Getter imagine$layout for the layout field of class_8086 tabs; CreateWorldMoreTabMixin adds its
 * challenge button there.
 */
package dev.drasafen.mixin;

import net.minecraft.class_7845;
import net.minecraft.class_8086;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8086.class)
public interface GridTabAccessor {
 @Accessor("layout")
 class_7845 imagine$layout();
}
