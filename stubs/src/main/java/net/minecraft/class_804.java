// Stand-in for Minecraft's model display transform (not the real thing): a rotation in degrees, a
// translation and a scale, applied to a matrix stack and mirrored for the left hand.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_804 {
    private final Vector3f rotation;
    public final Vector3f field_4285;
    private final Vector3f scale;

    public class_804(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        field_4285 = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    public void method_23075(boolean leftHanded, class_4587 matrices) {
        float side = leftHanded ? -1 : 1;
        matrices.method_46416(side * field_4285.x, field_4285.y, field_4285.z);
        matrices.method_22907(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x),
                (float) Math.toRadians(rotation.y * side), (float) Math.toRadians(rotation.z * side)));
        matrices.method_22905(scale.x, scale.y, scale.z);
    }
}
