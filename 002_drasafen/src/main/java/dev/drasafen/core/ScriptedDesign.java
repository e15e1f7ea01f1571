/*
 * Builds the text and JSON Schema that define a creation request: instructions() is the system
 * prompt, inputs() is the user message made from two ingredients and an optional request, and
 * schema() is the strict answer format. The schema is written as JSON text from small templates
 * through object() and nullable(), then parsed once at the end. Because object() marks every
 * property required and forbids others, optional parts are nullable values, never missing keys.
 * The prompt and the schema describe the same fields, so a field added to one needs adding to the
 * other.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The creation contract: what the model is told about a creation, how its ingredients are put
 * to it, and the answer format (schema()) that ModelService turns into a Discovery.
 */
public final class ScriptedDesign {
    private ScriptedDesign() {}

    /** Real block ids to start from when choosing miningBlock and soundBlock. */
    static final String BLOCK_EXAMPLES = "Real block ids include minecraft:stone, minecraft:oak_planks, minecraft:iron_block, "
            + "minecraft:glass, minecraft:white_wool, minecraft:copper_block, minecraft:obsidian and minecraft:dirt.\n";

    /**
     * Concatenated anew on each call, with text from BlockTraits, CreationCapabilities and
     * clientContract() spliced in. The class name Behavior, its interface and the onEvent
     * signature are spelled out literally, so they must stay in step with
     * dev.drasafen.runtime.DiscoveryBehavior and BehaviorContext.
     */
    public static String instructions() {
        return "You design one new object for a running Minecraft 1.21.1 world (Fabric, official Mojang names) "
                + "from two ingredients, or from a player's request. It must be a real, working thing: its name, "
                + "looks, native properties and Java behavior all follow from what it is.\n"
                + "Answer with one JSON object in the given schema. name: a short lowercase concept word or two; "
                + "readableName: the name players see; family: material, food, weapon, tool, block, robot (creatures, "
                + "mobs and vehicles), consumable, device or armor; shape, pattern and detail: short words for its "
                + "silhouette, surface and one distinctive feature; tags: ability words (light, poison, heal, blink, "
                + "frost, follow, gather, garden, ...); behavior: one line per thing it does; color and accent: RGB "
                + "as integers; power: 0..10; connection: one sentence on why the ingredients give this; tagline: "
                + "one short sentence for chat.\n"
                + "stats: base combat stats (basis says where the numbers come from) for weapons and tools, else "
                + "null. traits: native behaviour, each part null when it does not apply: food (nutrition, "
                + "saturation, alwaysEdible, seconds, drink, remainder item id), armor (slot head/chest/legs/feet, "
                + "defense, toughness, knockbackResistance, durability), consumable (uses, remainder, seconds, "
                + "animation eat/drink/bow), block (every block needs it), mob (robots: nativeType, lootTable, "
                + "lootMode vanilla/drops/self, ownerPickup, drops).\n"
                + BlockTraits.contract() + BLOCK_EXAMPLES
                + "art: pixel art (rules below), model true for a 3D design built from parts (boxes, crosses and "
                + "planes on a 16 grid, uv into the icon on a 32 grid, parent -1 or an earlier part), held for "
                + "how a 3D item is held.\n"
                + "program: source is the server Java class, instructions tells players how to use it (empty if "
                + "obvious), scale sizes a creature's body (1 = normal), seat is null or three fractions of the "
                + "model's bounds where a rider sits, clientSource is null or a Visual class.\n"
                + "SOURCE: imports plus public class Behavior implements dev.drasafen.runtime.DiscoveryBehavior "
                + "{ public boolean onEvent(dev.drasafen.runtime.BehaviorContext c) throws Exception { ... } }. "
                + "No package declaration. c.event names the event (on_use, on_hit, on_tick, on_interact, "
                + "on_consume, on_place, on_break, on_step, on_neighbor, on_damage, on_death, on_ai, on_action, "
                + "on_answer, ...); return true only to cancel the vanilla action (on_consume: true lets the use go "
                + "ahead and counts a charge, false vetoes it). Fields: discovery, world, "
                + "player (nullable), state (persisted CompoundTag), stack, mob, block, body, target, origin, dt, "
                + "tick, inventory, other, pos, side, hand, damageSource, amount, action, data. No networking, "
                + "files, threads, reflection, class loaders or static mutable state; bounded loops; handle nulls.\n"
                + CreationCapabilities.instructions()
                + clientContract();
    }

    /** The two ingredients and the player's request, as the model reads them. */
    public static String inputs(Discovery.Ingredient first, Discovery.Ingredient second, String additionalRequest) {
        // A null or blank request adds nothing; otherwise it is stripped and placed on its own
        // line after both ingredients, so "  make it glow " ends the text as "PLAYER REQUEST: make
        // it glow".
        return "FIRST INGREDIENT: " + ingredient(first) + "\nSECOND INGREDIENT: " + ingredient(second)
                + (additionalRequest == null || additionalRequest.isBlank() ? ""
                : "\nPLAYER REQUEST: " + additionalRequest.strip());
    }

