// Stand-in for Minecraft's particle texture sheet (not the real thing): the kind a particle is
// batched by.
package net.minecraft;

public record class_3999(String name) {
    public static final class_3999 field_17832 = new class_3999("custom");
}
