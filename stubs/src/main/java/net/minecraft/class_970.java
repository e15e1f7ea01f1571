// Stand-in for Minecraft's armor feature layer (not the real thing): the renderer it belongs to and
// the inner and outer armor models.
package net.minecraft;

public class class_970<T extends class_1309, M extends class_572<T>, A extends class_572<T>> {
    protected final class_909<T, M> renderer;
    protected final A inner;
    protected final A outer;

    /**
     * The models argument goes unused; the game reads its armor trim atlas from it.
     */
    public class_970(class_909<T, M> renderer, A inner, A outer, class_5617.BakedModels models) {
        this.renderer = renderer;
        this.inner = inner;
        this.outer = outer;
    }
}
