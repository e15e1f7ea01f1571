// Stand-in for Minecraft's entity navigation (intermediary class_1408); not the real game. Remembers where the mob
// is headed and steps it straight there each tick.
package net.minecraft;

public class class_1408 {
    private final class_1308 mob;
    private class_1297 target;
    private double speed;

    public class_1408(class_1308 mob) { this.mob = mob; }

    /**
     * This always succeeds here, with no path-finding; the game returns false when no path is
     * found.
     */
    public boolean method_6335(class_1297 entity, double speed) { target = entity; this.speed = speed; return true; }
    public void method_6340() { target = null; }
    public boolean method_6357() { return target == null; }

    void tick() {
        if (target == null) return;
        class_243 to = target.method_19538().method_1020(mob.method_19538());
        if (to.method_1027() < 1 || target.method_31481()) { target = null; return; }
        mob.method_33574(mob.method_19538().method_1019(to.method_1029().method_1021(Math.min(speed * 0.25, to.method_1033()))));
    }
}
