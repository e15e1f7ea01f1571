// Stand-in for Minecraft's anvil menu (intermediary class_1706); not the real game. Named by a mixin only.
package net.minecraft;

public abstract class class_1706 extends class_1703 {
    protected class_1706(class_3917<?> type, int syncId) { super(type, syncId); }
}
