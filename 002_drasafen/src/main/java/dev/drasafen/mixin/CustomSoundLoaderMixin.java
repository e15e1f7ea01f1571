/*
 * Serves sounds of the CustomSounds namespace from CustomSounds.load at the head of
 * getCompleteBuffer, so the vanilla lookup never runs for them.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.CustomSounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2960;
import net.minecraft.class_4231;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4237.class)
public abstract class CustomSoundLoaderMixin {
 @Inject(
  method = "getCompleteBuffer(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/concurrent/CompletableFuture;",
  at = @At("HEAD"),
  cancellable = true
 )
 private void drasafen$pcm(
  class_2960 id,
  CallbackInfoReturnable<CompletableFuture<class_4231>> info
 ) {
  // Only sounds in this namespace are served from custom modules; all others load normally.
  if (!id.method_12836().equals(CustomSounds.NAMESPACE)) return;
  class_4231 sound = CustomSounds.load(id);
  // A null from load becomes a failed future naming the id rather than a null value; a found sound
  // is wrapped in an already-completed future, so the loading happens on the caller's thread.
  info.setReturnValue(sound == null
   ? CompletableFuture.failedFuture(new IllegalStateException("Undefined module sound " + id))
   : CompletableFuture.completedFuture(sound));
 }
}
