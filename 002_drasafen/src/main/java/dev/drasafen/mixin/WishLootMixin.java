/*
 * At the end of getRandomItemsRaw, after the table's own rolls are emitted, hands the table, the
 * loot context and the same drop consumer to WishDrops.appendContainerLoot. Anything added follows
 * the rolled items.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.WishDrops;

import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_47;
import net.minecraft.class_52;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the chest and vault wishes of {@link WishDrops} to the loot a table rolls.
 */
@Mixin(class_52.class)
public abstract class WishLootMixin {
 @Inject(method = "getRandomItemsRaw", at = @At("TAIL"))
 private void wishes(class_47 context, Consumer<class_1799> drops, CallbackInfo ci) {
  // The cast goes through Object because the compiler does not know this mixin class as the target
  // type.
  WishDrops.appendContainerLoot((class_52)(Object)this, context, drops);
 }
}
