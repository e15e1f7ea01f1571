// Stand-in for Minecraft's lightmap (not the real thing): switching it on and off does nothing.
package net.minecraft;

public class class_765 {
    public void method_3316() {
    }

    public void method_3315() {
    }
}
