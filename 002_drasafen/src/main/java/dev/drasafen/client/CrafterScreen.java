/*
 * Draws the crafting window for CrafterMenu: two input slots, an output slot, a status line and
 * arrow driven by the menu's status and phase, and the player's inventory grid. On each frame the
 * background pass also enables or disables the buttons and relabels the combine button, so they
 * follow the menu's state. The buttons send button ids 0 and 1 through the menu's sync id, or
 * request the discovery book.
 */
package dev.drasafen.client;

import dev.drasafen.game.CrafterMenu;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_7919;

/** The ingredient window: three slots, its buttons, and the player inventory. */
public class CrafterScreen extends class_465<CrafterMenu> {
    private class_4185 combine;
    private class_4185 doubled;

    /**
     * Sets the window size to the 176x187 panel drawn below and the inventory label's y to 94.
     */
    public CrafterScreen(CrafterMenu handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        field_2792 = 176;
        field_2779 = 187;
        field_25270 = 94;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Combine sends button id 0 and the ×2 button sends id 1; the menu decides what each id
        // does.
        combine = method_37063(class_4185.method_46430(class_2561.method_43471("gui.drasafen.combine"),
                        b -> field_22787.field_1761.method_2900(field_2797.field_7763, 0))
                .method_46434(field_2776 + 31, field_2800 + 67, 79, 20).method_46431());
        doubled = method_37063(class_4185.method_46430(class_2561.method_43470("×2"),
                        b -> field_22787.field_1761.method_2900(field_2797.field_7763, 1))
                .method_46434(field_2776 + 113, field_2800 + 67, 32, 20)
                .method_46436(class_7919.method_47407(
                        class_2561.method_43471("gui.drasafen.double_tip"))).method_46431());
        // The book button: your discoveries.
        method_37063(class_4185.method_46430(class_2561.method_43470("?"),
                        b -> InfiniteClient.requestBook("", 0))
                .method_46434(field_2776 + 151, field_2800 + 6, 18, 18)
                .method_46436(class_7919.method_47407(
                        class_2561.method_43470("Your discoveries")))
                .method_46431());
    }

    @Override
    protected void method_2389(class_332 graphics, float delta, int mouseX, int mouseY) {
        int state = field_2797.status();
        // A ready status with an empty output slot shows as idle, so the screen asks for
        // ingredients again once the result is taken.
        if (state == 2 && field_2797.inventory.method_5438(2).method_7960()) state = 0;
        panel(graphics, field_2776, field_2800, 176, 187);

        for (int x : new int[]{38, 74, 132}) slot(graphics, field_2776 + x, field_2800 + 39);
        graphics.method_51433(field_22793, "+", field_2776 + 62, field_2800 + 43, 0xFF404040, false);

        // The arrow lights up when a result is ready, and a glint runs along it while working.
        int arrow = state == 2 ? 0xFFE8B74A : 0xFF8B8B8B;
        graphics.method_25294(field_2776 + 103, field_2800 + 45, field_2776 + 119, field_2800 + 49, arrow);
        // Arrowhead of five 1px columns narrowing from 10 rows high to 2, ending at x 121.
        for (int i = 0; i < 5; i++) {
            graphics.method_25294(field_2776 + 116 + i, field_2800 + 42 + i, field_2776 + 117 + i,
                    field_2800 + 52 - i, arrow);
        }
        if (field_2797.status() == 1) {
            // Moves one pixel every 110 ms and wraps after 16, sweeping a 2px highlight along the
            // 16px shaft.
            int glint = (int) (System.currentTimeMillis() / 110 % 16);
            graphics.method_25294(field_2776 + 103 + glint, field_2800 + 45, field_2776 + 105 + glint,
                    field_2800 + 49, 0xFFE9C976);
        }

        // Three rows of main inventory, then the hotbar 4px further down at y 163.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) {
            slot(graphics, field_2776 + 8 + x * 18, field_2800 + 105 + y * 18);
        }
        for (int x = 0; x < 9; x++) slot(graphics, field_2776 + 8 + x * 18, field_2800 + 163);

