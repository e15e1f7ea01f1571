// Stand-in for Minecraft's fire block base (class_4770): not the real game class; only its type is tested.
package net.minecraft;

public abstract class class_4770 extends class_2248 {
	/**
	 * The game's fire block constructor also takes the damage the fire deals.
	 */
	protected class_4770(class_4970.class_2251 settings) {
		super(settings);
	}
}
