// Stand-in for Minecraft's projectile (intermediary class_1676); not the real game. Has an owner.
package net.minecraft;

public class class_1676 extends class_1297 {
    private class_1297 owner;

    public class_1676(class_1299<? extends class_1676> type, class_1937 world) { super(type, world); }

    public class_1297 method_24921() { return owner; }
    public void method_7432(class_1297 owner) { this.owner = owner; }

    /** Whether the projectile may hit the entity: not its owner's vehicle or passengers, and alive. */
    protected boolean method_26958(class_1297 entity) { return entity.method_5805() && entity != owner && entity.method_5854() != owner; }
}
