/*
 * Stores creations as JSON files named by their 64-hex id. An access-ordered LinkedHashMap sits in
 * front as an LRU cache, and a lazily built index holds each creation's id, family, creation time
 * and lowercased search text. put writes the file atomically, then refreshes the cache and, once
 * it exists, the index. page filters and sorts the index and loads each hit through get.
 * replaceProgram archives the stored program under history before storing the updated creation.
 * The synchronized methods also guard the cache and index, which are not thread-safe on their own.
 */
package dev.drasafen.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The world's creations, one JSON file per creation under {@code <world>/drasafen/catalog}, with
 * the programs they replaced under {@code history}. Recently read creations stay in a cache of
 * cacheSize entries. Every method locks the catalog itself, so callers may also lock it to group
 * several steps.
 */
public final class Catalog {
    private final Path creations;
    private final Path history;
    private final Map<String, Discovery> cache;
    /** What paging sorts and filters by, for every stored creation; read from disk on first use. */
    private Map<String, Entry> index;

    private record Entry(String id, String family, long created, String text) {
        static Entry of(Discovery d) {
            // Search text is the readable name, name and tags joined by spaces. For readable name
            // "Frost Blade", name "frost_blade" and tags [frost], it is "frost blade frost_blade
            // frost", so a query can also match across word boundaries.
            String text = String.join(" ", d.readableName(), d.name(), String.join(" ", d.tags()));
            return new Entry(d.id(), d.family(), d.created(), text.toLowerCase(Locale.ROOT));
        }
    }

    public Catalog(Path root, int cacheSize) throws IOException {
        // createDirectories returns the path it made. The history directory is created only when a
        // program is first archived.
        creations = Files.createDirectories(root.resolve("catalog"));
        history = root.resolve("history");
        // The true argument makes the map access-ordered, so every get moves an entry to the
        // newest end. removeEldestEntry then drops the least recently used entry once the size
        // passes cacheSize.
        cache = new LinkedHashMap<>(16, .75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Discovery> eldest) {
                return size() > cacheSize;
            }
        };
    }

    /** The stored creation, or null when there is none (or the id is not a creation id). */
    public synchronized Discovery get(String id) throws IOException {
        // Ids become file names, so only the 64-hex form is looked up.
        if (id == null || !id.matches("[a-f0-9]{64}")) return null;
        Discovery cached = cache.get(id);
        if (cached != null) return cached;
        Path file = creations.resolve(id + ".json");
        if (!Files.isRegularFile(file)) return null;
        // decode returns null for text that lacks required fields. Null is not cached, so each
        // later get rereads that file.
        Discovery d = DiscoveryCodec.decode(Files.readString(file));
        if (d != null) cache.put(id, d);
        return d;
    }

    public synchronized void put(Discovery d) throws IOException {
        // The id becomes the file name, so it must have the same 64-hex form that get accepts.
        if (!d.id().matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Not a creation id: " + d.id());
        atomicWrite(creations.resolve(d.id() + ".json"), DiscoveryCodec.encode(d));
        cache.put(d.id(), d);
        // While the index is still null, it has not been built yet and will read this file when it
        // is, so only an existing index needs the entry.
        if (index != null) index.put(d.id(), Entry.of(d));
    }

    /**
     * Newest first: the creations whose name or tags contain search (ignoring case), of the family
     * ("" for all), and among favoritesOrNull when it is given, skipping offset and at most limit.
     */
    public synchronized List<Discovery> page(String search, String family, Set<String> favoritesOrNull,
                                             int offset, int limit) throws IOException {
        // A null or blank search becomes "", which every text contains, so no creation is filtered
        // out by name.
        String query = search == null ? "" : search.strip().toLowerCase(Locale.ROOT);
        List<Discovery> page = new ArrayList<>();
        // Sorted newest first, with ties broken by ascending id so the order is the same on every
        // call. A negative offset or limit is clamped to 0, and a limit of 0 gives an empty page.
        for (Entry e : index().values().stream()
                .filter(e -> e.text().contains(query))
                .filter(e -> family == null || family.isEmpty() || family.equals(e.family()))
                .filter(e -> favoritesOrNull == null || favoritesOrNull.contains(e.id()))
                .sorted(Comparator.comparingLong(Entry::created).reversed().thenComparing(Entry::id))
                .skip(Math.max(0, offset)).limit(Math.max(0, limit)).toList()) {
            // An entry whose file no longer yields a creation is skipped, so a page can hold fewer
            // than limit items.
            Discovery d = get(e.id());
            if (d != null) page.add(d);
        }
        return page;
    }

    private Map<String, Entry> index() throws IOException {
        if (index == null) {
            Map<String, Entry> read = new HashMap<>();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(creations, "*.json")) {
                for (Path file : files) {
                    Discovery d;
                    try {
                        d = DiscoveryCodec.decode(Files.readString(file));
                    } catch (RuntimeException unreadable) {
                        continue;
                    }
                    // Only files whose name matches their own id are indexed, so get(id) later
                    // finds the same file. Malformed JSON is skipped by the catch above.
                    if (d != null && file.getFileName().toString().equals(d.id() + ".json")) read.put(d.id(), Entry.of(d));
                }
            }
            index = read;
        }
        return index;
    }

    /**
     * Stores the creation with a new program and returns it. The program it replaces is kept in
     * {@code history/<id>-<n>.json}, n counting up from 1.
     */
    public synchronized Discovery replaceProgram(Discovery d, ScriptProgram program) throws IOException {
        Discovery stored = get(d.id());
        // The stored copy is preferred, so the archived program is the one on disk rather than the
        // caller's. d is used only when nothing is stored yet.
        Discovery base = stored != null ? stored : d;
        if (base.program() != null) {
            Files.createDirectories(history);
            // Takes the first free number: with -1 and -2 already present, the program goes to -3.
            int n = 1;
            while (Files.exists(history.resolve(base.id() + "-" + n + ".json"))) n++;
            atomicWrite(history.resolve(base.id() + "-" + n + ".json"), Discovery.JSON.toJson(base.program()));
        }
        Discovery updated = base.withProgram(program);
        put(updated);
        return updated;
    }

    /** Writes the file whole or not at all: a temporary file beside it, then an atomic move. */
    public static void atomicWrite(Path file, String text) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temp file is created in the target's own directory, so the move stays on one file
        // system and can be atomic.
        Path temp = Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone, so this only removes it when the
            // write or the move failed.
            Files.deleteIfExists(temp);
        }
    }
}
