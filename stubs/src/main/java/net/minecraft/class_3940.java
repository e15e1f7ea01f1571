// Stand-in for Minecraft's sprite billboard particle (not the real thing): a particle with a size
// and a texture region.
package net.minecraft;

public abstract class class_3940 extends class_703 {
    protected float field_17867 = 0.1f;

    protected class_3940(class_638 world, double x, double y, double z, double vx, double vy, double vz) {
        super(world, x, y, z, vx, vy, vz);
    }

    @Override
    public class_703 method_3087(float scale) {
        field_17867 *= scale;
        return this;
    }

    protected float method_18133() {
        return 0f;
    }

    protected float method_18134() {
        return 1f;
    }

    protected float method_18135() {
        return 0f;
    }

    protected float method_18136() {
        return 1f;
    }
}
