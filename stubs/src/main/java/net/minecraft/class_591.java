// Stand-in for Minecraft's player model (not the real thing): a humanoid model with sleeves.
package net.minecraft;

public class class_591<T extends class_1309> extends class_572<T> {
    public final class_630 field_3484;
    public final class_630 field_3486;

    /**
     * slim is unused here; Minecraft shifts slim arms half a pixel when posing an arm.
     */
    public class_591(class_630 root, boolean slim) {
        super(root);
        field_3484 = root.method_32086("left_sleeve");
        field_3486 = root.method_32086("right_sleeve");
    }
}
