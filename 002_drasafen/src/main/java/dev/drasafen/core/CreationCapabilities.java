/*
 * Builds a JSON capability map for creations. The map holds a version, one status and description
 * per capability id, numeric limits (some taken from ArmorCubes.MAX and
 * CreationLimits.SOURCE_CHARS) and an evidence notice. instructions() embeds the compact JSON of a
 * fresh manifest() in prompt text.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;

/** Capability map of what creations can use, with the external integrations some of them need. */
public final class CreationCapabilities {
    private CreationCapabilities() {}

    /**
     * Each call builds a new object, so a caller can change the result without affecting later
     * calls.
     */
    public static JsonObject manifest() {
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        JsonObject caps = new JsonObject();
        add(caps, "behavior.java", "available", "Author original Java behavior against installed Minecraft 1.21.1 APIs; cooperative bounded callbacks.");
        add(caps, "world.actions", "available", "Real blocks, entities, inventories, effects, redstone, structures and persisted host state.");
        add(caps, "entity.ai", "available", "Native goals/navigation and authored encounters, attacks, phases, anatomy and animation.");
        add(caps, "armor.design", "available", "Independent painted armor faces and optional 0..56 attached cubes; no mandatory style.");
        add(caps, "ui.canvas", "available", "Managed arbitrary client screens, text, quads, input and validated server actions.");
        add(caps, "ui.panel", "available", "Server-authored text, buttons, progress and pages through bounded native panels.");
        add(caps, "ui.processor", "available", "Native inventory input/output roles and synchronized recipe progress.");
        add(caps, "browser.embed", "requires_client_integration", "Real Chromium pages and input require the optional compatible MCEF client and initialized native backend. A link or drawn page is not embedded playback.");
        add(caps, "backend.custom", "requires_external_service", "An independently deployed backend and configured adapter are required. Hot gameplay modules cannot spawn processes or make arbitrary network calls.");
        add(caps, "telegram.client", "requires_authorization", "Use a real browser/service integration and user-owned authenticated session; never simulate messages or claim login.");
        out.add("capabilities", caps);
        JsonObject limits = new JsonObject();
        // These limits are only reported values; nothing in this class enforces them.
        limits.addProperty("entity_scale_max", 32.0);
        limits.addProperty("model_parts_max", 48);
        limits.addProperty("armor_cubes_max", ArmorCubes.MAX);
        limits.addProperty("source_chars_per_side", CreationLimits.SOURCE_CHARS);
        limits.addProperty("discovery_bytes", 262_144);
        limits.addProperty("compressed_storage_bytes", 32_767);
        out.add("limits", limits);
        // This row is added after caps was attached to out, yet it still appears because Gson
        // keeps a reference to caps rather than a copy. It ends up last in the capabilities map.
        add(caps, "audio.material_cues", "available", "BehaviorContext.soundCue: ten layered vanilla material cues, positional server playback, native variants and per-host anti-spam. No client definition required.");
        out.addProperty("evidence_notice", "This is a capability map, not a result. Compilation, author claims and reference examples do not prove gameplay, browser initialization, service connectivity or authorization.");
        return out;
    }

    /**
     * Adding an id that already exists replaces its earlier row.
     */
    private static void add(JsonObject values, String id, String status, String description) {
        JsonObject row = new JsonObject();
        row.addProperty("status", status);
        row.addProperty("description", description);
        values.add(id, row);
    }

    /**
     * The JSON comes from JsonObject's toString, so it appears on one line between the heading and
     * the usage note.
     */
    public static String instructions() {
        return "\nENGINE CAPABILITIES AND REAL DEPENDENCIES (engine data):\n" + manifest() + "\n"
                + "Use inspect_capabilities for the same map. Optional integrations must be named in intent.limitations when not established. Do not invent an API or fake remote functionality with a decorative screen.\n";
    }
}
