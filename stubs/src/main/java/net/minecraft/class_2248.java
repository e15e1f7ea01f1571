// Stand-in for Minecraft's block (intermediary class_2248); not the real game. Its states, settings and the
// behaviour subclasses override; by default a full solid cube that drops itself.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;

public class class_2248 extends class_4970 implements class_1935 {
    private final class_2689<class_2248, class_2680> stateManager;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        stateManager = builder.method_11668(class_2680::new);
        defaultState = stateManager.method_11664();
    }

    protected MapCodec<? extends class_2248> method_53969() { return method_54094(class_2248::new); }

    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_4970.class_2251, B> factory) {
        return MapCodec.unit(() -> factory.apply(class_4970.class_2251.method_9637()));
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {}

    public class_2689<class_2248, class_2680> method_9595() { return stateManager; }
    public final class_2680 method_9564() { return defaultState; }
    protected final void method_9590(class_2680 state) { defaultState = state; }

    boolean isAir() { return this instanceof class_2189; }

    @Override public class_1792 method_8389() { return class_1792.BLOCK_ITEMS.getOrDefault(this, class_1802.field_8162); }

    public float method_36555() { return settings().hardness(); }
    public float method_9520() { return settings().resistance(); }


    /** A box from corner to corner, in sixteenths of a block. */
    public static class_265 method_9541(double x1, double y1, double z1, double x2, double y2, double z2) {
        return class_259.method_1081(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    // Behaviour that blocks override
    public class_2680 method_9605(class_1750 context) { return method_9564(); }
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) { return class_1269.field_5811; }
    protected class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) { return state; }
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) { return state; }
    protected boolean method_9506(class_2680 state) { return false; }
    /** When the block there changes, its block entity goes. */
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (!state.method_27852(newState.method_26204())) world.method_8544(pos);
    }
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return isAir() ? class_259.method_1073() : class_259.method_1077(); }
    /**
     * Collision always follows the outline here, while Minecraft's is empty for blocks whose
     * settings turn collision off.
     */
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return method_9530(state, world, pos, context); }
    protected int method_9524(class_2680 state, class_1922 world, class_2338 pos, class_2350 direction) { return 0; }
    protected void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 source, class_2338 sourcePos, boolean notify) {}
    /**
     * Only returns the state, while Minecraft's also spawns break particles and emits a
     * block-destroy game event.
     */
    public class_2680 method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) { return state; }
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {}
    public void method_9591(class_1937 world, class_2338 pos, class_2680 state, class_1297 entity) {}
    public class_1799 method_9574(class_4538 world, class_2338 pos, class_2680 state) { return new class_1799(this); }
    /**
     * This returns a fixed sound group whatever the settings say, while Minecraft returns the
     * group set in the block's settings.
     */
    public class_2498 method_9573(class_2680 state) { return class_2498.field_11544; }

    /** Breaking speed: the player's speed against the state over the hardness; unbreakable blocks give 0. */
    protected float method_9594(class_2680 state, class_1657 player, class_1922 world, class_2338 pos) {
        float hardness = state.method_26214(world, pos);
        // Always divides by 30, and a hardness of 0 gives 1. Minecraft divides by 100 when the
        // player cannot harvest the state.
        return hardness < 0 ? 0 : hardness == 0 ? 1 : player.method_7351(state) / hardness / 30;
    }

    /** The block's own item, once, unless it has none. */
    protected List<class_1799> method_9560(class_2680 state, class_8567.class_8568 builder) {
        class_1792 item = method_8389();
        return item == class_1802.field_8162 ? List.of() : List.of(new class_1799(item));
    }

    @Override public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
