// Stand-in for Fabric API's ArmorRenderer (not the real library): a renderer registered for armor items, kept for
// the client stand-in to look up; renderPart hands the model to its buffer like any model draw (no GPU here).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1935;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;

@FunctionalInterface
public interface ArmorRenderer {
    /** The registered renderer of each item. */
    Map<class_1792, ArmorRenderer> RENDERERS = new ConcurrentHashMap<>();

    static void register(ArmorRenderer renderer, class_1935... items) {
        for (class_1935 item : items) RENDERERS.put(item.method_8389(), renderer);
    }

    static void renderPart(class_4587 matrices, class_4597 consumers, int light, class_1799 stack, class_572<?> model, class_2960 texture) {
        // Ignores stack, so no glint is drawn, unlike Fabric API, which adds the glint when the
        // stack has one.
        model.method_2828(matrices, consumers.getBuffer(class_1921.method_25448(texture)), light, class_4608.field_21444, 0xFFFFFFFF);
    }

    void render(class_4587 matrices, class_4597 consumers, class_1799 stack, class_1309 entity, class_1304 slot, int light,
            class_572<class_1309> context);
}
