// Stand-in for Minecraft's render layer (not the real thing): a kind of drawing and the texture it
// samples.
package net.minecraft;

public record class_1921(String kind, class_2960 texture) {
    public static class_1921 method_23576(class_2960 texture) {
        return new class_1921("entity_solid", texture);
    }

    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921("entity_cutout", texture);
    }

    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    public static class_1921 method_25448(class_2960 texture) {
        return new class_1921("armor_cutout", texture);
    }
}
