// Stand-in for Minecraft's repair item recipe (class_4317): not the real game class; named only as a mixin target.
package net.minecraft;

public class class_4317 {
}
