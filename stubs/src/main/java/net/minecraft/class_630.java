// Stand-in for Minecraft's model part (not the real thing): a pivot, angles, scale, visibility,
// cuboids and named children. Rendering walks the visible parts and writes each cuboid's corners.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public float field_37938 = 1f;
    public float field_37939 = 1f;
    public float field_37940 = 1f;
    public boolean field_3665 = true;
    private final List<float[]> cuboids;
    private final Map<String, class_630> children;

    public class_630(List<float[]> cuboids, Map<String, class_630> children) {
        this.cuboids = cuboids;
        this.children = new LinkedHashMap<>(children);
    }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void method_17138(class_630 other) {
        field_3657 = other.field_3657;
        field_3656 = other.field_3656;
        field_3655 = other.field_3655;
        field_3675 = other.field_3675;
        field_3654 = other.field_3654;
        field_3674 = other.field_3674;
        field_37938 = other.field_37938;
        field_37939 = other.field_37939;
        field_37940 = other.field_37940;
    }

    public void method_33425(float pitch, float yaw, float roll) {
        field_3675 = pitch;
        field_3654 = yaw;
        field_3674 = roll;
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_22699(matrices, vertices, light, overlay, 0xFFFFFFFF);
    }

    /** Draws this part and its children: the eight corners of each cuboid, in 1/16 block units. */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665) return;
        matrices.method_22903();
        matrices.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        matrices.method_22907(new org.joml.Quaternionf().rotationZYX(field_3674, field_3654, field_3675));
        matrices.method_22905(field_37938, field_37939, field_37940);
        // Minecraft writes each cuboid as six textured quads with normals; here only the eight
        // corners go out, with colour, overlay and light but no texture coordinates or normals.
        for (float[] c : cuboids) for (int corner = 0; corner < 8; corner++) {
            vertices.method_22918(matrices.method_23760().method_23761(),
                    (c[0] + ((corner & 1) == 0 ? 0 : c[3])) / 16f,
                    (c[1] + ((corner & 2) == 0 ? 0 : c[4])) / 16f,
                    (c[2] + ((corner & 4) == 0 ? 0 : c[5])) / 16f)
                    .method_39415(color).method_22922(overlay).method_60803(light);
        }
        for (class_630 child : children.values()) child.method_22699(matrices, vertices, light, overlay, color);
        matrices.method_22909();
    }
}
