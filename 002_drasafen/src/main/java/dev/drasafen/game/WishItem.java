/*
 * Wish item that stores a tier; using it calls the static opener with hand and tier when
 * world.field_9236 is true, and the tooltip text depends on the tier.
 */
package dev.drasafen.game;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

public final class WishItem extends class_1792 {
	/**
	 * Defaults to a no-op, so using the item has no effect beyond the returned result until the
	 * field is reassigned.
	 */
	public static BiConsumer<class_1268, Integer> opener = (hand, tier) -> {};
	public final int tier;

	public WishItem(int tier, class_1792.class_1793 settings) {
		super(settings);
		this.tier = tier;
	}

	@Override
	public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
		if (world.field_9236) opener.accept(hand, tier);
		// The result wraps the stack from method_5998(hand) together with field_9236.
		return class_1271.method_29237(player.method_5998(hand), world.field_9236);
	}

	public void method_7851(class_1799 stack, class_1792.class_9635 context,
			List<class_2561> tooltip, class_1836 type) {
		// Any tier other than 2 or 3 shows the Minor text.
		String s = switch (tier) {
			case 2 -> "Great Wish. Create something with a powerful mechanic.";
			case 3 -> "Legendary Wish. Bring your biggest ideas into the world.";
			default -> "Minor Wish. A useful creation to get you started.";
		};
		tooltip.add(class_2561.method_43470(s).method_27695(
				class_124.field_1080, class_124.field_1056));
		tooltip.add(class_2561.method_43470("Use to make a wish").method_27692(class_124.field_1063));
	}
}
