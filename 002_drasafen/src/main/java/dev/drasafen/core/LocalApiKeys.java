/*
 * Looks for provider keys in three fixed env files under the home directory. available scans every
 * file for every provider kind's variable and keeps the file and kind of each match. read repeats
 * the same scan for one chosen pair and throws when it now finds no value.
 */
package dev.drasafen.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Provider keys that local tools keep in environment files in the user's home (KEY=value lines,
 * as in ~/.env). Listing only tells which files name a provider's variable; a key itself is read
 * when the player chooses to import it.
 */
public final class LocalApiKeys {
    /** A provider key that a local tool keeps in this file. */
    public record Found(AIProviderKind kind, Path file) {
        /** What the import list shows, such as "OpenAI · ~/.env". */
        public String label() {
            return kind.label() + " · " + file.getFileName();
        }
    }

    private final List<Path> files;

    public LocalApiKeys() {
        // The public constructor uses the user.home system property; the package-private one takes
        // any home directory.
        this(Path.of(System.getProperty("user.home")));
    }

    LocalApiKeys(Path home) {
        // This order is also the order of the results: the plain home .env comes first, then the
        // two tool-specific files.
        files = List.of(home.resolve(".env"), home.resolve(".gemini").resolve(".env"),
                home.resolve(".config").resolve("openrouter").resolve(".env"));
    }

    /** The providers with a key variable in a known file; no key is read. */
    public List<Found> available() {
        List<Found> found = new ArrayList<>();
        for (Path file : files)
            for (AIProviderKind kind : AIProviderKind.values())
                if (!value(file, kind).isEmpty()) found.add(new Found(kind, file));
        return found;
    }

    /** The key, read now because the player chose it. */
    public String read(Found found) throws IOException {
        String key = value(found.file(), found.kind());
        if (key.isEmpty()) throw new IOException("No " + found.kind().label() + " key in " + found.file());
        return key;
    }

    private static String value(Path file, AIProviderKind kind) {
        if (!Files.isRegularFile(file)) return "";
        try {
            for (String line : Files.readAllLines(file)) {
                // A leading "export " is dropped, so "export NAME=value" matches like
                // "NAME=value". The first matching line wins.
                String entry = line.strip().replaceFirst("^export\\s+", "");
                if (entry.startsWith(kind.environmentKey() + "="))
                    return entry.substring(kind.environmentKey().length() + 1).strip().replaceAll("^[\"']|[\"']$", "");
            }
        } catch (IOException e) {
            // An unreadable file counts as holding no key, so available skips it and read throws
            // its own IOException.
            return "";
        }
        return "";
    }
}
