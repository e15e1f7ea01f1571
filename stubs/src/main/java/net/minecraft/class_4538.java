// Stand-in for Minecraft's world view (class_4538): not the real game interface; worlds implement it.
package net.minecraft;

public interface class_4538 extends class_1922 {
}
