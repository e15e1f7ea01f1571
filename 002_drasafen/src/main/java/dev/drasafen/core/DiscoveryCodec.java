/*
 * Converts creations to and from the shared Gson JSON text. On decode it rejects any result that
 * lacks one of the string fields the rest of the code reads.
 */
package dev.drasafen.core;

/**
 * The string form of a creation kept in item, block and entity data and sent to clients. It is
 * the creation's plain JSON, so Discovery.JSON reads it as well as decode.
 */
public final class DiscoveryCodec {
    private DiscoveryCodec() {}

    public static String encode(Discovery discovery) {
        return Discovery.JSON.toJson(discovery);
    }

    /** The creation in the text, or null when the text is blank or not a creation; malformed JSON throws. */
    public static Discovery decode(String encoded) {
        if (encoded == null || encoded.isBlank()) return null;
        Discovery d = Discovery.JSON.fromJson(encoded, Discovery.class);
        // Absent fields come back null, so a JSON object that is not a creation, such as {"a":1},
        // has a null id and is turned into null here.
        if (d == null || d.id() == null || d.name() == null || d.family() == null || d.shape() == null
                || d.detail() == null || d.readableName() == null)
            return null;
        return d;
    }

    /** A creation as an entry of a JSON message (the journal's page). */
    public static Object packet(Discovery discovery) {
        // Returns a tree rather than text, so the journal message can embed it as a nested value.
        return Discovery.JSON.toJsonTree(discovery);
    }
}
