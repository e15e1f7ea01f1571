/*
 * Maps ten material names to fixed sound cues, each a minimum replay interval in ticks and a list
 * of vanilla sound layers; cue looks one up by name and rejects unknown names.
 */
package dev.drasafen.runtime;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ten material sound cues, each a few vanilla sounds played together. BehaviorContext.soundCue
 * plays every layer at the caller's volume and pitch times the layer's own, and plays a cue
 * again on one host only after its minimum interval.
 */
public final class MaterialSoundPalette {
    /** One vanilla sound of a cue, with its volume and pitch factors. */
    public record Layer(String event, float volume, float pitch) {}

    /**
     * The layer list is immutable, being built with List.of.
     */
    public record Cue(int minIntervalTicks, List<Layer> layers) {}

    /**
     * The TreeMap copy orders the keys alphabetically, which is the order the error in cue lists
     * them. Map.of takes at most ten key-value pairs, exactly the number here, so an eleventh cue
     * needs Map.ofEntries or a put on the TreeMap.
     */
    private static final Map<String, Cue> CUES = new TreeMap<>(Map.of(
            "metal", new Cue(3, List.of(new Layer("minecraft:block.anvil.place", 0.35f, 1.6f),
                    new Layer("minecraft:block.chain.hit", 0.8f, 1.0f))),
            "wood", new Cue(2, List.of(new Layer("minecraft:block.wood.hit", 0.9f, 1.0f),
                    new Layer("minecraft:block.wood.break", 0.4f, 1.2f))),
            "stone", new Cue(2, List.of(new Layer("minecraft:block.stone.hit", 0.9f, 1.0f),
                    new Layer("minecraft:block.stone.break", 0.4f, 0.9f))),
            "glass", new Cue(4, List.of(new Layer("minecraft:block.glass.break", 0.5f, 1.3f),
                    new Layer("minecraft:block.amethyst_block.chime", 0.8f, 1.0f))),
            "cloth", new Cue(2, List.of(new Layer("minecraft:block.wool.place", 0.8f, 1.0f),
                    new Layer("minecraft:item.armor.equip_leather", 0.5f, 1.1f))),
            "water", new Cue(4, List.of(new Layer("minecraft:entity.generic.splash", 0.6f, 1.0f),
                    new Layer("minecraft:item.bucket.empty", 0.5f, 1.2f))),
            "magic", new Cue(6, List.of(new Layer("minecraft:block.enchantment_table.use", 0.9f, 1.0f),
                    new Layer("minecraft:block.amethyst_block.chime", 0.6f, 1.5f))),
            "energy", new Cue(8, List.of(new Layer("minecraft:block.respawn_anchor.charge", 0.7f, 1.2f),
                    new Layer("minecraft:block.beacon.activate", 0.4f, 1.6f))),
            "fire", new Cue(4, List.of(new Layer("minecraft:item.firecharge.use", 0.7f, 1.0f),
                    new Layer("minecraft:block.fire.ambient", 0.8f, 1.0f))),
            "mechanism", new Cue(3, List.of(new Layer("minecraft:block.piston.extend", 0.6f, 1.1f),
                    new Layer("minecraft:block.dispenser.dispense", 0.5f, 1.3f)))));

    /** The cue of that name; an unknown name throws and lists the known ones. */
    public static Cue cue(String name) {
        // A null name throws NullPointerException instead of the listing error, because a TreeMap
        // with natural ordering rejects null keys.
        Cue cue = CUES.get(name);
        // For example, cue("metals") fails and lists cloth, energy, fire, glass, magic, mechanism,
        // metal, stone, water, wood.
        if (cue == null) throw new IllegalArgumentException("Unknown sound cue " + name + "; use one of " + CUES.keySet());
        return cue;
    }

    private MaterialSoundPalette() {}
}
