// Stand-in for Minecraft's sound entry (not the real thing): an id with its volume and pitch
// samplers, weight, kind and flags.
package net.minecraft;

public record class_1111(class_2960 id, Sampler volume, Sampler pitch, int weight, class_1112 type,
                         boolean stream, boolean preload, int attenuation) {
    public interface Sampler {
        float sample(class_5819 random);
    }

    public enum class_1112 {
        field_5474
    }
}
