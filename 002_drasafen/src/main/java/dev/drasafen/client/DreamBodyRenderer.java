/*
 * Draws DreamBody entities with a player model and an armor feature layer built on the inner and
 * outer armor models. Two player models are built once. Before each render, the active model
 * field_4737 is switched to match the default skin looked up from the body's owner id, and the
 * texture comes from that same lookup.
 */
package dev.drasafen.client;

import dev.drasafen.game.DreamBody;

import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_8685;
import net.minecraft.class_909;
import net.minecraft.class_970;

/** Draws a dream body as an armored player model with its owner's default skin. */
public final class DreamBodyRenderer extends class_909<DreamBody, class_591<DreamBody>> {
    private final class_591<DreamBody> wide;
    private final class_591<DreamBody> slim;

    public DreamBodyRenderer(class_5617.class_5618 context) {
        super(context, new class_591<>(context.method_32167(class_5602.field_27577), false), 0.5f);
        // The model handed to super is kept as wide, so it can be restored after slim has been in
        // use.
        wide = field_4737;
        slim = new class_591<>(context.method_32167(class_5602.field_27581), true);
        method_4046(new class_970<>(this,
                new class_572<>(context.method_32167(class_5602.field_27579)),
                new class_572<>(context.method_32167(class_5602.field_27580)),
                context.method_48481()));
    }

    /** The owner's default skin decides between the wide-arm and slim-arm model. */
    @Override
    public void method_3936(DreamBody body, float yaw, float delta, class_4587 matrices, class_4597 consumers, int light) {
        // Set on every call and before super, which draws whatever field_4737 holds. Without this,
        // the previous body's choice would carry over. Only field_41122 selects slim.
        field_4737 = class_1068.method_4648(body.ownerId()).comp_1629() == class_8685.class_7920.field_41122 ? slim : wide;
        super.method_3936(body, yaw, delta, matrices, consumers, light);
    }

    @Override
    public class_2960 method_3931(DreamBody body) {
        // Uses the same owner id lookup as the model choice, so the skin and the arm width agree.
        return class_1068.method_4648(body.ownerId()).comp_1626();
    }
}
