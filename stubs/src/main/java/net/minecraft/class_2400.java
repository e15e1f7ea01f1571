// Stand-in for Minecraft's simple particle type (intermediary class_2400); not the real game. Its own effect.
package net.minecraft;

public class class_2400 implements class_2394 {
    /**
     * Takes no arguments, while Minecraft's constructor takes a flag for always showing the
     * particle.
     */
    public class_2400() {}
}
