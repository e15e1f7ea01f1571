/*
 * Draws a worn discovery stack in up to three passes over a pair of armor models that are built
 * lazily: a base texture, an optional glow overlay and optional cube bones. The stack is resolved
 * to a Discovery through Stacks.definition, and all art comes from ArtCache. The slot decides
 * which model is drawn and which parts of it are visible. A slot outside the four handled cases
 * draws nothing.
 */
package dev.drasafen.client;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.Stacks;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_572;
import net.minecraft.class_630;

/**
 * Draws discovery armor pieces. Leggings use the inner armor model, every other slot the outer one; only the
 * body parts belonging to the equipped slot are shown.
 */
public final class DiscoveryArmorRenderer implements ArmorRenderer {
    /**
     * The inner and outer models are created on the first render call that has a definition, not
     * in a constructor, and every later call on this renderer reuses them.
     */
    private class_572<class_1309> inner;
    private class_572<class_1309> outer;

    @Override
    public void render(class_4587 matrices, class_4597 consumers, class_1799 stack, class_1309 entity,
                       class_1304 slot, int light, class_572<class_1309> context) {
        Discovery d = Stacks.definition(stack);
        // Stacks without a definition return before the models are ever built.
        if (d == null) return;
        // The inner and outer models are always assigned together, so checking only inner is
        // enough.
        if (inner == null) {
            class_5599 loader = class_310.method_1551().method_31974();
            inner = new class_572<>(loader.method_32072(class_5602.field_27579));
            outer = new class_572<>(loader.method_32072(class_5602.field_27580));
        }
        // Only field_6172 takes the inner model; every other slot shares the outer one.
        class_572<class_1309> model = slot == class_1304.field_6172 ? inner : outer;
        context.method_2818(model);
        // Every part is hidden before the switch turns some back on. The shared model keeps its
        // visibility flags between calls, so without this the parts from an earlier slot would
        // stay visible.
        model.method_2805(false);
        switch (slot) {
            case field_6169 -> { model.field_3398.field_3665 = true; model.field_3394.field_3665 = true; }
            case field_6174 -> { model.field_3391.field_3665 = true; model.field_3401.field_3665 = true; model.field_27433.field_3665 = true; }
            case field_6172 -> { model.field_3391.field_3665 = true; model.field_3392.field_3665 = true; model.field_3397.field_3665 = true; }
            case field_6166 -> { model.field_3392.field_3665 = true; model.field_3397.field_3665 = true; }
            // Unhandled slots return before the base pass, so they get no glow and no cubes
            // either.
            default -> { return; }
        }
        ArmorRenderer.renderPart(matrices, consumers, light, stack, model, ArtCache.armor(d));

        // The glow overlay redraws the same visible parts with a fixed light value instead of the
        // entity's light, so it ignores the surrounding darkness.
        class_2960 overlay = ArtCache.armorGlow(d);
        if (overlay != null) {
            model.method_2828(matrices, consumers.getBuffer(class_1921.method_25448(overlay)),
                    15728880, class_4608.field_21444, 0xFFFFFFFF);
        }

        // 3D worn parts: each cube bone copies the pose of the matching body part before drawing.
        ArtCache.Worn worn = ArtCache.armorCubes(d);
        // Without cube art, drawing ends after the flat passes.
        if (worn == null) return;
        class_4588 base = consumers.getBuffer(class_1921.method_25448(worn.texture()));
        // Bones are looked up by name under worn.root with method_32086, once per pass.
        for (String bone : worn.bones()) {
            class_630 part = worn.root().method_32086(bone);
            part.method_17138(bone(context, bone));
            part.method_22698(matrices, base, light, class_4608.field_21444);
        }
        if (worn.glow() != null) {
            class_4588 bright = consumers.getBuffer(class_1921.method_25448(worn.glow()));
            // The glow pass does not set the poses again. It relies on the poses copied in the
            // loop above, so it must run after that loop.
            for (String bone : worn.bones()) worn.root().method_32086(bone)
                    .method_22698(matrices, bright, 15728880, class_4608.field_21444);
        }
    }

    /**
     * Maps a bone name to a body part of the context model. Any name not listed here, including
     * "right_leg" and unknown names, falls back to field_3392.
     */
    private static class_630 bone(class_572<class_1309> model, String name) {
        return switch (name) {
            case "head" -> model.field_3398;
            case "body" -> model.field_3391;
            case "left_arm" -> model.field_27433;
            case "right_arm" -> model.field_3401;
            case "left_leg" -> model.field_3397;
            default -> model.field_3392;
        };
    }
}
