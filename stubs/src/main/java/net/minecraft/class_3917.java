// Stand-in for Minecraft's screen handler type (class_3917): not the real game class; makes a menu of its kind on
// the client side from a sync id and the player's inventory.
package net.minecraft;

public class class_3917<T extends class_1703> {
	/** The nine-slot chest menu type; the server builds such menus itself, so it has no factory here. */
	public static final class_3917<class_1707> field_18664 = new class_3917<>(null, class_7701.field_40182);
	private final class_3918<T> factory;

	public class_3917(class_3918<T> factory, class_7701 features) {
		this.factory = factory;
	}

	/** A menu of this type. */
	public T method_17358(int syncId, class_1661 inventory) {
		return factory.create(syncId, inventory);
	}

	@FunctionalInterface
	public interface class_3918<T extends class_1703> {
		T create(int syncId, class_1661 inventory);
	}
}
