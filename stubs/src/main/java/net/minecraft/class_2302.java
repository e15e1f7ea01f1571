// Stand-in for Minecraft's crop block (intermediary class_2302); not the real game. Grows through ages 0 to 7.
package net.minecraft;

public class class_2302 extends class_2248 {
    public class_2302(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(class_2741.field_12550); }

    public int method_9827() { return 7; }
    public int method_9829(class_2680 state) { return state.method_11654(class_2741.field_12550); }
    public boolean method_9825(class_2680 state) { return method_9829(state) >= method_9827(); }
    /**
     * Ages above the maximum are clamped to it. Minecraft passes the age straight to the state,
     * which rejects values out of range.
     */
    public class_2680 method_9828(int age) { return method_9564().method_11657(class_2741.field_12550, Math.min(age, method_9827())); }
}
