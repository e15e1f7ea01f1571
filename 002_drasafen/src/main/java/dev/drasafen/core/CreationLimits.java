/*
 * Holds one character cap for each side of a creation's code. checkSource enforces it, and
 * sourceSchema advertises it to the model by writing it as maxLength into a JSON schema's source
 * and clientSource properties.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;

/** Size limits on creation code, shared by the checks and the schemas given to the model. */
public final class CreationLimits {
    /** Characters per side (server source, client source), as in the capability map. */
    public static final int SOURCE_CHARS = 64_000;

    private CreationLimits() {}

    public static void checkSource(String source) {
        // Null passes, so an absent client side is not rejected here. Exactly 64,000 characters is
        // allowed, and 64,001 throws.
        if (source != null && source.length() > SOURCE_CHARS)
            throw new IllegalArgumentException("Source is " + source.length() + " characters; each side may have at most "
                    + SOURCE_CHARS);
    }

    /** Caps the schema's source and clientSource properties at the same limit. Returns the schema. */
    public static JsonObject sourceSchema(JsonObject schema) {
        JsonObject properties = schema.getAsJsonObject("properties");
        for (String key : new String[] {"source", "clientSource"})
            if (properties != null && properties.get(key) instanceof JsonObject property)
                property.addProperty("maxLength", SOURCE_CHARS);
        return schema;
    }
}
