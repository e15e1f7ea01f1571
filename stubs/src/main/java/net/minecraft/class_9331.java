// Stand-in for Minecraft's data component type (class_9331): not the real game class; the key of one kind of value
// an item stack carries, with the codec that saves it (null for a component that is not saved).
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_9331<T> {
	private final String name;
	private final Codec<T> codec;

	public class_9331(String name, Codec<T> codec) {
		this.name = name;
		this.codec = codec;
	}

	/** The codec that saves the value, or null. */
	public Codec<T> method_57875() {
		return codec;
	}

	@Override
	public String toString() {
		// Gives the bare name, where the game prints the namespaced id.
		return name;
	}
}