    private static String ingredient(Discovery.Ingredient i) {
        JsonObject out = new JsonObject();
        // The display name is preferred; name() is used only when it is null or blank.
        out.addProperty("name", i.displayName() == null || i.displayName().isBlank() ? i.name() : i.displayName());
        out.addProperty("key", i.key());
        out.addProperty("family", i.family());
        out.addProperty("depth", i.depth());
        out.add("tags", Discovery.JSON.toJsonTree(i.tags()));
        out.add("abilities", Discovery.JSON.toJsonTree(i.abilities()));
        // stats and traits are left out entirely when null, rather than written as JSON null, so
        // the model sees only the parts an ingredient has.
        if (i.stats() != null) out.add("stats", Discovery.JSON.toJsonTree(i.stats()));
        if (i.traits() != null) out.add("traits", Discovery.JSON.toJsonTree(i.traits()));
        // Compact JSON text, one ingredient per prompt line.
        return out.toString();
    }

    /** The creation answer: every property required, nothing else allowed, null where a part does not apply. */
    public static JsonObject schema() {
        // Templates for formatted(): each %s takes one bound, so number.formatted(-16, 32) gives
        // {"type":"number","minimum":-16,"maximum":32}, and a Double such as 0.1 prints as 0.1.
        String number = "{\"type\":\"number\",\"minimum\":%s,\"maximum\":%s}";
        String integer = "{\"type\":\"integer\",\"minimum\":%s,\"maximum\":%s}";
        String text = "{\"type\":\"string\",\"maxLength\":%s}";
        // Item ids must be lowercase namespace:path of at most 80 characters, such as
        // minecraft:bowl.
        String item = "{\"type\":\"string\",\"maxLength\":80,\"pattern\":\"^[a-z0-9_.-]+:[a-z0-9_./-]+$\"}";
        String vector = "{\"type\":\"array\",\"minItems\":3,\"maxItems\":3,\"items\":{\"type\":\"number\"}}";
        // One model part. Since every field is required, a part that does not use sideUv or pivot
        // must send null for them. parent runs from -1 up to 47, matching the cap of 48 entries on
        // parts; the rule that it names an earlier part is stated only in the prompt.
        String part = object(
                "role", text.formatted(40), "primitive", "{\"type\":\"string\",\"enum\":[\"box\",\"cross\",\"plane\"]}",
                "x", number.formatted(-16, 32), "y", number.formatted(-16, 32), "z", number.formatted(-16, 32),
                "w", number.formatted(0, 32), "h", number.formatted(0, 32), "d", number.formatted(0, 32),
                "ink", integer.formatted(1, 35),
                "uv", "{\"type\":\"array\",\"minItems\":4,\"maxItems\":4,\"items\":" + integer.formatted(0, 32) + "}",
                "sideUv", "{\"anyOf\":[{\"type\":\"null\"},{\"type\":\"array\",\"minItems\":4,\"maxItems\":4,\"items\":"
                        + integer.formatted(0, 32) + "}]}",
                "pivot", "{\"anyOf\":[{\"type\":\"null\"}," + vector + "]}",
                "parent", integer.formatted(-1, 47), "emissive", "{\"type\":\"boolean\"}", "planeFace", integer.formatted(0, 5));
        String held = object("grip", vector, "forward", vector, "up", vector);
        String art = object("model", "{\"type\":\"boolean\"}",
                "parts", "{\"type\":\"array\",\"maxItems\":48,\"items\":" + part + "}",
                "held", "{\"anyOf\":[{\"type\":\"null\"}," + held + "]}");
        String stats = object("basis", text.formatted(200), "damage", number.formatted(0, 100),
                "attackSpeed", number.formatted(0.1, 4), "durability", integer.formatted(1, 10000));
        String food = object("nutrition", integer.formatted(1, 20), "saturation", number.formatted(0, 20),
                "alwaysEdible", "{\"type\":\"boolean\"}", "seconds", number.formatted(0.1, 10),
                "drink", "{\"type\":\"boolean\"}", "remainder", item);
        String armor = object("slot", "{\"type\":\"string\",\"enum\":[\"head\",\"chest\",\"legs\",\"feet\"]}",
                "defense", integer.formatted(0, 30), "toughness", number.formatted(0, 20),
                "knockbackResistance", number.formatted(0, 1), "durability", integer.formatted(1, 5000));
        String consumable = object("uses", integer.formatted(1, 64), "remainder", item,
                "seconds", number.formatted(0.1, 10),
                "animation", "{\"type\":\"string\",\"enum\":[\"eat\",\"drink\",\"bow\"]}");
        String drop = object("item", text.formatted(120), "chance", number.formatted(0, 1),
                "min", integer.formatted(0, 64), "max", integer.formatted(0, 64));
        // nativeType and lootTable admit null through a type array, while whole groups use
        // nullable()'s anyOf; both forms let the value be JSON null.
        String mob = object("nativeType", "{\"type\":[\"string\",\"null\"]}", "lootTable", "{\"type\":[\"string\",\"null\"]}",
                "lootMode", "{\"type\":\"string\",\"enum\":[\"vanilla\",\"drops\",\"self\"]}",
                "ownerPickup", "{\"type\":\"boolean\"}",
                "drops", "{\"type\":\"array\",\"maxItems\":8,\"items\":" + drop + "}");
        // Every trait group must be present but may be null, which matches the prompt's rule that
        // a part is null when it does not apply.
        String traits = object("food", nullable(food), "armor", nullable(armor), "consumable", nullable(consumable),
                "block", nullable(BlockTraits.schema().toString()), "mob", nullable(mob));
        // program is parsed into a JsonObject because CreationLimits.sourceSchema takes one, and
        // its result is turned back into text to embed in the top-level object.
        JsonObject program = JsonParser.parseString(object("source", "{\"type\":\"string\"}",
                "instructions", text.formatted(400), "scale", number.formatted(0.25, 32),
                "seat", "{\"anyOf\":[{\"type\":\"null\"},{\"type\":\"array\",\"minItems\":3,\"maxItems\":3,\"items\":"
                        + number.formatted(0, 1) + "}]}",
                "clientSource", "{\"type\":[\"string\",\"null\"]}")).getAsJsonObject();
        // color and accent are limited to 0..0xFFFFFF, a 24-bit RGB integer with no alpha;
        // ProceduralArt adds the opaque alpha itself.
        return JsonParser.parseString(object(
                "name", text.formatted(40), "readableName", text.formatted(60),
                "family", "{\"type\":\"string\",\"enum\":[\"material\",\"food\",\"weapon\",\"tool\",\"block\",\"robot\","
                        + "\"consumable\",\"device\",\"armor\"]}",
                "shape", text.formatted(40), "pattern", text.formatted(40), "detail", text.formatted(60),
                "tags", "{\"type\":\"array\",\"maxItems\":12,\"items\":" + text.formatted(30) + "}",
                "behavior", "{\"type\":\"array\",\"maxItems\":6,\"items\":" + text.formatted(200) + "}",
                "color", integer.formatted(0, 0xFFFFFF), "accent", integer.formatted(0, 0xFFFFFF),
                "power", integer.formatted(0, 10), "connection", text.formatted(300), "tagline", text.formatted(120),
                "art", art, "stats", nullable(stats), "traits", traits,
                "program", CreationLimits.sourceSchema(program).toString())).getAsJsonObject();
    }

