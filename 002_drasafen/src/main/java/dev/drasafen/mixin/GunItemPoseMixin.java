package dev.drasafen.mixin;

import dev.drasafen.client.GunArmPoses;
import dev.drasafen.client.GunSpritePoses;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.Stacks;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_804;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the display transform of gun-shaped discovery stacks per display context: first person,
 * third person and ground each get their own pose. Guns whose program has a client part and no
 * held art keep the item's own transform.
 */
@Mixin(class_918.class)
public class GunItemPoseMixin {

    @Unique
    // First-person pose for guns built from model parts.
    private static final class_804 MODEL_FIRST_PERSON =
            new class_804(
                    new Vector3f(-84f, 180f, -12f),
                    new Vector3f(-0.1375f, -0.01875f, -0.1f),
                    new Vector3f(0.62f));

    // Redirects the application of the transform already selected for the display context.
    @Redirect(
            method =
                    "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/model/ItemTransform;apply(ZLcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private void gunPose(
            class_804 tx,
            boolean leftHanded,
            class_4587 local,
            class_1799 stack,
            class_811 mode,
            boolean leftHand,
            class_4587 pose,
            class_4597 buffers,
            int packedLight,
            int packedOverlay,
            class_1087 model) {
        Discovery d = Stacks.definition(stack);
        class_804 out = tx;
        // art3d requires held art; native3d below only requires at least one part, so a stack can
        // have both.
        boolean art3d = d != null && d.art() != null && d.art().held() != null;
        // Held art always gets the gun poses; otherwise only guns without a client program do.
        if (d != null
                && "gun".equals(d.shape())
                && (art3d
                        || d.program() == null
                        || !d.program().hasClient())) {
            // d is non-null here because of the check above. An empty parts list counts as having
            // no parts.
            boolean native3d = d.art() != null && d.art().parts() != null && !d.art().parts().isEmpty();
            out =
                    switch (mode) {
                        case field_4321,
                                field_4322 ->
                            // Part models without held art use the model pose, the rest the sprite pose.
                            native3d && !art3d
                                    ? MODEL_FIRST_PERSON
                                    : GunSpritePoses.first(leftHanded);
                        // Held art takes the framed pose even when parts exist. Parts alone share
                        // GunArmPoses.THIRD_PERSON_ASSEMBLY with the two-handed arm pose.
                        case field_4323,
                                field_4320 ->
                            art3d
                                    ? GunSpritePoses.framedThird(leftHanded)
                                    : native3d
                                            ? GunArmPoses.THIRD_PERSON_ASSEMBLY
                                            : GunSpritePoses.third(leftHanded);
                        case field_4318 ->
                            // Part models without held art lie flat on the ground.
                            native3d && !art3d ? groundPose(d, tx) : tx;
                        // Other display contexts, and stacks failing the checks above, keep the
                        // vanilla transform.
                        default -> tx;
                    };
        }
        // The chosen transform must still be applied, because this redirect replaces the original
        // apply call.
        out.method_23075(leftHanded, local);
    }

    /** Ground pose lifted by the rightmost extent of the design's parts. */
    @Unique
    private static class_804 groundPose(Discovery d, class_804 tx) {
        // Starting at 0 means an empty parts list, or parts lying left of the origin, give right =
        // 0.
        float right = 0f;
        for (VisualDesign.Part p : d.art().parts()) right = Math.max(right, p.x() + p.w());
        float scale = 0.65f;
        // Example: right = 16 and tx.field_4285.y() = 0.1 give 0.025 - 0.025 + 0.65 * 0.5 = 0.325.
        float y = 0.025f - 0.25f * tx.field_4285.y()
                + scale * (right / 16f - 0.5f);
        // The lift uses the same 0.65 as the model scale, so the offset matches the shrunken
        // model.
        return new class_804(new Vector3f(180f, 0f, 90f), new Vector3f(0f, y, 0f), new Vector3f(scale));
    }
}
