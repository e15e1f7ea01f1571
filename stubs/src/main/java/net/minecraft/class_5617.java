// Stand-in for Minecraft's entity renderer factory (not the real thing): it builds a renderer from
// a context that hands out model parts and the font.
package net.minecraft;

public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5618 context);

    final class class_5618 {
        private final class_5599 models;
        private final class_327 font;

        public class_5618(class_5599 models, class_327 font) {
            this.models = models;
            this.font = font;
        }

        public class_630 method_32167(class_5602 layer) {
            return models.method_32072(layer);
        }

        public class_327 font() {
            return font;
        }

        /** The baked models an armor layer draws from; this host bakes none. */
        public BakedModels method_48481() {
            return new BakedModels();
        }
    }

    final class BakedModels {
    }
}
