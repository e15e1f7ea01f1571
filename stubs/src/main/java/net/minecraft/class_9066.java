// Stand-in for Minecraft's entity attachments (intermediary class_9066); not the real game. Where things sit on an entity.
package net.minecraft;

public class class_9066 {
    private final float height;

    public class_9066(float height) { this.height = height; }

    /** The point relative to the entity's feet: the name tag sits just above its head. */
    public class_243 method_55675(class_9064 kind, int index, float yaw) { return new class_243(0, height + 0.5, 0); }
}
