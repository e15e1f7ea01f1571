// Stand-in for Minecraft's structure placement data (class_3492): not the real game class; holds a rotation.
package net.minecraft;

public class class_3492 {
	private class_2470 rotation;

	public class_3492 method_15123(class_2470 rotation) {
		this.rotation = rotation;
		return this;
	}
}
