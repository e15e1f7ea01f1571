/*
 * Replaces the stillValid call in tick with ScreenCallbacks.canUse, given the same menu and
 * player. Whatever canUse returns decides whether tick treats the open menu as still valid.
 */
package dev.drasafen.mixin;

import dev.drasafen.runtime.ScreenCallbacks;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Runs the per-tick check that the open menu is still usable through {@link ScreenCallbacks},
 * so a failing generated menu closes instead of crashing the tick.
 */
@Mixin(class_3222.class)
public abstract class GeneratedScreenValidityMixin {
 @Redirect(method = "tick", at = @At(value = "INVOKE",
  target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;stillValid(Lnet/minecraft/world/entity/player/Player;)Z"))
 private boolean stillValid(class_1703 screen, class_1657 player) {
  // Its result stands in for stillValid's.
  return ScreenCallbacks.canUse(screen, player);
 }
}
