/*
 * Finds reference material under the config folder and ranks a folder's files by how many distinct
 * request words they contain. matching() is the shared search, used for cards here and for code,
 * images and approved examples. It scores each regular file by the words found in its lowercased
 * name and, optionally, in its first 20,000 characters, keeps positive scores, and sorts them.
 * read() and id() turn the chosen files into prompt text and labels.
 */
package dev.drasafen.core;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reference cards: short text examples of designs and mechanics, one file per card under
 * config/drasafen-references/cards. None ship with the mod; the library offers what it finds.
 */
public final class ReferenceLibrary {
    private ReferenceLibrary() {}

    /** One card; its id is the file name without the extension. */
    public record Card(String id, String text) {}

    /** The folder every kind of reference material is read from. */
    public static Path root() {
        // Resolved on every call from the Fabric loader's config directory; nothing is cached.
        return FabricLoader.getInstance().getConfigDir().resolve("drasafen-references");
    }

    /** The cards that match the request, as prompt text; "" when there are none. */
    public static String forRequest(String query) {
        StringBuilder out = new StringBuilder();
        for (Card card : select(query, "")) out.append("[").append(card.id()).append("] ").append(card.text()).append('\n');
        return out.isEmpty() ? "" : "REFERENCE CARDS (examples to learn from; do not copy):\n" + out;
    }

    /** Up to three cards sharing words with the query, of the family ("" for any). */
    public static List<Card> select(String query, String family) {
        List<Card> cards = new ArrayList<>();
        for (Path file : matching(root().resolve("cards"), query, 3, true)) {
            String text = read(file, 2_000);
            // family is tested as a substring of the lowercased text, so it must itself be
            // lowercase. The top three files are chosen before the filter, so a family filter can
            // return fewer than three cards even when more cards of that family exist.
            if (family.isEmpty() || text.toLowerCase(Locale.ROOT).contains(family))
                cards.add(new Card(id(file), text));
        }
        return cards;
    }

    /**
     * Regular files of the folder that share words with the query (in their name, or in their text
     * when byText), best match first, at most limit; every file, by name, when the query is null.
     */
    static List<Path> matching(Path folder, String query, int limit, boolean byText) {
        if (!Files.isDirectory(folder)) return List.of();
        Set<String> words = words(query);
        List<Map.Entry<Path, Integer>> scored = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
            for (Path file : files) {
                if (!Files.isRegularFile(file)) continue;
                String haystack = file.getFileName().toString().toLowerCase(Locale.ROOT)
                        + (byText && query != null ? " " + read(file, 20_000).toLowerCase(Locale.ROOT) : "");
                // A null query gives every file score 1, so the order falls back to name alone. A
                // query with no word of three or more characters gives every file 0 and so an
                // empty list. For example, "red fire sword" scores 2 against fire_sword.txt.
                int score = query == null ? 1 : (int) words.stream().filter(haystack::contains).count();
                if (score > 0) scored.add(Map.entry(file, score));
            }
        } catch (IOException e) {
            // A listing failure yields an empty result rather than an exception.
            return List.of();
        }
        // Highest score first, with ties broken by file name, so the result does not depend on the
        // directory's listing order.
        return scored.stream()
                .sorted(Map.Entry.<Path, Integer>comparingByValue().reversed()
                        .thenComparing(e -> e.getKey().getFileName().toString()))
                .limit(limit).map(Map.Entry::getKey).toList();
    }

    /** The distinct lowercase words of at least three letters or digits. */
    static Set<String> words(String text) {
        Set<String> words = new TreeSet<>();
        if (text == null) return words;
        // Splits on runs of anything other than Unicode letters and digits, so "fire-sword!" gives
        // "fire" and "sword"; shorter pieces such as "of" are dropped.
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (word.length() >= 3) words.add(word);
        return words;
    }

    static String id(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".hidden" whole, and only the last extension goes: "a.b.txt"
        // gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The file's text cut to max characters; "" when it cannot be read. */
    static String read(Path file, int max) {
        try {
            String text = Files.readString(file).strip();
            // The text is stripped before it is cut, so max counts characters of the trimmed
            // content.
            return text.length() > max ? text.substring(0, max) : text;
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

}
