// Stand-in for Minecraft's advancement display (class_185): not the real game class; only whether it is hidden.
package net.minecraft;

public record class_185(boolean hidden) {
	public boolean method_824() {
		return hidden;
	}
}
