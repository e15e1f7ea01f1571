// Stand-in for Minecraft's campfire block (class_3922): not the real game class; its lit property and putting it out.
package net.minecraft;

public class class_3922 extends class_2248 {
	public static final class_2746 field_17352 = class_2746.method_11825("lit");

	public class_3922(class_4970.class_2251 settings) {
		super(settings);
	}

	/** Puts the campfire out: nothing beyond the state change that the caller makes. */
	public static void method_29288(class_1297 entity, class_1937 world, class_2338 pos, class_2680 state) {
	}
}
