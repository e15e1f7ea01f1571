// Stand-in for Minecraft's forging screen handler (class_4861): not the real game class; named only as a mixin
// target, so it holds nothing.
package net.minecraft;

public abstract class class_4861 {
}
