/*
 * Picks up to two example Java files from the code folder whose names or text share words with the
 * request, cuts each to 6,000 characters under a "// id" header, and returns that prompt block
 * together with the chosen ids.
 */
package dev.drasafen.core;

import java.nio.file.Path;
import java.util.List;

/** Example Java programs under {@code <root>/code}, chosen by the words of a request. None ship. */
public final class ReferenceCode {
    private ReferenceCode() {}

    /** The prompt text of the chosen examples ("" for none) and their ids. */
    public record Bundle(String text, List<String> ids) {}

    public static Bundle forRequest(Path root, String query) {
        List<Path> files = ReferenceLibrary.matching(root.resolve("code"), query, 2, true);
        StringBuilder out = new StringBuilder();
        for (Path file : files) out.append("// ").append(ReferenceLibrary.id(file)).append('\n')
                .append(ReferenceLibrary.read(file, 6_000)).append('\n');
        return new Bundle(out.isEmpty() ? "" : "REFERENCE CODE (working examples; adapt, do not copy):\n" + out,
                files.stream().map(ReferenceLibrary::id).toList());
    }
}
