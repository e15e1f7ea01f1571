// Stand-in for Minecraft's block sound group (intermediary class_2498); not the real game. Volume and pitch.
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11544 = new class_2498(1.0f, 1.0f);

    private final float volume;
    private final float pitch;

    /**
     * Holds no sound events, unlike Minecraft's.
     */
    public class_2498(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }

}
