// Stand-in for Minecraft's humanoid model (not the real thing): the named parts of a humanoid root
// part and the pose of each arm.
package net.minecraft;

public class class_572<T extends class_1309> {
    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;
    public class_573 field_3399 = class_573.EMPTY;
    public class_573 field_3395 = class_573.EMPTY;

    public class_572(class_630 root) {
        field_3398 = root.method_32086("head");
        field_3394 = root.method_32086("hat");
        field_3391 = root.method_32086("body");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
        field_3392 = root.method_32086("right_leg");
        field_3397 = root.method_32086("left_leg");
    }

    private class_630[] parts() {
        return new class_630[]{field_3398, field_3394, field_3391, field_3401, field_27433, field_3392, field_3397};
    }

    public void method_2805(boolean visible) {
        for (class_630 part : parts()) part.field_3665 = visible;
    }

    /** Copies this model's arm poses and part transforms onto another humanoid model. */
    public void method_2818(class_572<T> other) {
        // Only arm poses and part transforms move here; Minecraft also copies sneaking, swing
        // progress, riding and baby state.
        other.field_3399 = field_3399;
        other.field_3395 = field_3395;
        class_630[] mine = parts();
        class_630[] theirs = other.parts();
        for (int i = 0; i < mine.length; i++) theirs[i].method_17138(mine[i]);
    }

    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        // Parts draw at full size here; Minecraft's model shrinks and shifts them for a baby.
        for (class_630 part : parts()) part.method_22699(matrices, vertices, light, overlay, color);
    }

    /** Moves the matrices to the given arm's pivot and angles. */
    public void method_2803(class_1306 arm, class_4587 matrices) {
        class_630 part = arm == class_1306.field_6182 ? field_27433 : field_3401;
        matrices.method_46416(part.field_3657 / 16f, part.field_3656 / 16f, part.field_3655 / 16f);
        matrices.method_22907(new org.joml.Quaternionf().rotationZYX(part.field_3674, part.field_3654, part.field_3675));
        matrices.method_22905(part.field_37938, part.field_37939, part.field_37940);
    }

    public enum class_573 {
        EMPTY, field_3410, field_3408
    }
}
