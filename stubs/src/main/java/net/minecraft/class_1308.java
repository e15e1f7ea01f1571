// Stand-in for Minecraft's mob (intermediary class_1308); not the real game. Adds goals, navigation, a target and persistence.
package net.minecraft;

public class class_1308 extends class_1309 {
    protected final class_1355 field_6201 = new class_1355();
    protected final class_1355 field_6185 = new class_1355();
    private final class_1408 navigation = new class_1408(this);
    private class_1309 target;
    private boolean persistent;
    private boolean aiDisabled;

    public class_1308(class_1299<? extends class_1308> type, class_1937 world) { super(type, world); }

    /** The attributes every mob has. */
    public static class_5132.class_5133 method_26828() { return method_26827().method_26868(class_5134.field_23717, 16); }

    public class_1408 method_5942() { return navigation; }
    public class_1309 method_5968() { return target; }
    public void method_5980(class_1309 target) { this.target = target; }
    public void method_5971() { persistent = true; }
    public void method_5977(boolean disabled) { aiDisabled = disabled; }
    private boolean leftHanded;
    public void method_5937(boolean left) { leftHanded = left; }

    /** Sets the mob up on spawning; nothing more to choose here. */
    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 reason, class_1315 data) { return data; }

    public long method_51851() { return method_5667().getLeastSignificantBits(); }

    /** A player's use on the mob; nothing by default. */
    protected class_1269 method_5992(class_1657 player, class_1268 hand) { return class_1269.field_5811; }


    @Override public void method_6007() {
        // Only navigation runs here, and it is skipped when AI is disabled; the game's AI step
        // also runs the goal and target selectors and the move, look and jump controls.
        if (!aiDisabled) navigation.tick();
        super.method_6007();
    }
}
