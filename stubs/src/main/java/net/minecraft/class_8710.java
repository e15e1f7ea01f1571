// Stand-in for Minecraft's custom payload (class_8710): not the real game interface. A payload names its type;
// class_9154 is that type's id.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface class_8710 {
	class_9154<? extends class_8710> method_56479();

	/** A codec from a writer (payload, buffer) and a reader (buffer to payload). */
	static <B extends class_9129, T extends class_8710> class_9139<B, T> method_56484(BiConsumer<T, B> encoder,
			Function<B, T> decoder) {
		return new class_9139<>() {
			@Override
			public T decode(B buffer) {
				return decoder.apply(buffer);
			}

			@Override
			public void encode(B buffer, T value) {
				encoder.accept(value, buffer);
			}
		};
	}

	/** The id of a payload type. */
	record class_9154<T extends class_8710>(class_2960 comp_2242) {
	}
}
