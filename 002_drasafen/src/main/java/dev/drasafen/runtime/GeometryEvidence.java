/*
 * Tracks a vertex count and running axis-aligned bounds: reset clears them, vertex widens them and
 * snapshot copies them into an immutable record.
 */
package dev.drasafen.runtime;

/**
 * Counts the vertices of one model pass and the box around them, so a render receipt can tell
 * what a module really drew. One instance is reused: reset starts a pass, snapshot reads it.
 */
public final class GeometryEvidence {
    /** An unchanging reading. With no vertices every bound is 0. */
    public record Snapshot(int vertices, double minX, double minY, double minZ,
                           double maxX, double maxY, double maxZ) {}

    private int vertices;
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public void reset() {
        vertices = 0;
        minX = minY = minZ = maxX = maxY = maxZ = 0;
    }

    /** Adds one transformed vertex; the first one sets both corners of the box. */
    public void vertex(double x, double y, double z) {
        // Seeding from the first vertex keeps reset's zeros out of the box: with every vertex at x
        // = 5, min and max x are both 5, not 0 and 5.
        if (vertices == 0) {
            minX = maxX = x;
            minY = maxY = y;
            minZ = maxZ = z;
        } else {
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
        }
        vertices++;
    }

    public Snapshot snapshot() {
        return new Snapshot(vertices, minX, minY, minZ, maxX, maxY, maxZ);
    }
}
