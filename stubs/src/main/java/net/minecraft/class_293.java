// Stand-in for Minecraft's vertex format (not the real thing): a named format and the draw modes.
package net.minecraft;

public record class_293(String name) {
    public enum class_5596 {
        field_27382
    }
}
