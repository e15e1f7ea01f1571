// Stand-in for Minecraft's camera (not the real thing): a position, a yaw and pitch, and the
// rotation they give.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    /**
     * The position is always the origin here; the game's camera moves with the entity it follows.
     */
    private final class_243 pos = class_243.field_1353;
    private float yaw;
    private float pitch;
    private final Quaternionf rotation = new Quaternionf();

    public class_243 method_19326() {
        return pos;
    }

    public Quaternionf method_23767() {
        return rotation;
    }

    public float method_19330() {
        return yaw;
    }

    public float method_19329() {
        return pitch;
    }

    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        rotation.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0);
    }
}
