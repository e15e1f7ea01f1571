/*
 * Validates and describes the block physics of authored blocks. checked() enforces the numeric
 * ranges and then resolves both block ids through reference(). reference() normalizes each id and
 * requires a registered minecraft block whose default state passes the air and fluid checks; on
 * failure its message lists similar ids from suggest(). ofVanilla builds traits straight from an
 * existing block, while contract() and schema() give authors the same rules as prose and as a JSON
 * schema.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Physical properties of a model-authored block discovery: vanilla block
 * references for mining rules and sounds, plus hardness, blast resistance,
 * tool requirement and emitted light.
 */
public record BlockTraits(
        String basis,
        String miningBlock,
        String soundBlock,
        float hardness,
        float resistance,
        boolean requiresTool,
        int luminance
) {
    /**
     * Returns this when every range holds and both ids resolve, and otherwise throws
     * IllegalArgumentException. NaN and infinite values fail the isFinite checks before any range
     * comparison. The 320-character basis limit matches the schema's maxLength.
     */
    public BlockTraits checked() {
        if (luminance < 0 || luminance > 15 || basis == null || basis.isBlank() || basis.length() > 320
                || !Float.isFinite(hardness) || hardness < 0f || hardness > 100f
                || !Float.isFinite(resistance) || resistance < 0f || resistance > 3_600_000f)
            throw new IllegalArgumentException("Invalid block physics");
        // The resolved states are discarded here; only a thrown exception matters.
        reference(miningBlock);
        reference(soundBlock);
        return this;
    }

    static class_2960 normalize(String id) {
        // Example: " Oak Planks[axis=y]" becomes "oak planks[axis=y]", then "oak planks", then
        // "oak_planks", and finally "minecraft:oak_planks". A null id is treated as an empty
        // string.
        String value = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        int cut = value.indexOf('[');
        // The brace is searched for only when no bracket is present.
        if (cut < 0) cut = value.indexOf('{');
        if (cut >= 0) value = value.substring(0, cut);
        value = value.replace(' ', '_');
        if (!value.contains(":")) value = "minecraft:" + value;
        // reference treats a null result here as an unknown block.
        return class_2960.method_12829(value);
    }

    public static class_2680 reference(String id) {
        class_2960 key = normalize(id);
        // Three cases fail with the same message: no key, a namespace part other than minecraft,
        // or no entry in class_7923.field_41175.
        if (key == null || !key.method_12836().equals("minecraft")
                || !class_7923.field_41175.method_10250(key))
            throw new IllegalArgumentException("\"" + id + "\" is not a block in Minecraft 1.21.1. "
                    + "Use an existing vanilla block id for miningBlock/soundBlock" + suggest(key));
        class_2680 state = class_7923.field_41175.method_10223(key).method_9564();
        // Even a registered block is refused when its default state fails the method_26215 or
        // method_15769 checks, which the message describes as air or fluid.
        if (state.method_26215() || !state.method_26227().method_15769())
            throw new IllegalArgumentException("Use a solid material reference, not air or fluid");
        return state;
    }

    /**
     * Up to twelve vanilla block ids sharing a word with the missed id, or a
     * fixed list of examples when none match.
     */
    private static String suggest(class_2960 key) {
        // Words are the path pieces split on underscores and slashes, keeping only those longer
        // than two characters; "blue_glas_pane" gives blue, glas and pane.
        List<String> words = key == null ? List.of()
                : Arrays.stream(key.method_12832().split("[_/]"))
                .filter(w -> w.length() > 2).toList();
        // Scans every registered id, keeps the minecraft ones whose path contains any of the
        // words, sorts them as strings and keeps the first twelve. A null key yields no words, so
        // nothing matches.
        List<String> close = class_7923.field_41175.method_10235().stream()
                .filter(id -> id.method_12836().equals("minecraft")
                        && words.stream().anyMatch(w -> id.method_12832().contains(w)))
                .map(class_2960::toString).sorted().limit(12).toList();
        // The fixed examples appear only when nothing matched, which includes the case where every
        // word was too short.
        return close.isEmpty()
                ? ", e.g. minecraft:iron_block, minecraft:glass, "
                + "minecraft:oak_planks, minecraft:stone, minecraft:copper_block, "
                + "minecraft:redstone_lamp, minecraft:observer, minecraft:white_wool, "
                + "minecraft:obsidian."
                : ". Closest real ids: " + String.join(", ", close) + ".";
    }

    /**
     * Uses the block's registry id for both the mining and the sound reference, and reads the
     * other four values from the block and its default state. The result is not passed through
     * checked().
     */
    public static BlockTraits ofVanilla(class_2248 block) {
        String id = class_7923.field_41175.method_10221(block).toString();
        return new BlockTraits("Actual vanilla block properties.", id, id,
                block.method_36555(), block.method_9520(),
                block.method_9564().method_29291(),
                block.method_9564().method_26213());
    }

    /**
     * States the same rules in prose for authors; its 0..15 luminance range matches checked().
     */
    public static String contract() {
        return "Block physics: every block needs traits.block (null for other forms). "
                + "Choose miningBlock: a real minecraft: block ID whose vanilla effective-tool and harvest-tier rules suit this material. "
                + "The engine queries the actual held tool against that reference, including tool tags and tiers; it does NOT copy the reference's loot or behavior. "
                + "Choose soundBlock: a real vanilla block ID for its hit/break/place/step/fall sounds. "
                + "luminance is steady emitted block light, 0..15; emissive-looking paint alone does not light the world. Dynamic light belongs in program. "
                + "Author independent hardness (0 instant, otherwise ordinary Minecraft hardness units) and resistance (blast resistance), plus requiresTool "
                + "(a suitable reference tool is necessary for the block item to drop). With requiresTool=false it drops with any tool or bare hands; "
                + "effective tools still speed mining. Fragile fixtures, loose terrain, timber, masonry and dense metal should not all have stone's hardness. "
                + "Ground choices in construction and supplied parent properties, not legacy power or arbitrary bonuses. basis briefly explains the physical choice. "
                + "Only registered vanilla IDs, never air/fluid. No special magic or destruction effect unless intrinsically justified and implemented in program.\n";
    }

    public static JsonObject schema() {
        // Mirrors the numeric ranges of checked(), rejects extra properties and requires all seven
        // fields. It cannot express a non-blank basis or registered block ids, so only checked()
        // enforces those.
        return JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{
                "basis":{"type":"string","maxLength":320},"miningBlock":{"type":"string"},"soundBlock":{"type":"string"},
                "hardness":{"type":"number","minimum":0,"maximum":100},"resistance":{"type":"number","minimum":0,"maximum":3600000},"requiresTool":{"type":"boolean"},"luminance":{"type":"integer","minimum":0,"maximum":15}},
                "required":["basis","miningBlock","soundBlock","hardness","resistance","requiresTool","luminance"]}
                """).getAsJsonObject();
    }
}
