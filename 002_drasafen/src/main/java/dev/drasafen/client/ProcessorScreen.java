package dev.drasafen.client;

import dev.drasafen.game.ProcessorScreenHandler;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_465;

/** The processor's interface: input, output and a progress arrow. */
public final class ProcessorScreen
		extends class_465<ProcessorScreenHandler> {
	private static final int ARROW_X = 76;
	private static final int ARROW_Y = 35;
	private static final int ARROW_WIDTH = 24;

	public ProcessorScreen(ProcessorScreenHandler handler,
			class_1661 inventory, class_2561 title) {
		super(handler, inventory, title);
		this.field_2792 = 176;
		this.field_2779 = 166;
		this.field_25268 = 7;
		this.field_25270 = 74;
	}

	@Override
	protected void method_2389(class_332 context, float delta,
			int mouseX, int mouseY) {
		CrafterScreen.panel(context, field_2776, field_2800, field_2792,
				field_2779);
		// The input slot and the output slot.
		slot(context, field_2776 + 44, field_2800 + 35);
		slot(context, field_2776 + 116, field_2800 + 35);
		// The player inventory and the hotbar.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++)
				slot(context, field_2776 + 8 + column * 18,
						field_2800 + 84 + row * 18);
		}
		for (int column = 0; column < 9; column++)
			slot(context, field_2776 + 8 + column * 18, field_2800 + 142);
		// The progress arrow: a shaft and a narrowing head, lit column by
		// column as the work goes on.
		int lit = field_2797.progressScaled(ARROW_WIDTH);
		for (int i = 0; i < ARROW_WIDTH; i++) {
			int offset = i < 17 ? 5 : i - 17;
			int bottom = i < 17 ? 10 : 15 - (i - 17);
			int color = i < lit ? 0xFFF0BD48 : 0xFF8B8B8B;
			context.method_25294(field_2776 + ARROW_X + i,
					field_2800 + ARROW_Y + offset,
					field_2776 + ARROW_X + i + 1,
					field_2800 + ARROW_Y + bottom,
					color);
		}
	}

	/** A vanilla-looking slot frame. */
	private static void slot(class_332 context, int x, int y) {
		context.method_25294(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
		context.method_25294(x, y, x + 16, y + 16, 0xFF8B8B8B);
		context.method_25294(x - 1, y + 16, x + 17, y + 17, 0xFFFFFFFF);
		context.method_25294(x + 16, y - 1, x + 17, y + 17, 0xFFFFFFFF);
	}

	@Override
	@SuppressWarnings("DataFlowIssue")
	protected void method_2388(class_332 context, int mouseX,
			int mouseY) {
		context.method_51433(field_22793,
				field_22793.method_27523(field_22785.getString(), 160),
				8, field_25268, 0xFF404040, false);
		centered(context, "Input", 52, 23);
		centered(context, "Output", 124, 23);
		centered(context, field_2797.progressScaled(100) + "%",
				88, 57);
		context.method_51439(field_22793, field_29347,
				8, field_25270,
				0xFF404040, false);
	}

	private void centered(class_332 context, String text, int x, int y) {
		context.method_51433(field_22793, text,
				x - field_22793.method_1727(text) / 2, y, 0xFF404040, false);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY,
			float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		method_2380(context, mouseX, mouseY);
		// A tooltip with the exact progress over the arrow.
		if (mouseX >= field_2776 + ARROW_X
				&& mouseX < field_2776 + ARROW_X + ARROW_WIDTH
				&& mouseY >= field_2800 + ARROW_Y
				&& mouseY < field_2800 + ARROW_Y + 16) {
			context.method_51438(field_22793, class_2561.method_43470(
					"Processing: " + field_2797.progress() + " / "
					+ field_2797.totalTicks() + " ticks"),
					mouseX, mouseY);
		}
	}
}
