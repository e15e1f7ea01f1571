// Stand-in for Minecraft's vertex consumer (not the real thing): each call takes one vertex
// attribute and returns the consumer; what is kept is up to the implementation.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        org.joml.Vector3f p = matrix.transformPosition(x, y, z, new org.joml.Vector3f());
        return method_22912(p.x, p.y, p.z);
    }

    /**
     * These defaults drop their values; the game's vertex consumer passes colour, light and normal
     * on to the buffer.
     */
    default class_4588 method_39415(int argb) {
        return this;
    }

    default class_4588 method_22913(float u, float v) {
        return this;
    }

    default class_4588 method_22922(int overlay) {
        return this;
    }

    default class_4588 method_60803(int light) {
        return this;
    }

    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        return this;
    }
}