    /** An object schema of the given name/schema pairs, all required and nothing else allowed. */
    private static String object(String... pairs) {
        // Arguments must come in name and schema pairs, and names are inserted without escaping,
        // so they must not contain quotes. For example, object("a", "{}") gives
        // {"type":"object","additionalProperties":false,"properties":{"a":{}},"required":["a"]}.
        StringBuilder properties = new StringBuilder();
        StringBuilder required = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // A comma goes before every pair except the first, in both builders at once, which
            // keeps properties and required aligned.
            if (i > 0) {
                properties.append(',');
                required.append(',');
            }
            properties.append('"').append(pairs[i]).append("\":").append(pairs[i + 1]);
            required.append('"').append(pairs[i]).append('"');
        }
        return "{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{" + properties
                + "},\"required\":[" + required + "]}";
    }

    private static String nullable(String schema) {
        // Wraps any schema so JSON null is also accepted; nullable("{\"type\":\"boolean\"}")
        // accepts true, false or null.
        return "{\"anyOf\":[{\"type\":\"null\"}," + schema + "]}";
    }

    /** How world mods learn the exact API. */
    public static String worldTools() {
        return "API LOOKUP: the signatures below are read from the installed classes and are exact. Use only members "
                + "you are sure exist in Minecraft 1.21.1 under official names; when unsure, choose a simpler real API.\n";
    }

    /** The client-side Visual class shared by creations and world mods. */
    public static String clientContract() {
        // Also appended to instructions(). The class name Visual and the onEvent signature are
        // literal, so they must stay in step with dev.drasafen.runtime.VisualBehavior and
        // VisualContext.
        return "CLIENT SOURCE (clientSource, optional): imports plus public class Visual implements "
                + "dev.drasafen.runtime.VisualBehavior { public void onEvent(dev.drasafen.runtime.VisualContext c) "
                + "throws Exception { ... } }. Events: on_tick, on_hud, on_world, on_model, on_camera, on_input, "
                + "on_key, on_pointer, on_character, on_screen, on_close and visual messages. Fields: event, channel, "
                + "discovery, world, player, entity, stack, origin, state (synced server state), local, data, draw "
                + "(the canvas: quads, text, textures, sounds), time, age, dt, input, width, height, focused; "
                + "c.down(mask) tests held input, c.send(action,data) reaches the server's on_action. It draws and "
                + "plays only; game state changes belong on the server.\n";
    }
}
