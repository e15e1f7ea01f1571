// Stand-in for Minecraft's signed chat message (class_7471): not the real game class; only its text (no signature).
package net.minecraft;

public record class_7471(String content) {
	public String method_44862() {
		return content;
	}
}
