// Stand-in for Minecraft's status effect instance (intermediary class_1293); not the real game. An effect, a duration and an amplifier.
package net.minecraft;

import com.mojang.serialization.Codec;

public class class_1293 {
    private final class_6880<class_1291> effect;
    private int duration;
    private final int amplifier;

    public class_1293(class_6880<class_1291> effect) { this(effect, 0, 0); }
    public class_1293(class_6880<class_1291> effect, int duration) { this(effect, duration, 0); }
    public class_1293(class_6880<class_1291> effect, int duration, int amplifier) { this.effect = effect; this.duration = duration; this.amplifier = amplifier; }
    public class_1293(class_1293 other) { this(other.effect, other.duration, other.amplifier); }

    public class_6880<class_1291> method_5579() { return effect; }

    /** One tick less; false once it has run out. */
    boolean tick() { return duration == -1 || --duration > 0; }

    /** Saves the effect's id, the duration and the amplifier. */
    public static final Codec<class_1293> field_48821 = new Codec<>() {
        // Writes only the id, duration and amplifier; the game's codec also keeps the ambient,
        // particle, icon and hidden-effect fields.
        @Override public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, class_1293 e) {
            class_2960 id = class_7923.field_41174.method_10221(e.effect.comp_349());
            if (id == null) return com.mojang.serialization.DataResult.error(() -> "Unregistered effect");
            return com.mojang.serialization.DataResult.success(ops.createMap(java.util.Map.of("id", ops.createString(id.toString()),
                    "duration", ops.createNumeric(e.duration), "amplifier", ops.createNumeric(e.amplifier))));
        }

        @Override public <T> com.mojang.serialization.DataResult<class_1293> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            java.util.Map<String, T> map = ops.getMapValues(input).result().orElse(java.util.Map.of());
            class_2960 id = map.containsKey("id") ? ops.getStringValue(map.get("id")).result().map(class_2960::method_12829).orElse(null) : null;
            var entry = id == null ? java.util.Optional.<class_6880.class_6883<class_1291>>empty() : class_7923.field_41174.method_55841(id);
            if (entry.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Unknown effect: " + id);
            int duration = map.containsKey("duration") ? ops.getNumberValue(map.get("duration")).result().map(Number::intValue).orElse(0) : 0;
            int amplifier = map.containsKey("amplifier") ? ops.getNumberValue(map.get("amplifier")).result().map(Number::intValue).orElse(0) : 0;
            return com.mojang.serialization.DataResult.success(new class_1293(entry.get(), duration, amplifier));
        }
    };
}
