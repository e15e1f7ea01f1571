// Stand-in for Minecraft's flying item entity (class_3856): not the real game interface; shows an item.
package net.minecraft;

public interface class_3856 {
	class_1799 method_7495();
}
