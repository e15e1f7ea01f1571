// Stand-in for Minecraft's screen handler property (class_3915): not the real game class; one synced integer.
package net.minecraft;

public abstract class class_3915 {
	public abstract int method_17407();

	public abstract void method_17404(int value);
}
