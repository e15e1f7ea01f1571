/*
 * Adds a cycling challenge button to the create-world screen's More tab once the tab is built. The
 * screen is cast to WorldModeSelection, which holds the chosen mode, and the tab's grid comes from
 * GridTabAccessor.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.WorldModeSelection;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_525;
import net.minecraft.class_7845;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.CreateWorldScreen$MoreTab")
public abstract class CreateWorldMoreTabMixin {
 @Inject(method = "<init>", at = @At("TAIL"))
 private void imagine$options(class_525 screen, CallbackInfo ci) {
  WorldModeSelection choice = (WorldModeSelection)screen;
  class_7845 grid = ((GridTabAccessor)this).imagine$layout();
  class_4185 mode = class_4185.method_46430(class_2561.method_43470("Challenge: " + choice.imagineMode().label), button -> {
   // Each click advances the stored mode with next() and rewrites both the label and the tooltip
   // from the new mode.
   choice.imagineMode(choice.imagineMode().next());
   button.method_25355(class_2561.method_43470("Challenge: " + choice.imagineMode().label));
   button.method_47400(class_7919.method_47407(class_2561.method_43470(choice.imagineMode().tooltip())));
  }).method_46432(210).method_46431();
  // The tooltip is set here as well because the click handler only sets it after a click.
  mode.method_47400(class_7919.method_47407(class_2561.method_43470(choice.imagineMode().tooltip())));
  grid.method_46452(mode, 3, 0);
 }
}
