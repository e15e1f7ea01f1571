// Stand-in for tiny-remapper's OutputConsumerPath (not the real library): writes each remapped class into a jar
// file, finished on close.
package net.fabricmc.tinyremapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public final class OutputConsumerPath implements BiConsumer<String, byte[]>, AutoCloseable {
    private final JarOutputStream jar;

    private OutputConsumerPath(Path destination) throws IOException {
        // Always writes a jar and truncates any file already there; tiny-remapper's consumer also
        // writes into a folder when the destination is one.
        jar = new JarOutputStream(Files.newOutputStream(destination));
    }

    @Override
    public synchronized void accept(String className, byte[] bytes) {
        try {
            jar.putNextEntry(new JarEntry(className + ".class"));
            jar.write(bytes);
            jar.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        jar.close();
    }

    public static final class Builder {
        private final Path destination;

        public Builder(Path destination) {
            this.destination = destination;
        }

        public OutputConsumerPath build() throws IOException {
            return new OutputConsumerPath(destination);
        }
    }
}
