package dev.drasafen.client;

import dev.drasafen.game.DreamBody;

import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_909;
import net.minecraft.class_970;

/** Draws a dream body as an armored player model with its owner's default skin. */
public final class DreamBodyRenderer extends class_909<DreamBody, class_591<DreamBody>> {
    public DreamBodyRenderer(class_5617.class_5618 context) {
        super(context, new class_591<>(context.method_32167(class_5602.field_27577), false), 0.5f);
        method_4046(new class_970<>(this,
                new class_572<>(context.method_32167(class_5602.field_27579)),
                new class_572<>(context.method_32167(class_5602.field_27580)),
                context.method_48481()));
    }

    /**
     * The skin depends only on the owner id, so bodies of the same owner always look alike.
     */
    @Override
    public class_2960 method_3931(DreamBody body) {
        return class_1068.method_4648(body.ownerId()).comp_1626();
    }
}
