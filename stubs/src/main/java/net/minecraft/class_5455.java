// Stand-in for Minecraft's dynamic registry manager (class_5455): not the real game interface. Here it views the
// static registries of class_7923; a key of a registry this host does not hold resolves to an entry of the key.
package net.minecraft;

import java.util.Map;

public interface class_5455 extends class_7225.class_7874 {
	class_5455 INSTANCE = new class_5455() {
		private final Map<class_5321<?>, class_2378<?>> registries = Map.of(
				class_7924.field_41197, class_7923.field_41178, class_7924.field_41254, class_7923.field_41175,
				class_7924.field_41266, class_7923.field_41177, class_7924.field_41225, class_7923.field_41172,
				class_7924.field_41208, class_7923.field_41174, class_7924.field_41210, class_7923.field_41180,
				class_7924.field_41255, class_7923.field_41181, class_7924.field_41207, class_7923.field_41187,
				class_7924.field_44688, class_7923.field_44687, class_7924.field_41251, class_7923.field_41190);

		@Override
		@SuppressWarnings("unchecked")
		public <T> class_7225<T> method_46762(class_5321<? extends class_2378<? extends T>> key) {
			// An unknown registry key still gives a lookup here; the game's registry manager
			// throws for a registry it does not hold.
			class_2378<T> registry = (class_2378<T>) registries.get(key);
			return entryKey -> {
				T value = registry == null ? null : registry.method_10223(entryKey.method_29177());
				return value != null ? new class_6880.class_6883<>((class_5321<T>) entryKey, value)
						: new class_6880.class_6883<>((class_5321<T>) entryKey, (T) entryKey);
			};
		}
	};
}
