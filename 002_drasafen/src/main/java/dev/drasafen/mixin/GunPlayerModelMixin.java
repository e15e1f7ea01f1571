package dev.drasafen.mixin;

import dev.drasafen.client.GunArmPoses;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.Stacks;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two-handed third-person hold for guns built from model parts: the gripping arm is shortened
 * and the other arm is aimed at the gun's fore-end.
 */
@Mixin(class_591.class)
public abstract class GunPlayerModelMixin {

    /**
     * The gripping arm's scale is multiplied by this. preserveGunSize divides by the same factor,
     * written as 10/7.
     */
    @Unique
    private static final float REAR_ARM_SCALE = 0.7f;
    @Unique
    private static final float REAR_PALM = 0.5f;
    /** Reach of the support arm per unit of its scale. */
    @Unique
    private static final float SUPPORT_PALM = 0.56f;

    /**
     * Non-null only from supportGun shortening an arm until the next restoreArm. It also tells
     * preserveGunSize which hand to correct.
     */
    @Unique
    private class_1306 gripArm;
    @Unique
    private float originalArmScale;


    /**
     * Restores the gripping arm's scale changed in the previous frame before the animation runs
     * again.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void restoreArm(class_1309 entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Without this restore, the 0.7 factor would compound every frame and shrink the arm
        // toward zero.
        if (gripArm == null) return;
        class_591<?> self = (class_591<?>) (Object) this;
        class_630 part = arm(self, gripArm);
        part.field_37939 = originalArmScale;
        gripArm = null;
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void supportGun(class_1309 entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (!(entity instanceof class_742 player)) return;
        // Using an item, gliding or swimming keeps the vanilla arms.
        if (player.method_6115() || player.method_6128() || player.method_20232()) return;
        class_310 client = class_310.method_1551();
        // The local player in first person is not posed.
        if (player == client.field_1724 && client.field_1690.method_31044().method_31034()) return;

        class_1799 right = player.method_6047();
        class_1799 left = player.method_6079();
        // Only one hand may hold something.
        if (!right.method_7960() && !left.method_7960()) return;
        class_1799 gun = right.method_7960() ? left : right;
        // This is a reference comparison: gun is the left stack exactly when the right one is
        // empty.
        boolean rightGun = gun == right;
        Discovery stats = Stacks.definition(gun);
        if (stats == null
                || !"gun".equals(stats.shape())
                || stats.art() == null
                || stats.art().parts() == null
                || stats.art().parts().isEmpty()) return;
        // A client program poses the gun itself.
        if (stats.program() != null && stats.program().hasClient()) return;

        class_591<?> self = (class_591<?>) (Object) this;
        class_1306 main = player.method_6068();
        // The main-hand stack sits on the main arm, and the off-hand stack on the opposite arm.
        class_1306 gripHand = rightGun ? main : main.method_5928();
        class_1306 supportHand = gripHand.method_5928();
        boolean gripLeft = gripHand == class_1306.field_6182;
        // Only the default item pose gets the two-handed grip.
        class_572.class_573 nativePose = gripLeft ? self.field_3399 : self.field_3395;
        if (nativePose != class_572.class_573.field_3408) return;

        class_630 rear = arm(self, gripHand);
        class_630 front = arm(self, supportHand);
        // Saved before scaling so restoreArm can put back the exact value on the next frame.
        originalArmScale = rear.field_37939;
        gripArm = gripHand;
        rear.field_37939 *= REAR_ARM_SCALE;
        // Mirrored rotation offset: +0.1 for a left grip, -0.1 for a right one.
        rear.field_3675 += gripLeft ? 0.1f : -0.1f;

        class_4587 palm = new class_4587();
        self.method_2803(gripHand, palm);
        palm.method_22907(class_7833.field_40714.rotationDegrees(-90f));
        palm.method_22907(class_7833.field_40716.rotationDegrees(180f));
        palm.method_46416((gripLeft ? -1 : 1) / 16f, 0.125f, -0.625f);
        GunArmPoses.THIRD_PERSON_ASSEMBLY.method_23075(gripLeft, palm);
        // Recentres by half a block, because foreEnd returns coordinates in the 0..1 range of the
        // 16-unit model.
        palm.method_46416(-0.5f, -0.5f, -0.5f);
        Vector3f grip = palm.method_23760().method_23761()
                .transformPosition(foreEnd(stats));
        // Raises the support hand's target 0.09 above the computed fore-end.
        grip.y += 0.09f;
        aimSupport(front, grip);

        // Copies the final arm poses onto field_3484 and field_3486 so those parts follow the
        // changed arms.
        self.field_3484.method_17138(self.field_27433);
        self.field_3486.method_17138(self.field_3401);
    }

    @Inject(method = "translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("RETURN"))
    private void preserveGunSize(
            class_1306 hand, class_4587 pose, CallbackInfo ci) {
        // Only the arm shortened this frame is corrected; once restoreArm clears gripArm, nothing
        // is rescaled.
        if (hand != gripArm) return;

        // Undo the gripping arm's 0.7 scale so the held gun keeps its size.
        pose.method_22905(1f, 10f / 7f, 1f);
        pose.method_46416(0f, -0.15f, 0f);
    }


    /** Point where the support hand grips: on the deepest part at 60% along the gun's length. */
    @Unique
    private static Vector3f foreEnd(Discovery stats) {
        // Callers return before this when parts is null or empty, so lo and hi always end up
        // finite.
        float lo = Float.POSITIVE_INFINITY;
        float hi = Float.NEGATIVE_INFINITY;
        for (VisualDesign.Part part : stats.art().parts()) {
            lo = Math.min(lo, part.y());
            hi = Math.max(hi, part.y() + part.h());
        }
        // Example: parts spanning y 2 to 12 give y = 2 + 10 * 0.6 = 8.
        float y = lo + (hi - lo) * 0.6f;
        // x and z stay at the centre value 8 unless a part crossing y reaches past z = 8. Among
        // such parts, the one reaching farthest in z wins.
        float z = 8f;
        float x = 8f;
        for (VisualDesign.Part part : stats.art().parts()) {
            if (y >= part.y() && y <= part.y() + part.h() && part.z() + part.d() > z) {
                z = part.z() + part.d();
                x = part.x() + part.w() / 2f;
            }
        }
        // Dividing by 16 turns model units into block units.
        return new Vector3f(x / 16f, y / 16f, z / 16f);
    }

