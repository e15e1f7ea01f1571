package dev.drasafen.client;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.HeldFrame;

import java.util.List;

import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HeldFrames {
    /**
     * Maps the {@code source} frame onto the canonical frame for {@code shape}:
     * its basis is rotated onto the canonical basis and its grip is moved onto the
     * canonical grip. Grips are given in 1/16 block units.
     */
    public static Matrix4f correction(String shape, HeldFrame source) {
        HeldFrame target = HeldFrame.canonical(shape);
        // Both bases are orthonormal, so the transpose inverts the source basis. Each source axis
        // maps onto the matching target axis.
        Matrix3f rotation = basis(target).mul(basis(source).transpose());
        // Applied right to left: the source grip moves to the origin, the frame is rotated, then
        // the result moves to the target grip.
        return new Matrix4f()
                .translation(vector(target.grip()).div(16f))
                .mul(new Matrix4f().set(rotation))
                .translate(vector(source.grip()).div(-16f));
    }

    private static Matrix3f basis(HeldFrame frame) {
        Vector3f forward = vector(frame.forward()).normalize();
        Vector3f up = vector(frame.up()).normalize();
        // Forward and up must not be parallel. Their cross product would be zero, and normalizing
        // it gives NaN.
        Vector3f right = new Vector3f(forward).cross(up).normalize();
        // Up is rebuilt from right and forward, so inputs that are not perpendicular still give an
        // orthonormal basis.
        up = new Vector3f(right).cross(forward).normalize();
        return new Matrix3f().setColumn(0, right).setColumn(1, up).setColumn(2, forward);
    }

    public static void apply(Discovery d, class_4587 matrices) {
        // Items without art or a held frame are left untransformed.
        if (d.art() != null && d.art().held() != null)
            matrices.method_34425(correction(d.shape(), d.art().held()));
    }

    /**
     * Reads only the first three entries, so the list needs at least three.
     */
    public static Vector3f vector(List<Float> p) {
        return new Vector3f(p.get(0), p.get(1), p.get(2));
    }

    private HeldFrames() {}
}
