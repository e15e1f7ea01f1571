// Stand-in for Minecraft's game renderer (not the real thing): it holds the camera and names the
// shader programs, which do nothing here.
package net.minecraft;

public class class_757 {
    private static final class_5944 PARTICLE = new class_5944();
    private static final class_5944 POSITION_TEX_COLOR = new class_5944();
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }

    public static class_5944 method_34546() {
        return PARTICLE;
    }

    public static class_5944 method_34543() {
        return POSITION_TEX_COLOR;
    }
}
