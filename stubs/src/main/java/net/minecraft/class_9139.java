// Stand-in for Minecraft's packet codec (class_9139): not the real game interface; writes and reads a value.
package net.minecraft;

public interface class_9139<B, V> {
	V decode(B buffer);

	void encode(B buffer, V value);
}
