/*
 * Exercises Catalog, which stores Discovery records under a world directory with an index on disk,
 * so a new instance over the same root sees earlier writes. The tests cover lookup by id,
 * including refusal of ids shaped like paths, and paged search filtered by text, family and
 * favourites, newest first. They also check that replacing a program archives the old source under
 * history, and that atomicWrite leaves only the final file.
 */
package dev.drasafen.core;

import static dev.drasafen.core.DiscoveryCodecTest.creation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogTest {
    @TempDir
    Path world;

    /**
     * Reduces a page to readable names in the catalog's own order, so assertions can check the
     * sort.
     */
    private static List<String> names(Iterable<Discovery> page) {
        return StreamSupport.stream(page.spliterator(), false).map(Discovery::readableName).toList();
    }

    @Test
    void storedCreationsSurviveARestart() throws Exception {
        Discovery lamp = creation("Lamp", "device", 1);
        new Catalog(world.resolve("drasafen"), 2).put(lamp);
        Catalog reopened = new Catalog(world.resolve("drasafen"), 2);
        assertEquals(lamp, reopened.get(lamp.id()));
        // An unknown hash reads back as null.
        assertNull(reopened.get(Discovery.hash("absent")));
        // An id with a relative path prefix gets null rather than being resolved outside the
        // store.
        assertNull(reopened.get("../catalog/" + lamp.id()));
    }

    @Test
    void pagesSearchFamilyAndFavoritesNewestFirst() throws Exception {
        Catalog catalog = new Catalog(world.resolve("drasafen"), 1);
        catalog.put(creation("Fire Sword", "weapon", 10));
        catalog.put(creation("Ice Sword", "weapon", 30, "frost"));
        catalog.put(creation("Fire Cake", "food", 20));
        // A second instance reads the index from disk.
        Catalog reopened = new Catalog(world.resolve("drasafen"), 1);
        reopened.put(creation("Stone", "material", 40));
        // Newest first by creation value: 40, 30, 20, 10. This includes items written through the
        // first instance.
        assertEquals(List.of("Stone", "Ice Sword", "Fire Cake", "Fire Sword"), names(reopened.page("", "", null, 0, 10)));
        // The text match ignores case, so "fIRE" finds both Fire items.
        assertEquals(List.of("Fire Cake", "Fire Sword"), names(reopened.page("fIRE", "", null, 0, 10)));
        // The text also matches tags: only Ice Sword carries "frost".
        assertEquals(List.of("Ice Sword"), names(reopened.page("frost", "weapon", null, 0, 10)));
        // The fourth argument is an offset, not a page number: skipping one of the two weapons
        // leaves Fire Sword.
        assertEquals(List.of("Fire Sword"), names(reopened.page("", "weapon", null, 1, 5)));
        // Offset 1 with limit 2 gives the second and third newest.
        assertEquals(List.of("Ice Sword", "Fire Cake"), names(reopened.page("", "", null, 1, 2)));
        // Favourites are ids, and an id is the hash of the name.
        Set<String> favorites = Set.of(Discovery.hash("Fire Cake"), Discovery.hash("Stone"));
        assertEquals(List.of("Stone", "Fire Cake"), names(reopened.page("", "", favorites, 0, 10)));
        // null disables the favourites filter, while an empty set matches nothing.
        assertEquals(List.of(), names(reopened.page("", "", Set.of(), 0, 10)));
    }

    @Test
    void replacingAProgramKeepsTheOldSource() throws Exception {
        Path root = world.resolve("drasafen");
        Discovery lamp = creation("Lamp", "device", 1);
        new Catalog(root, 4).put(lamp);
        ScriptProgram next = new ScriptProgram(2, "class B {}", "Right-click.", 1.0, List.of(0.5, 0.5, 0.5), "class V {}");
        // The stored lamp is passed without its program; the result equals the lamp carrying the
        // new program.
        Discovery updated = new Catalog(root, 4).replaceProgram(lamp.withProgram(null), next);
        assertEquals(lamp.withProgram(next), updated);
        assertEquals(next, new Catalog(root, 4).get(lamp.id()).program());
        Catalog third = new Catalog(root, 4);
        // Putting the original program back is a second replacement, so it archives "class B {}"
        // as well.
        third.replaceProgram(updated, lamp.program());
        try (var kept = Files.list(root.resolve("history"))) {
            // Sorted by file name, the history holds the original source first and then "class B
            // {}", one file per replacement.
            assertEquals(List.of(lamp.program().source(), "class B {}"), kept.sorted().map(file -> {
                try {
                    return Discovery.JSON.fromJson(Files.readString(file), ScriptProgram.class).source();
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }).toList());
        }
    }

    @Test
    void atomicWriteReplacesWholeFilesAndLeavesNoTemporaries() throws Exception {
        Path file = world.resolve("drasafen/program-sources/a.java");
        // The parent directory does not exist yet, and the second call replaces the whole content.
        Catalog.atomicWrite(file, "first");
        Catalog.atomicWrite(file, "second");
        assertEquals("second", Files.readString(file));
        try (var files = Files.list(file.getParent())) {
            // The directory holds only the target file after the writes.
            assertEquals(List.of(file), files.toList());
        }
    }
}
