/*
 * Describes how a 3D item design sits in the hand as three vectors. It supplies both the fixed
 * target frame for each shape and the instruction text that tells the model how to fill art.held.
 */
package dev.drasafen.core;

import java.util.List;

/**
 * How a 3D design is held: the grip point (on the design's 16 grid) and the directions its front
 * and top face. The renderer turns the design so this frame lands on the shape's canonical frame.
 */
public record HeldFrame(List<Float> grip, List<Float> forward, List<Float> up) {
    /**
     * Level frame: grip at (5,5,8), forward along +x, up along +y.
     */
    private static final HeldFrame LEVEL = new HeldFrame(List.of(5f, 5f, 8f), List.of(1f, 0f, 0f), List.of(0f, 1f, 0f));
    /**
     * forward (1,1,0) and up (-1,1,0) have a dot product of 0, so the two vectors are
     * perpendicular, as the instructions require up and forward to be non-parallel.
     */
    private static final HeldFrame DIAGONAL = new HeldFrame(List.of(4f, 4f, 8f), List.of(1f, 1f, 0f), List.of(-1f, 1f, 0f));

    /** Guns and crossbows are held level, pointing along +x; everything else points diagonally up
     * and right from the lower left, like a vanilla handheld sprite. */
    public static HeldFrame canonical(String shape) {
        // Any other shape, including null, gets the diagonal frame.
        return "gun".equals(shape) || "crossbow".equals(shape) ? LEVEL : DIAGONAL;
    }

    public static String instructions() {
        return "HELD FRAME: for a 3D design held in the hand, set art.held = {grip:[x,y,z], forward:[x,y,z], up:[x,y,z]} "
                + "on the parts' 16 grid: grip is where the hand closes, forward the direction the working end points "
                + "(blade tip, barrel, head), up the design's top, not parallel to forward. The engine turns the design so "
                + "that guns and crossbows are held level along +x at [5,5,8] and every other item points diagonally along "
                + "[1,1,0] from [4,4,8], like a vanilla sword sprite. Leave held null for flat sprites.\n";
    }
}
