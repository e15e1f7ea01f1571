/*
 * Resolves quad light by a fixed priority, luminous over model over world, keeping the world
 * lookup lazy so quads settled earlier never query it.
 */
package dev.drasafen.runtime;

import java.util.function.IntSupplier;

/** Picks the packed light of a drawn quad. */
public final class VisualLighting {
    /**
     * A luminous quad is always full bright. A model quad takes the light of the model it is
     * drawn with. Anything else samples the world, and only then is the supplier called.
     */
    public static int select(boolean luminous, boolean model, int modelLight, int fullBright, IntSupplier worldLight) {
        if (luminous) return fullBright;
        if (model) return modelLight;
        return worldLight.getAsInt();
    }

    private VisualLighting() {}
}
