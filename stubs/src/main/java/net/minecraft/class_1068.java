// Stand-in for Minecraft's default skins (not the real thing): a skin texture chosen from the
// player id, so one id always gets the same skin.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    public static Skin method_4648(UUID id) {
        return new Skin(class_2960.method_60656("textures/entity/player/default_"
                + Math.floorMod(id.hashCode(), 9) + ".png"));
    }

    public record Skin(class_2960 comp_1626) {
    }

    private class_1068() {
    }
}
