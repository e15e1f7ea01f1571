// Stand-in for Minecraft's level storage (intermediary class_32); not the real game. Worlds are folders.
package net.minecraft;

import java.nio.file.Files;
import java.nio.file.Path;

public class class_32 {
    /** One world's folder, open for writing. */
    public static class class_5143 {
        private final Path directory;

        public class_5143(Path directory) { this.directory = directory; }

        public Path method_27010(class_5218 path) { return directory.resolve(path.name()).normalize(); }

        /** Whether the world has been saved before. */
        public boolean method_54547() { return Files.exists(directory.resolve("level.dat")); }
    }
}
