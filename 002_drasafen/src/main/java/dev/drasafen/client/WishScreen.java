package dev.drasafen.client;

import dev.drasafen.game.Network;
import dev.drasafen.game.WishRitual;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** The Make a Wish screen: a single text box under the tier's name in
 *  the tier's color. Enter or the button makes the wish; "Not yet" or
 *  Escape closes the screen. */
public final class WishScreen extends class_437 {
	private final class_1268 hand;
	private final int tier;
	private class_342 field;

	public WishScreen(class_1268 hand, int tier) {
		super(class_2561.method_43470("Make a Wish"));
		this.hand = hand;
		this.tier = tier;
	}

	@Override
	protected void method_25426() {
		field = new class_342(field_22793, field_22789 / 2 - 160,
				field_22790 / 2 - 10, 320, 20, class_2561.method_43470("Wish"));
		field.method_1880(300);
		field.method_47404(class_2561.method_43470("I wish for...")
				.method_27692(class_124.field_1063));
		method_37063(field);
		method_48265(field);
		method_37063(class_4185.method_46430(
				class_2561.method_43470("Make the wish"), button -> send())
				.method_46434(field_22789 / 2 - 160, field_22790 / 2 + 18, 156, 20)
				.method_46431());
		method_37063(class_4185.method_46430(
				class_2561.method_43470("Not yet"), button -> method_25419())
				.method_46434(field_22789 / 2 + 4, field_22790 / 2 + 18, 156, 20)
				.method_46431());
	}

	private void send() {
		String text = field.method_1882().strip();
		if (text.length() < 3) {
			return;
		}
		ClientPlayNetworking.send(new Network.Request("wish", text,
				hand == class_1268.field_5810 ? 1 : 0));
		method_25419();
	}

	@Override
	public boolean method_25404(int key, int scan, int modifiers) {
		if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
			send();
			return true;
		}
		return super.method_25404(key, scan, modifiers);
	}

	@Override
	public void method_25394(class_332 draw, int mouseX, int mouseY,
			float delta) {
		super.method_25394(draw, mouseX, mouseY, delta);
		String name = WishRitual.TIERS[tier].name();
		class_124 color = switch (tier) {
			case 2 -> class_124.field_1076;
			case 3 -> class_124.field_1065;
			default -> class_124.field_1075;
		};
		draw.method_27534(field_22793,
				class_2561.method_43470("\u2726 " + name + " \u2726")
						.method_27692(color),
				field_22789 / 2, field_22790 / 2 - 80, 0xFFFFFF);
		draw.method_27534(field_22793,
				class_2561.method_43471("gui.drasafen.wish.trial")
						.method_27692(class_124.field_1080),
				field_22789 / 2, field_22790 / 2 - 61, 0xFFFFFF);
		draw.method_27534(field_22793,
				class_2561.method_43471("gui.drasafen.wish.wake")
						.method_27692(class_124.field_1080),
				field_22789 / 2, field_22790 / 2 - 46, 0xFFFFFF);
		draw.method_27534(field_22793,
				class_2561.method_43471("gui.drasafen.wish.cancel")
						.method_27692(class_124.field_1062),
				field_22789 / 2, field_22790 / 2 - 31, 0xFFFFFF);
	}

	@Override
	public boolean method_25421() {
		return false; // Worlds do not stop for wishes.
	}
}
