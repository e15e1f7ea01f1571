// Stand-in for Minecraft's world creation context (not the real thing): the registries a new world
// is created with, which a client mixin reads.
package net.minecraft;

public record class_7193(class_5455 registries) {
    public class_5455 method_45909() {
        return registries;
    }
}
