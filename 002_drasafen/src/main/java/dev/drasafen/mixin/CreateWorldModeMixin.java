/*
 * Adds a mode field to the target class through WorldModeSelection, STANDARD until imagineMode
 * sets it. During onCreate the selected dimensions pass through imagine$skyblock, which swaps them
 * for SoloModes.skyblockDimensions only in SKYBLOCK. When createNewWorldDirectory returns a
 * folder, imagine$writeMode writes the mode there with SoloModes.writeNewWorld. Both steps read
 * the field when they run, so the mode must be chosen before world creation starts.
 */
package dev.drasafen.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import dev.drasafen.client.WorldModeSelection;
import dev.drasafen.game.SoloModes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import net.minecraft.class_32;
import net.minecraft.class_525;
import net.minecraft.class_7193;
import net.minecraft.class_7723;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds the mode that the More tab's Challenge button picks, and hands it to the new world.
 */
@Mixin(class_525.class)
public abstract class CreateWorldModeMixin implements WorldModeSelection {
 @Unique
 private SoloModes.Mode imagine$mode = SoloModes.Mode.STANDARD;

 @Override
 public SoloModes.Mode imagineMode() {
  return imagine$mode;
 }

 @Override
 public void imagineMode(SoloModes.Mode mode) {
  imagine$mode = mode;
 }

 /**
  * Skyblock replaces the selected terrain, so its empty Overworld is swapped in before the
  * dimensions are baked into the new world.
  */
 @ModifyExpressionValue(method = "onCreate", at = @At(value = "INVOKE",
  target = "Lnet/minecraft/client/gui/screens/worldselection/WorldCreationContext;selectedDimensions()Lnet/minecraft/world/level/levelgen/WorldDimensions;"))
 private class_7723 imagine$skyblock(class_7723 dimensions, @Local class_7193 context) {
  // Every mode other than SKYBLOCK returns the dimensions unchanged, so vanilla creation proceeds
  // as usual.
  return imagine$mode == SoloModes.Mode.SKYBLOCK
   ? SoloModes.skyblockDimensions(context.method_45909(), dimensions) : dimensions;
 }

 /**
  * Writes the choice into the new world's folder, which the server's first start then reads. An
  * empty result means vanilla could not create the folder and has already said so.
  */
 @Inject(method = "createNewWorldDirectory", at = @At("RETURN"))
 private void imagine$writeMode(CallbackInfoReturnable<Optional<class_32.class_5143>> info) {
  // Without this check, the get below would throw on the empty Optional.
  if (info.getReturnValue().isEmpty()) return;
  try {
   SoloModes.writeNewWorld(info.getReturnValue().get(), imagine$mode);
  } catch (IOException error) {
   // The handler can declare no checked exception, so the failure is rethrown unchecked and leaves
   // createNewWorldDirectory instead of being lost.
   throw new UncheckedIOException(error);
  }
 }
}
