/*
 * Builds six fixed display transforms once through atGrip: first-person, third-person and framed
 * third-person, each for the right and the left hand. The accessors simply choose by hand.
 */
package dev.drasafen.client;

import net.minecraft.class_804;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GunSpritePoses {
    private static final class_804 FIRST_RIGHT = atGrip(
            new Vector3f(0,  105, -45), 0.68f, false);
    private static final class_804 FIRST_LEFT = atGrip(
            new Vector3f(0, -75,   45), 0.68f, true);
    private static final class_804 THIRD_RIGHT = atGrip(
            new Vector3f(-90, 0,  45), 0.75f, false);
    private static final class_804 THIRD_LEFT = atGrip(
            new Vector3f(-90, 0, -45), 0.75f, true);
    private static final class_804 FRAMED_THIRD_RIGHT = atGrip(
            new Vector3f(0, 90, -45), 0.75f, false);
    private static final class_804 FRAMED_THIRD_LEFT = atGrip(
            new Vector3f(0, -90, 45), 0.75f, true);

    public static class_804 first(boolean left) { return left ? FIRST_LEFT : FIRST_RIGHT; }

    public static class_804 third(boolean left) { return left ? THIRD_LEFT : THIRD_RIGHT; }

    public static class_804 framedThird(boolean left) {
        return left ? FRAMED_THIRD_LEFT : FRAMED_THIRD_RIGHT;
    }

    /**
     * Builds a display transform whose translation cancels the rotated grip offset,
     * so the grip stays in place; left-hand poses mirror the yaw, roll and x offset.
     */
    private static class_804 atGrip(Vector3f degrees, float scale, boolean left) {
        float side = left ? -1f : 1f;
        // The grip point is scaled before it is rotated, so the offset matches the scaled model.
        // Example: at scale 0.68 the grip is (-0.1496, -0.1768, 0) before rotation.
        Vector3f grip = new Vector3f(-0.22f, -0.26f, 0f).mul(scale);
        new Quaternionf().rotationXYZ((float) Math.toRadians(degrees.x),
                (float) Math.toRadians(degrees.y * side),
                (float) Math.toRadians(degrees.z * side)).transform(grip);
        // Negating the rotated grip gives a translation that moves it back to where it was before
        // the rotation.
        Vector3f translation = grip.negate();
        translation.x *= side;
        return new class_804(degrees, translation, new Vector3f(scale));
    }

    private GunSpritePoses() {}
}