    /** Moves the arm's pivot toward the target and rotates the arm to point at it. */
    @Unique
    private static void aimSupport(class_630 arm, Vector3f target) {
        Vector3f shoulder = new Vector3f(arm.field_3657 / 16f, arm.field_3656 / 16f, arm.field_3655 / 16f);
        // JOML's sub changes target in place, so target and delta are the same vector afterwards.
        Vector3f delta = target.sub(shoulder);
        float length = delta.length();
        // Guards the division by length in pull below.
        if (length < 1.0e-3f) return;

        // Shift the pivot by the distance the arm cannot reach, at most 0.2 blocks.
        float slack = Math.clamp(length - SUPPORT_PALM * arm.field_37939, 0f, 0.20f);
        // The factor 16 converts back to model units; dividing by length turns delta into a
        // direction.
        float pull = slack * 16f / length;
        arm.field_3657 += delta.x * pull;
        arm.field_3656 += delta.y * pull;
        arm.field_3655 += delta.z * pull;

        float pitch = (float) Math.atan2(-Math.hypot(delta.x, delta.z), delta.y);
        float yaw = (float) Math.atan2(-delta.x, -delta.z);
        arm.method_33425(pitch, yaw, 0f);
    }

    @Unique
    private static class_630 arm(class_591<?> self, class_1306 hand) {
        return hand == class_1306.field_6182 ? self.field_27433 : self.field_3401;
    }
}