        // Status 1 takes its label from the phase (1 to 5, anything else is queued), 2 is ready, 3
        // is error, and any other value asks for ingredients; each maps to a gui.drasafen
        // translation key.
        String key = switch (state) {
            case 1 -> switch (field_2797.phase()) {
                case 1 -> "preparing";
                case 2 -> "idea";
                case 3 -> "painting";
                case 4 -> "shaping";
                case 5 -> "designing";
                default -> "queued";
            };
            case 2 -> "ready";
            case 3 -> "error";
            default -> "ingredients";
        };
        String text = class_2561.method_43471("gui.drasafen." + key).getString()
                + (state == 1 ? ".".repeat((int) (System.currentTimeMillis() / 600 % 4)) : "");
        graphics.method_51433(field_22793, field_22793.method_27523(text, 160), field_2776 + 8, field_2800 + 27,
                state == 3 ? 0xFFA03030 : 0xFF505050, false);

        // Combine is active only when not working, both inputs hold items and the output slot is
        // empty; ×2 also needs canDouble and at least 2 of each input.
        combine.field_22763 = state != 1 && !field_2797.inventory.method_5438(0).method_7960()
                && !field_2797.inventory.method_5438(1).method_7960()
                && field_2797.inventory.method_5438(2).method_7960();
        doubled.field_22763 = field_2797.canDouble() && combine.field_22763
                && field_2797.inventory.method_5438(0).method_7947() >= 2
                && field_2797.inventory.method_5438(1).method_7947() >= 2;
        combine.method_25355(class_2561.method_43471("gui.drasafen."
                + (state == 1 ? "working" : state == 3 ? "retry" : "combine")));
    }

    /** Flat panel with staircased corners. */
    public static void panel(class_332 graphics, int x, int y, int w, int h) {
        // The two overlapping dark rectangles make an outline with 2px notched corners. The grey,
        // white and light fill layers sit inside it, and the white highlight stops 4px short of
        // the right and bottom so grey shows there as a shadow.
        graphics.method_25294(x + 2, y, x + w - 2, y + h, 0xFF080808);
        graphics.method_25294(x, y + 2, x + w, y + h - 2, 0xFF080808);
        graphics.method_25294(x + 3, y + 1, x + w - 3, y + h - 1, 0xFF555555);
        graphics.method_25294(x + 1, y + 3, x + w - 1, y + h - 3, 0xFF555555);
        graphics.method_25294(x + 3, y + 2, x + w - 4, y + h - 4, 0xFFFFFFFF);
        graphics.method_25294(x + 2, y + 3, x + w - 4, y + h - 4, 0xFFFFFFFF);
        graphics.method_25294(x + 4, y + 4, x + w - 4, y + h - 4, 0xFFC6C6C6);
    }

    private static void slot(class_332 graphics, int x, int y) {
        // x and y give the inner 16x16 area; a dark top-left border with white bottom and right
        // edges makes the slot look sunken.
        graphics.method_25294(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
        graphics.method_25294(x, y, x + 16, y + 16, 0xFF8B8B8B);
        graphics.method_25294(x - 1, y + 16, x + 17, y + 17, 0xFFFFFFFF);
        graphics.method_25294(x + 16, y - 1, x + 17, y + 17, 0xFFFFFFFF);
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        // These coordinates are relative to the panel, unlike the background pass, which adds
        // field_2776 and field_2800 itself.
        graphics.method_51439(field_22793, field_22785, 8, 9, 0xFF404040, false);
        graphics.method_51439(field_22793, field_29347, 8, 94, 0xFF404040, false);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        // Runs after super so what it draws lies over the rest of the screen.
        method_2380(graphics, mouseX, mouseY);
    }
}
