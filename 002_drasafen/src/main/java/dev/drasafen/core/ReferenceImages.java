/*
 * Loads up to two PNG or JPEG reference pictures whose file names share words with a request, so
 * their bytes can be attached to a model request.
 */
package dev.drasafen.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Reference pictures under {@code <root>/images} whose names share words with a request. None ship. */
public final class ReferenceImages {
    private ReferenceImages() {}

    public record Image(String id, byte[] bytes, String mimeType) {}

    /** At most two PNG or JPEG pictures of up to 1 MiB each. */
    public static List<Image> forRequest(Path root, String query) {
        List<Image> images = new ArrayList<>();
        // Up to eight name matches are scanned, best first, because some may be skipped for their
        // type, their size or a read failure; the loop stops as soon as two are loaded.
        for (Path file : ReferenceLibrary.matching(root.resolve("images"), query, 8, false)) {
            String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
            String type = name.endsWith(".png") ? "image/png"
                    : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
            try {
                // 1 << 20 is 1,048,576 bytes; a larger file is skipped whole, never cut.
                if (type == null || Files.size(file) > 1 << 20) continue;
                images.add(new Image(ReferenceLibrary.id(file), Files.readAllBytes(file), type));
            } catch (IOException e) {
                continue;
            }
            if (images.size() == 2) break;
        }
        return images;
    }
}
