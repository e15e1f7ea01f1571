/*
 * Finds player-approved example files whose names or text share words with a request and renders
 * up to two of them, each cut to 3,000 characters and tagged with its id, as one labelled prompt
 * block. ids() returns the ids of the same selection so a caller can record which examples were
 * offered.
 */
package dev.drasafen.core;

import java.nio.file.Path;
import java.util.List;

/**
 * Creations players approved as good examples, one file each (a creation's JSON or a text) under
 * config/drasafen-references/approved. None ship; the model sees what is there.
 */
public final class PlayerApprovedExamples {
    private PlayerApprovedExamples() {}

    private static List<Path> files(String query) {
        // Each call searches the folder again, so forRequest and ids can disagree if files change
        // between the two calls.
        return ReferenceLibrary.matching(ReferenceLibrary.root().resolve("approved"), query, 2, true);
    }

    /** The matching examples as prompt text; "" when there are none. */
    public static String forRequest(String query) {
        StringBuilder out = new StringBuilder();
        for (Path file : files(query)) out.append("[").append(ReferenceLibrary.id(file)).append("] ")
                .append(ReferenceLibrary.read(file, 3_000)).append('\n');
        return out.isEmpty() ? "" : "PLAYER-APPROVED EXAMPLES (quality to match; do not copy):\n" + out;
    }

    public static List<String> ids(String query) {
        return files(query).stream().map(ReferenceLibrary::id).toList();
    }
}
