// Stand-in for Minecraft's leaves block (intermediary class_2397); not the real game.
package net.minecraft;

public class class_2397 extends class_2248 {
    public static final class_2746 field_11200 = class_2741.field_11200;

    public class_2397(class_4970.class_2251 settings) { super(settings); }

    /**
     * Only the persistent property is added, while Minecraft's leaves also have distance and
     * waterlogged properties.
     */
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11200); }
}
