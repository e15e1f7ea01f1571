/*
 * Overrides the arm pose chosen for a player's hand when that hand holds a discovery. The vanilla
 * result is handed to GunArmPoses.stance together with the player's method_6115 flag and the
 * method_7960 result of the other hand's stack.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.GunArmPoses;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.Stacks;

import net.minecraft.class_1007;
import net.minecraft.class_1268;
import net.minecraft.class_572;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link GunArmPoses} choose the third-person arm pose for discovery stacks. Items without
 * held art whose program has a client part keep the vanilla pose.
 */
@Mixin(class_1007.class)
public class GunArmPoseMixin {

    @Inject(method = "getArmPose(Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/client/model/HumanoidModel$ArmPose;", at = @At("RETURN"), cancellable = true)
    private static void gunStance(
            class_742 player, class_1268 hand, CallbackInfoReturnable<class_572.class_573> cir) {
        // Stacks.definition yields null for stacks without a discovery, and those keep the vanilla
        // pose.
        Discovery held = Stacks.definition(player.method_5998(hand));
        if (held == null) return;
        // Only a discovery with no held art and a client program is skipped; held art, or no
        // client program, always goes to GunArmPoses.
        if (held.art() == null || held.art().held() == null) {
            if (held.program() != null && held.program().hasClient()) return;
        }
        // The other hand is found by flipping field_5808 to field_5810 and any other hand to
        // field_5808.
        cir.setReturnValue(
                GunArmPoses.stance(
                        held,
                        cir.getReturnValue(),
                        player.method_6115(),
                        player.method_5998(
                                hand == class_1268.field_5808
                                        ? class_1268.field_5810
                                        : class_1268.field_5808)
                                .method_7960()));
    }
}
