// Stand-in for Minecraft's local player (not the real thing): the client's own player and the
// movement input it reads.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public final Input field_3913 = new Input();

    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** Movement input: forward and sideways, each -1..1. */
    public static final class Input {
        public float field_3905;
        public float field_3907;
    }
}
