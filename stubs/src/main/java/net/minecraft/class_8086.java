// Stand-in for Minecraft's grid screen tab (not the real thing): a tab laid out on a grid.
package net.minecraft;

public class class_8086 {
    protected final class_7845 layout = new class_7845();
}
