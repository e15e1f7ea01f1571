// Stand-in for Minecraft's damage source (intermediary class_1282); not the real game. Who caused the damage and what dealt it.
package net.minecraft;

public class class_1282 {
    private final String name;
    private final class_1297 source;
    private final class_1297 attacker;

    public class_1282(String name, class_1297 source, class_1297 attacker) { this.name = name; this.source = source; this.attacker = attacker; }

    /** The entity that dealt the damage directly (a projectile, or the attacker itself). */
    public class_1297 method_5526() { return source; }
    /** The entity responsible. */
    public class_1297 method_5529() { return attacker; }

    @Override public String toString() { return "DamageSource (" + name + ")"; }
}
