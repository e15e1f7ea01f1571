// Stand-in for Minecraft's server world access (class_5425): not the real game interface; worlds that can set blocks.
package net.minecraft;

public interface class_5425 {
	boolean method_8652(class_2338 pos, class_2680 state, int flags);
}
