// Stand-in for Minecraft's mob renderer (not the real thing): a model, a shadow radius and the
// feature layers added to it; rendering draws the model with the entity's texture.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_909<T extends class_1309, M extends class_572<T>> extends class_897<T> {
    protected M field_4737;
    protected final List<class_970<T, M, ?>> features = new ArrayList<>();

    protected class_909(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
        field_4673 = shadowRadius;
    }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 consumers, int light) {
        // Draws only the model, unposed and unturned, without the added features, all of which the
        // game's renderer also draws.
        field_4737.method_2828(matrices, consumers.getBuffer(class_1921.method_23578(method_3931(entity))), light,
                class_4608.field_21444, 0xFFFFFFFF);
    }

    protected boolean method_4046(class_970<T, M, ?> feature) {
        return features.add(feature);
    }
}
