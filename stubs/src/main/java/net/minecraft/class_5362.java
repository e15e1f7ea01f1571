// Stand-in for Minecraft's explosion behavior (class_5362): not the real game class; named only as a mixin target.
package net.minecraft;

public class class_5362 {
}
