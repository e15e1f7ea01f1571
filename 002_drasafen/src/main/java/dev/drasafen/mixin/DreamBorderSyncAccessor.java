/*
 * Generates drasafen$target, returning the worldBorder field held by a class_2780.class_3976
 * instance.
 */
package dev.drasafen.mixin;

import net.minecraft.class_2780;
import net.minecraft.class_2784;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a border delegate's target. */
@Mixin(class_2780.class_3976.class)
public interface DreamBorderSyncAccessor {
 @Accessor("worldBorder")
 class_2784 drasafen$target();
}
