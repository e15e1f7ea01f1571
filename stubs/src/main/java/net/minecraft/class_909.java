// Stand-in for Minecraft's mob renderer (not the real thing): a model, a shadow radius and the
// feature layers added to it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_909<T extends class_1309, M extends class_572<T>> extends class_897<T> {
    protected final M model;
    protected final List<class_970<T, M, ?>> features = new ArrayList<>();

    protected class_909(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        field_4673 = shadowRadius;
    }

    protected boolean method_4046(class_970<T, M, ?> feature) {
        return features.add(feature);
    }
}
