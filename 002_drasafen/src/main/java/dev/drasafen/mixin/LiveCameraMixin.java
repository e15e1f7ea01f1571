/*
 * Runs after camera setup and adds the three offsets LiveVisuals.camera returns for this partial
 * tick. The first two are added to the current yaw and pitch through method_19325, and the third
 * rotates the orientation quaternion about Z.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.LiveVisuals;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the yaw, pitch and roll offsets from {@link LiveVisuals} to the camera. */
@Mixin(class_4184.class)
public abstract class LiveCameraMixin {

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Shadow
    public abstract float method_19330();

    @Shadow
    public abstract float method_19329();

    @Shadow
    public abstract Quaternionf method_23767();

    @Inject(method = "setup", at = @At("TAIL"))
    private void visualOffset(class_1922 area, class_1297 focused, boolean third, boolean front, float partialTick, CallbackInfo ci) {
        float[] view = LiveVisuals.camera(partialTick);
        // Zero offsets skip the call and leave the angles from vanilla setup as they are.
        if (view[0] != 0f || view[1] != 0f) method_19325(method_19330() + view[0], method_19329() + view[1]);
        // The roll offset is in degrees and is converted to radians, so 90 becomes about 1.571.
        if (view[2] != 0f) method_23767().rotateZ((float) Math.toRadians(view[2]));
    }
}
