// Stand-in for Minecraft's world save path (class_5218): not the real game class; a folder inside the world save.
package net.minecraft;

public record class_5218(String name) {
	/** The world save's own folder. */
	public static final class_5218 field_24188 = new class_5218(".");
}
