// Stand-in for Minecraft's warden (class_7260): not the real game class; only its type is tested.
package net.minecraft;

public abstract class class_7260 extends class_1588 {
	protected class_7260(class_1299<? extends class_1588> type, class_1937 world) {
		super(type, world);
	}
}
