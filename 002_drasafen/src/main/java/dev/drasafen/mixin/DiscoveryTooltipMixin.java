/*
 * Replaces one tooltip component's lines for Discovery stacks: when addToTooltip is asked for
 * class_9334.field_49632, the definition supplies the lines, from Stacks.tooltip when a tagline
 * reason exists, otherwise from the Stacks.lore component.
 */
package dev.drasafen.mixin;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.Stacks;

import java.util.function.Consumer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_9331;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1799.class)
public abstract class DiscoveryTooltipMixin {
 @Inject(method = "addToTooltip", at = @At("HEAD"), cancellable = true)
 private void currentLore(class_9331<?> component, class_1792.class_9635 context,
  Consumer<class_2561> lines, class_1836 type, CallbackInfo ci) {
  if (component != class_9334.field_49632) return;
  Discovery discovery = Stacks.definition((class_1799)(Object)this);
  if (discovery == null) return;
  // effectReasons is checked for null before the key lookup; the flag passed to Stacks.tooltip is
  // read from class_437.method_25442() each time the tooltip is built.
  if (discovery.effectReasons() != null
   && discovery.effectReasons().containsKey("tagline")) {
   Stacks.tooltip(discovery, class_437.method_25442()).forEach(lines);
  } else {
   Stacks.lore(discovery).method_57409(context, lines, type);
  }
  // Cancelling after either branch keeps vanilla from adding its own lines for this component as
  // well.
  ci.cancel();
 }
}
