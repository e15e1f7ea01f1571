// Stand-in for Minecraft's hit result (intermediary class_239); not the real game. What a ray met, and where.
package net.minecraft;

public abstract class class_239 {
    /** The kind of hit; an entity unless a subclass says otherwise. */
    public class_240 method_17783() { return class_240.field_1331; }

    public abstract class_243 method_17784();

    public enum class_240 { field_1333, field_1332, field_1331 }
}
