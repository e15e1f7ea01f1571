// Stand-in for Minecraft's default skins (not the real thing): a skin chosen from the player id,
// so one id always gets the same skin; half of them have slim arms.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    public static class_8685 method_4648(UUID id) {
        int index = Math.floorMod(id.hashCode(), 18);
        boolean slim = index < 9;
        return new class_8685(class_2960.method_60656("textures/entity/player/" + (slim ? "slim" : "wide")
                + "/default_" + index % 9 + ".png"), slim ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123);
    }

    private class_1068() {
    }
}
