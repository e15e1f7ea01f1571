// Stand-in for Minecraft's equipment slot (intermediary class_1304); not the real game.
package net.minecraft;

public enum class_1304 {
    field_6173("mainhand", 0), field_6171("offhand", 1), field_6166("feet", 0), field_6172("legs", 1),
    field_6174("chest", 2), field_6169("head", 3);

    private final String name;
    private final int index;

    class_1304(String name, int index) { this.name = name; this.index = index; }

    public String method_5923() { return name; }
    public int method_5927() { return index; }

    public static class_1304 method_5924(String name) {
        for (class_1304 s : values()) if (s.name.equals(name)) return s;
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }
}
