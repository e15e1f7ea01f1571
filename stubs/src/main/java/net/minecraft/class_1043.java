// Stand-in for Minecraft's image-backed texture (not the real thing): it owns its image; there is
// no GPU upload.
package net.minecraft;

public class class_1043 implements AutoCloseable {
    private final class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    @Override
    public void close() {
        // Frees only the image; there is no GPU texture to release.
        image.close();
    }
}
