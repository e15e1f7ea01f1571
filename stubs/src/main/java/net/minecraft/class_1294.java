// Stand-in for Minecraft's status effects (intermediary class_1294); not the real game. Registered under their vanilla ids.
package net.minecraft;

public final class class_1294 {
    public static final class_6880<class_1291> field_5909 = register("slowness");
    public static final class_6880<class_1291> field_5925 = register("night_vision");
    public static final class_6880<class_1291> field_5899 = register("poison");

    private class_1294() {}

    private static class_6880<class_1291> register(String id) {
        // Every effect here is a plain class_1291 with no category or colour.
        return class_7923.field_41174.method_47983(class_2378.method_10230(class_7923.field_41174, class_2960.method_60656(id), new class_1291()));
    }
}
