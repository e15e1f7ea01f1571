/*
 * Lists the jar files under a libraries folder, walking it recursively and sorting the paths so
 * the result stays the same from one start to the next.
 */
package dev.drasafen.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** Finds the library jars a dedicated server keeps in its libraries folder. */
public final class CompilerLibraries {
    /**
     * Every regular .jar file below the folder, in path order so the class path is the same on
     * every start. A missing folder gives no jars.
     */
    public static List<Path> jars(Path libraries) throws IOException {
        if (!Files.isDirectory(libraries)) return List.of();
        // The walk's stream holds open directory handles, so it is closed here.
        try (Stream<Path> files = Files.walk(libraries)) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".jar"))
                    .sorted()
                    .toList();
        }
    }

    private CompilerLibraries() {}
}
