// Stand-in for Minecraft's particle (not the real thing): a position, velocity, colour, gravity
// and a random source; it is drawn by no one here, and only removed when it is marked dead.
package net.minecraft;

import java.util.Optional;

public abstract class class_703 {
    protected final class_638 world;
    protected double x;
    protected double y;
    protected double z;
    protected double field_3852;
    protected double field_3869;
    protected double field_3850;
    protected float field_3861 = 1f;
    protected float field_3842 = 1f;
    protected float field_3859 = 1f;
    protected float field_3844;
    protected boolean alive = true;
    protected final class_5819 field_3840 = class_5819.method_43047();

    /**
     * Velocity is kept as given here; Minecraft's constructor adds random spread and rescales it.
     */
    protected class_703(class_638 world, double x, double y, double z, double vx, double vy, double vz) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        field_3852 = vx;
        field_3869 = vy;
        field_3850 = vz;
    }

    /** Multiplies the velocity. */
    public class_703 method_3075(float speed) {
        // Vertical velocity scales like the others here; Minecraft offsets it before and after
        // scaling.
        field_3852 *= speed;
        field_3869 *= speed;
        field_3850 *= speed;
        return this;
    }

    public class_703 method_3087(float scale) {
        return this;
    }

    public boolean method_3086() {
        return alive;
    }

    public Optional<class_5878> method_34019() {
        return Optional.empty();
    }

    public abstract class_3999 method_18122();

    public void method_3074(class_4588 vertices, class_4184 camera, float tickDelta) {
    }
}
