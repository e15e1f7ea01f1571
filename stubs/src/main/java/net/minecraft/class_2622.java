// Stand-in for Minecraft's block entity update packet (intermediary class_2622); not the real game. The position and data.
package net.minecraft;

public class class_2622 implements class_2596<Object> {
    private final class_2338 pos;
    private final class_2487 data;

    private class_2622(class_2338 pos, class_2487 data) { this.pos = pos; this.data = data; }

    /** The packet for the block entity with its initial data. */
    public static class_2622 method_38585(class_2586 be) {
        return new class_2622(be.method_11016(), be.method_16887(be.method_10997() == null ? null : be.method_10997().method_30349()));
    }

}
