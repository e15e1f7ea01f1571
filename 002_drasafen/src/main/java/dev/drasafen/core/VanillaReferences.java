/*
 * Copies the item sprites out of a client jar into a references folder under the config directory.
 * capture creates the folder, walks every jar entry once and copies only the sprites that pass its
 * filter, overwriting files from an earlier capture.
 */
package dev.drasafen.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Keeps the vanilla item sprites of the official client jar as style references, in
 * config/drasafen-references/vanilla, where AstraPixels reads them.
 */
public final class VanillaReferences {
    private VanillaReferences() {}

    private static final String ITEMS = "assets/minecraft/textures/item/";

    public static void capture(Path officialJar, Path configDir) throws IOException {
        // createDirectories also succeeds when the folder already exists, so capture can run
        // again.
        Path folder = Files.createDirectories(configDir.resolve("drasafen-references").resolve("vanilla"));
        try (JarFile jar = new JarFile(officialJar.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Takes only .png files directly inside the item folder: a name with another '/'
                // after the prefix is in a subfolder and is skipped. Files over 8192 bytes are
                // skipped, but an entry of unknown size reports -1 and passes.
                if (!name.startsWith(ITEMS) || !name.endsWith(".png") || name.indexOf('/', ITEMS.length()) >= 0
                        || entry.getSize() > 8_192) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    // The file is named by the part after the prefix, so
                    // ".../textures/item/apple.png" becomes apple.png; REPLACE_EXISTING lets a
                    // second capture overwrite it.
                    Files.copy(in, folder.resolve(name.substring(ITEMS.length())), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
