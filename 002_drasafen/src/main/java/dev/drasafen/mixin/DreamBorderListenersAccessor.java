/*
 * Generates the getter drasafen$listeners for the world border's private listeners field,
 * returning the list object itself rather than a copy.
 */
package dev.drasafen.mixin;

import java.util.List;

import net.minecraft.class_2780;
import net.minecraft.class_2784;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the world border's listener list. */
@Mixin(class_2784.class)
public interface DreamBorderListenersAccessor {
 @Accessor("listeners")
 List<class_2780> drasafen$listeners();
}
