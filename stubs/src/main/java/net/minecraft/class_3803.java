// Stand-in for Minecraft's grindstone screen handler (class_3803): not the real game class; named only as a mixin
// target, so it holds nothing.
package net.minecraft;

public abstract class class_3803 {
}
