// Stand-in for Minecraft's vector of three doubles (intermediary class_243); not the real game.
package net.minecraft;

import org.joml.Vector3f;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) { field_1352 = x; field_1351 = y; field_1350 = z; }

    public class_243(Vector3f v) { this(v.x, v.y, v.z); }

    public static class_243 method_24954(class_2382 v) { return new class_243(v.method_10263(), v.method_10264(), v.method_10260()); }

    public static class_243 method_24953(class_2382 v) { return new class_243(v.method_10263() + .5, v.method_10264() + .5, v.method_10260() + .5); }

    public static class_243 method_24955(class_2382 v) { return new class_243(v.method_10263() + .5, v.method_10264(), v.method_10260() + .5); }

    /** The colour 0xRRGGBB as a vector of red, green and blue in 0..1. */
    public static class_243 method_24457(int rgb) { return new class_243((rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0, (rgb & 255) / 255.0); }


    public class_243 method_1019(class_243 o) { return new class_243(field_1352 + o.field_1352, field_1351 + o.field_1351, field_1350 + o.field_1350); }
    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }
    public class_243 method_1020(class_243 o) { return new class_243(field_1352 - o.field_1352, field_1351 - o.field_1351, field_1350 - o.field_1350); }
    public class_243 method_1021(double f) { return new class_243(field_1352 * f, field_1351 * f, field_1350 * f); }
    public class_243 method_18805(double x, double y, double z) { return new class_243(field_1352 * x, field_1351 * y, field_1350 * z); }
    public double method_1026(class_243 o) { return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350; }
    public class_243 method_1036(class_243 o) {
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351, field_1350 * o.field_1352 - field_1352 * o.field_1350,
                field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }
    public double method_1027() { return method_1026(this); }
    public double method_1033() { return Math.sqrt(method_1027()); }
    public class_243 method_1029() { double l = method_1033(); return l < 1e-5 ? field_1353 : method_1021(1 / l); }
    public double method_1025(class_243 o) { return method_1020(o).method_1027(); }
    public class_243 method_16436(class_243 to, double t) { return method_1019(to.method_1020(this).method_1021(t)); }
    /** Turned about the vertical axis by the angle in radians. */
    public class_243 method_1024(float angle) {
        // Uses exact Math.cos and Math.sin, while Minecraft uses its table-based float sine and
        // cosine, so results can differ slightly in the last digits.
        double c = Math.cos(angle), s = Math.sin(angle);
        return new class_243(field_1352 * c + field_1350 * s, field_1351, field_1350 * c - field_1352 * s);
    }
    public Vector3f method_46409() { return new Vector3f((float) field_1352, (float) field_1351, (float) field_1350); }

    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
    /**
     * Compares with ==, so 0.0 equals -0.0 and NaN never equals itself. Minecraft compares with
     * Double.compare, which treats both cases the other way.
     */
    @Override public boolean equals(Object o) { return o instanceof class_243 v && v.field_1352 == field_1352 && v.field_1351 == field_1351 && v.field_1350 == field_1350; }
    @Override public int hashCode() { return Double.hashCode(field_1352) * 961 + Double.hashCode(field_1351) * 31 + Double.hashCode(field_1350); }
}
