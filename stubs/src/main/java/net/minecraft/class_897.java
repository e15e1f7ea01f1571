// Stand-in for Minecraft's entity renderer (not the real thing): its shadow radius, the font and
// the render dispatcher; the base rendering draws nothing.
package net.minecraft;

import org.joml.Quaternionf;

public abstract class class_897<T extends class_1297> {
    protected float field_4673;
    protected final Dispatcher field_4676 = new Dispatcher();
    private final class_327 font;

    protected class_897(class_5617.class_5618 context) {
        font = context.font();
    }

    public abstract class_2960 method_3931(T entity);

    /**
     * Draws nothing, unlike the game's renderer, which draws the entity's name tag here when it
     * has one.
     */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 consumers,
                            int light) {
    }

    /**
     * Draws nothing, where the game draws the text as a name tag.
     */
    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 consumers, int light,
                               float tickDelta) {
    }

    public class_327 method_3932() {
        return font;
    }

    /** The entity render dispatcher: only the camera's rotation is read. */
    public static final class Dispatcher {
        public Quaternionf method_24197() {
            return new Quaternionf(class_310.method_1551().field_1773.method_19418().method_23767());
        }
    }
}
