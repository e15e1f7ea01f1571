/*
 * Models one creation as an immutable record, serialized with the shared Gson instance JSON. The
 * compact constructor normalizes the list fields. Derived getters fall back to a legacy power
 * scale when authored stats or traits are absent. hash supplies the SHA-256 hex used for ids and
 * texture keys. Each with method rebuilds the whole record with one component replaced, or returns
 * this when the new value equals the old.
 */
package dev.drasafen.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One creation: its identity, looks, stats, traits and program. Instances never change; the
 * with… methods return copies, or this same instance when the value is already in place, so
 * callers may compare by identity to tell whether anything changed.
 */
public record Discovery(
        int version,
        String id,
        String name,
        String family,
        List<String> tags,
        List<String> behavior,
        int depth,
        String shape,
        String pattern,
        String detail,
        int color,
        int accent,
        long seed,
        int power,
        List<Ingredient> parents,
        String model,
        long created,
        String readableName,
        String connection,
        Map<String, String> effectReasons,
        VisualDesign art,
        EquipmentStats stats,
        ItemTraits traits,
        ScriptProgram program
) {
    /**
     * The project's one Gson. HTML escaping is off, so program sources keep their '<' and '&' as
     * is and an encoded creation stays as short as its text.
     */
    public static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One input of a combination: a vanilla item, another creation ("ic:id") or a wish. */
    public record Ingredient(String key, String name, String family, List<String> tags,
                             List<String> abilities, int depth, String displayName,
                             EquipmentStats stats, ItemTraits traits) {}

    /** Lists arrive from Gson as mutable or missing; both become unmodifiable copies. */
    public Discovery {
        // Null becomes an empty list and anything else becomes an unmodifiable copy, so later
        // changes to the caller's list never reach the record. List.copyOf throws on a null
        // element.
        tags = tags == null ? List.of() : List.copyOf(tags);
        behavior = behavior == null ? List.of() : List.copyOf(behavior);
        parents = parents == null ? List.of() : List.copyOf(parents);
    }

    /** Lowercase SHA-256 hex of the text's UTF-8 bytes. */
    public static String hash(String text) {
        try {
            // HexFormat writes lowercase by default, so the 32 digest bytes give 64 hex
            // characters, the form Catalog accepts as an id.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    /** Whether the creation carries an ability tag such as "light", "heal" or "frost". */
    public boolean has(String ability) {
        return tags.contains(ability);
    }

    /** This creation as an input to a further combination. */
    public Ingredient ingredient() {
        return new Ingredient("ic:" + id, name, family, tags, behavior, depth, readableName, stats, traits);
    }

    public BlockTraits blockTraits() {
        return traits == null ? null : traits.block();
    }

    // Creations without authored stats fall back to the legacy power scale (0..10).
    public double damage() {
        // Legacy scale: power 4 gives damage 5.
        return stats != null ? stats.damage() : 1 + power;
    }

    public double attackSpeed() {
        return stats != null ? stats.attackSpeed() : 1.6;
    }

    public int durability() {
        // Legacy scale: power 2 gives 59 + 400 = 459, and a negative power counts as 0, giving 59.
        return stats != null ? stats.durability() : 59 + 200 * Math.max(0, power);
    }

    public int nutrition() {
        // Without food traits, nutrition is power clamped into 1..20, so power 0 gives 1 and power
        // 25 gives 20.
        return traits != null && traits.food() != null ? traits.food().nutrition()
                : Math.clamp(power, 1, 20);
    }

    /**
     * Names the textures made from this creation's looks: the id plus a digest of everything the
     * art or the fallback raster is drawn from, so a revised look gets fresh textures. Lowercase
     * hex and '_' only, so it is a valid resource path.
     */
    public String artKey() {
        // The prefix keeps only lowercase letters and digits of the id. The 16-hex suffix changes
        // whenever any hashed field changes, for example a new accent color. The '|' separators
        // keep neighbouring values from running together.
        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + "_"
                + hash(JSON.toJson(art) + "|" + family + "|" + shape + "|" + pattern + "|" + detail
                + "|" + color + "|" + accent + "|" + seed).substring(0, 16);
    }

    public Discovery withParents(List<Ingredient> value) {
        // Objects.equals compares lists element by element, so a different list with equal
        // contents still returns this.
        return Objects.equals(parents, value) ? this : new Discovery(version, id, name, family, tags, behavior,
                depth, shape, pattern, detail, color, accent, seed, power, value, model, created, readableName,
                connection, effectReasons, art, stats, traits, program);
    }

    public Discovery withArt(VisualDesign value) {
        return Objects.equals(art, value) ? this : new Discovery(version, id, name, family, tags, behavior,
                depth, shape, pattern, detail, color, accent, seed, power, parents, model, created, readableName,
                connection, effectReasons, value, stats, traits, program);
    }

    public Discovery withTraits(ItemTraits value) {
        return Objects.equals(traits, value) ? this : new Discovery(version, id, name, family, tags, behavior,
                depth, shape, pattern, detail, color, accent, seed, power, parents, model, created, readableName,
                connection, effectReasons, art, stats, value, program);
    }

    /** Replaces the block traits, keeping the other traits. */
    public Discovery withBlockTraits(BlockTraits value) {
        // blockTraits() is null when traits is null, so setting null block traits on a creation
        // without traits returns this.
        if (Objects.equals(blockTraits(), value)) return this;
        // With no traits yet, a new ItemTraits holds only the block part. Otherwise the other four
        // parts, mob included, are carried over.
        return withTraits(traits == null ? new ItemTraits(null, null, null, value, null)
                : new ItemTraits(traits.food(), traits.armor(), traits.consumable(), value, traits.mob()));
    }

    public Discovery withProgram(ScriptProgram value) {
        return Objects.equals(program, value) ? this : new Discovery(version, id, name, family, tags, behavior,
                depth, shape, pattern, detail, color, accent, seed, power, parents, model, created, readableName,
                connection, effectReasons, art, stats, traits, value);
    }
}
