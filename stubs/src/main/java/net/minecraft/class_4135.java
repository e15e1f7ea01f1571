// Stand-in for Minecraft's prioritized goal (class_4135): not the real game class; a goal with its priority.
package net.minecraft;

/**
 * Unlike the game's prioritized goal, this class does not extend class_1352 or pass calls on to
 * its goal.
 */
public class class_4135 {
	private final int priority;
	private final class_1352 goal;

	public class_4135(int priority, class_1352 goal) {
		this.priority = priority;
		this.goal = goal;
	}

	public int method_19057() {
		return priority;
	}

	public class_1352 method_19058() {
		return goal;
	}
}
