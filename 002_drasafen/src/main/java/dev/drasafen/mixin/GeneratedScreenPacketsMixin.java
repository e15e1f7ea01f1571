/*
 * Wraps eight container-related packet handlers of the server connection with one helper. Each
 * wrapped call first goes through class_2600.method_11073 with the packet, this listener and the
 * player's method_51469 value, then reads the open menu from field_7512 and hands ScreenCallbacks
 * a runnable that invokes the vanilla handler. Only handleContainerClose takes the close path; the
 * other seven use run.
 */
package dev.drasafen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.drasafen.runtime.ScreenCallbacks;

import net.minecraft.class_1703;
import net.minecraft.class_2596;
import net.minecraft.class_2600;
import net.minecraft.class_2792;
import net.minecraft.class_2811;
import net.minecraft.class_2813;
import net.minecraft.class_2815;
import net.minecraft.class_2840;
import net.minecraft.class_2855;
import net.minecraft.class_2863;
import net.minecraft.class_2866;
import net.minecraft.class_2873;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Wraps container packets so that, on the server thread, the vanilla handler runs
 * through {@link ScreenCallbacks} for the player's open menu.
 */
@Mixin(class_3244.class)
public abstract class GeneratedScreenPacketsMixin {
 @Shadow
 public class_3222 field_14140;

 /**
  * The bound on P lets one helper accept every wrapped packet type while still matching what
  * method_11073 expects.
  */
 @Unique
 private <P extends class_2596<class_2792>> void screenPacket(
  P packet, Operation<Void> original, boolean closing) {
  class_2600.method_11073(
   packet, (class_3244)(Object)this, this.field_14140.method_51469());
  // This is read only after method_11073 returns normally, so if that call throws, neither the
  // menu lookup nor the callbacks run.
  class_1703 screen = this.field_14140.field_7512;
  if (closing) {
   // ScreenCallbacks decides whether and when the runnable, and with it the vanilla handler, is
   // invoked.
   ScreenCallbacks.close(
    screen, this.field_14140, () -> original.call(packet));
  } else {
   ScreenCallbacks.run(
    screen, this.field_14140, () -> original.call(packet));
  }
 }

 @WrapMethod(method = "handleContainerClick")
 private void click(class_2813 packet, Operation<Void> op) {
  screenPacket(packet, op, false);
 }

 @WrapMethod(method = "handleContainerButtonClick")
 private void button(class_2811 packet, Operation<Void> op) {
  screenPacket(packet, op, false);
 }

 @WrapMethod(method = "handleRenameItem")
 private void rename(class_2855 packet, Operation<Void> op) {
  screenPacket(packet, op, false);
 }

 @WrapMethod(method = "handlePlaceRecipe")
 private void craft(class_2840 packet, Operation<Void> op) {
  screenPacket(packet, op, false);
 }

 @WrapMethod(method = "handleContainerClose")
 private void close(class_2815 packet, Operation<Void> op) {
  screenPacket(packet, op, true);
 }

 @WrapMethod(method = "handleSetCreativeModeSlot")
 private void creative(class_2873 packet, Operation<Void> op) {
  screenPacket(packet, op, false);
 }

 @WrapMethod(method = "handleSelectTrade")
 private void trade(class_2863 packet, Operation<Void> op) {
  screenPacket(packet, op, false);
 }

 @WrapMethod(method = "handleSetBeaconPacket")
 private void beacon(class_2866 packet, Operation<Void> op) {
  screenPacket(packet, op, false);
 }
}
