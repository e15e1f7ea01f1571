// Stand-in for Minecraft's limb animator (intermediary class_8080); not the real game. Limbs do not swing here.
package net.minecraft;

public class class_8080 {
    public float method_48572(float tickDelta) { return 0; }
    public float method_48570(float tickDelta) { return 0; }
}
